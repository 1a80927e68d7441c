/*
 * Holds the comparisons behind update acceptance; they take plain values and either throw
 * IOException or return false on a mismatch.
 */
package app.update;

import app.zalnemex.update.ReleaseManifest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Pure decision logic used to verify signed update replay, APK size, and signer data.
 */
abstract class UpdateVerifier {
	static boolean isNotReplayed(long storedSequence, String storedDigest, ReleaseManifest manifest) {
		// A higher sequence passes; an equal one passes only with the same digest.
		return manifest.sequence >= storedSequence
				&& (manifest.sequence != storedSequence || manifest.manifestDigest.equals(storedDigest));
	}

	static void verifySignerMatch(String archivePackage, long archiveVersion, Set installedSigners,
			Set archiveSigners, ReleaseManifest manifest) throws IOException {
		if (!"app.zalnemex".equals(archivePackage) || archiveVersion != manifest.versionCode) {
			throw new IOException("APK package or version mismatch");
		}
		// Copying leaves the caller's set unchanged; one shared certificate digest is enough.
		final Set commonSigners = new HashSet(installedSigners);
		commonSigners.retainAll(archiveSigners);
		if (commonSigners.isEmpty()) {
			throw new IOException("APK signer mismatch");
		}
	}

	static void verifyApkDigest(long downloadedLength, String actualDigest, ReleaseManifest manifest)
			throws IOException {
		// Both the length and the hex digest must equal the signed values.
		if (downloadedLength != manifest.apkSize || !manifest.apkSha256.equals(actualDigest)) {
			throw new IOException("APK size or digest mismatch");
		}
	}
}
