/*
 * Static checks run on a downloaded update against its ReleaseInfo. Each failed check throws an
 * IOException with a short message, and there is no return value to inspect. matchesVersion
 * instead returns a boolean, so a caller can test whether a release meets a minimum version.
 */
package app.update;

import D4.ReleaseInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// Version, package, signer, size and digest checks for an update against its
// release info.
abstract class ApkVerifier {
        /**
         * True when the release is newer than the minimum, or has the same code and exactly the
         * same name. With a minimum of 120 and "1.2": code 121 passes, 120 with "1.2" passes, 120
         * with "1.2b" fails and 119 fails.
         */
        static boolean matchesVersion(long minVersionCode, String minVersionName, ReleaseInfo releaseInfo) {
            return releaseInfo.versionCode >= minVersionCode
                    && (releaseInfo.versionCode != minVersionCode || releaseInfo.versionName.equals(minVersionName));
        }

        /**
         * Throws unless the package and version code match the release, and at least one signer
         * digest is among the accepted digests.
         */
        static void checkPackageAndSigner(
                String packageName,
                long versionCode,
                Set signerDigests,
                Set acceptedSignerDigests,
                ReleaseInfo releaseInfo
        ) throws IOException {
            if (!"app.zalnemex".equals(packageName) || versionCode != releaseInfo.apkVersionCode) {
                throw new IOException("APK package or version mismatch");
            }
            // Works on a copy, so retainAll leaves the caller's set untouched; an empty
            // intersection means no accepted signer was found.
            Set matchedSigners = new HashSet(signerDigests);
            matchedSigners.retainAll(acceptedSignerDigests);
            if (matchedSigners.isEmpty()) {
                throw new IOException("APK signer mismatch");
            }
        }

        /**
         * The size and the SHA-256 text must both match exactly. The digest string comparison is
         * case-sensitive.
         */
        static void checkSizeAndDigest(long downloadedBytes, String downloadedSha256, ReleaseInfo releaseInfo) throws IOException {
            if (downloadedBytes != releaseInfo.apkSize || !releaseInfo.apkSha256.equals(downloadedSha256)) {
                throw new IOException("APK size or digest mismatch");
            }
        }
    }
