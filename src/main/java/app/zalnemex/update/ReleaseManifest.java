/*
 * Holds a release's fields as public final values set once in the constructor.
 * ManifestVerifier.parseManifest creates it after its checks pass, setting manifestDigest to the
 * hex SHA-256 of the canonical signed object.
 */
package app.zalnemex.update;

import java.net.URI;

/** Verified release metadata. */
public final class ReleaseManifest {
	public final long sequence;
	public final String versionName;
	public final int versionCode;
	public final String releaseDate;
	public final String whatsNew;
	public final URI apkUri;
	public final long apkSize;
	public final String apkSha256;
	public final String manifestDigest;

	public ReleaseManifest(long sequence, String versionName, int versionCode, String releaseDate,
						   String whatsNew, URI apkUri, long apkSize, String apkSha256,
						   String manifestDigest) {
		this.sequence = sequence;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.releaseDate = releaseDate;
		this.whatsNew = whatsNew;
		this.apkUri = apkUri;
		this.apkSize = apkSize;
		this.apkSha256 = apkSha256;
		this.manifestDigest = manifestDigest;
	}
}
