/*
 * Gets a release's APK into a user-visible update folder, reusing a copy already there when it
 * still matches the signed manifest. prepareUpdate drives the sequence: it picks the folder and
 * scans it for a reusable or stale APK. It then downloads into the app cache, hashes the file and
 * checks the package id, version and signers, and copies it into the folder while hashing again.
 * Each stage throws IOException on failure, and prepareUpdate turns that into a result carrying
 * the stage reached. Size and SHA-256 are compared against the manifest wherever the APK bytes are
 * read.
 */
package app.update;

import app.zalnemex.update.ManifestVerifier;
import app.zalnemex.update.ReleaseManifest;

import app.files.BookFolders;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.nativelib.network.NetworkRequests;

/**
 * Downloads, verifies and stores update APK files.
 */
abstract class ApkUpdater {
	@SuppressWarnings("deprecation")
	static long getVersionCode(PackageInfo packageInfo) {
		// API 28 added the long version code; older releases only expose the int field, which the
		// deprecation suppression covers.
		return Build.VERSION.SDK_INT >= 28
				? packageInfo.getLongVersionCode() : packageInfo.versionCode;
	}

	static boolean canViewDownloads(Context context) {
		// True when some activity handles the system Downloads view, which getUpdateFolder
		// requires before falling back to public Downloads.
		final Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	static boolean canOpenFolder(Context context, Uri folderUri) {
		// "resource/folder" asks for a file manager able to show a plain directory; with none
		// installed, a file-scheme folder would be unreachable for the user.
		final Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(folderUri, "resource/folder");
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	static IndexedItem prepareUpdate(Context context, ReleaseManifest cachedManifest,
	                                  ProgressListener progressListener) {
		// failureStage and operation are advanced just before each stage, so the catch reports the
		// stage that threw. The found-existing path returns with the initial value.
		int failureStage = Strings.storagePreparationFailed;
		String operation = "storage preparation";
		// On every failure path pendingUpdate is still null, since each assignment happens only
		// after its call returns; on success it is non-null.
		PendingUpdate pendingUpdate = null;
		File temporaryFile = null;
		try {
			final UpdateFolder updateFolder = getUpdateFolder(context);
			pendingUpdate = findExistingApk(updateFolder, cachedManifest);
			if (pendingUpdate != null) {
				return new IndexedItem(pendingUpdate, failureStage);
			}
			failureStage = Strings.downloadFailed;
			operation = "download";
			// Holds the verified cache copy. The finally deletes it whether the later stages
			// succeed or fail.
			temporaryFile = downloadApk(context, cachedManifest, progressListener);
			failureStage = Strings.verificationFailed;
			operation = "APK verification";
			// Parsing the package needs a real file path, so the cache copy is checked before
			// anything is written to the destination folder.
			verifyApkPackage(context, temporaryFile, cachedManifest);
			failureStage = Strings.storageWriteFailed;
			operation = "storage write";
			pendingUpdate = writeApkToFolder(context, updateFolder, temporaryFile, cachedManifest);
		} catch (Exception e) {
			Log.e("ZalneMexUpdater", "Update failed during " + operation, e);
			return new IndexedItem(pendingUpdate, failureStage);
		} finally {
			if (temporaryFile != null) {
				temporaryFile.delete();
			}
		}
		return new IndexedItem(pendingUpdate, failureStage);
	}

	static UpdateFolder getUpdateFolder(Context context) throws IOException {
		// Only content and file URIs are handled below: content folders are written through
		// DocumentsContract, file folders through resolveChild.
		final RegularFile booksFolder = BookFolders.getInstance(context).getDownloadsFile();
		if (booksFolder == null) {
			throw new IOException("Books folder is unavailable");
		}
		final String booksScheme = booksFolder.uri.getScheme();
		if (!"content".equals(booksScheme) && !"file".equals(booksScheme)) {
			throw new IOException("Unsupported books folder URI");
		}
		final RegularFile regularFolder = booksFolder.resolveFolder("Updates");
		if (regularFolder == null) {
			throw new IOException("Cannot create Updates folder");
		}
		// For a file-scheme folder that no app can open, the public Downloads directory is used
		// instead, but only if the system Downloads view exists for the user to find it there;
		// publicFolder = true then limits cleanup.
		if ("file".equals(booksScheme) && !canOpenFolder(context, regularFolder.uri)) {
			if (!canViewDownloads(context)) {
				throw new IOException("No compatible file browser is available");
			}
			final File publicDirectory = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			if ((publicDirectory.exists() || publicDirectory.mkdirs()) &&
					publicDirectory.isDirectory() && publicDirectory.canWrite()) {
				return new UpdateFolder(RegularFile.forFile(context, publicDirectory),
						publicDirectory.getName(), true);
			}
			throw new IOException("Public Downloads folder is unavailable");
		}
		// Name shown to the user, e.g. a books folder named "Books" gives "Books/Updates".
		return new UpdateFolder(regularFolder, booksFolder.getShortName() + "/Updates", false);
	}

	/**
	 * An exact-name match that passes the size and SHA-256 checks is reused; otherwise it is
	 * deleted. Other APKs are deleted as stale, but in public Downloads only those named
	 * ZalneMex-*. Any failed delete throws.
	 */
	static PendingUpdate findExistingApk(UpdateFolder updateFolder, ReleaseManifest manifest)
			throws IOException {
		// Only an exact name match can be reused. A match that is not a RegularFile or fails
		// validation must be deleted, or the later write would collide with it.
		final String apkName = apkFileName(manifest);
		PendingUpdate matchingUpdate = null;
		for (UriFile child : updateFolder.folder.children()) {
			final String name = child.getShortName();
			if (apkName.equals(name)) {
				if (child instanceof RegularFile && isValidApk((RegularFile) child, manifest)) {
					matchingUpdate = new PendingUpdate(apkName, updateFolder.folder.uri,
							updateFolder.folderName, updateFolder.publicFolder);
				} else if (!(child instanceof RegularFile) || !((RegularFile) child).delete()) {
					throw new IOException("Cannot replace invalid update file");
				}
			} else if (isApkName(name)) {
				// Outside the public folder any other APK is removed; in public Downloads only
				// names with the app prefix are, so unrelated user files stay. Children that are
				// not RegularFile are left in place.
				if ((!updateFolder.publicFolder || isZalneMexApkName(name))
						&& child instanceof RegularFile && !((RegularFile) child).delete()) {
					throw new IOException("Cannot remove obsolete update file");
				}
			}
		}
		// Null means a fresh download is needed; by now every stale file the loop targeted has
		// been deleted.
		return matchingUpdate;
	}

	static boolean isApkName(String name) {
		// Case-insensitive suffix test: "Book.APK" passes, while ".apk" alone fails the length > 4
		// test.
		return name != null && name.length() > 4 && name.regionMatches(true,
				name.length() - 4, ".apk", 0, 4);
	}

	static boolean isValidApk(RegularFile file, ReleaseManifest manifest) {
		// Checking the reported size first skips hashing a file that cannot match.
		if (file.size() != manifest.apkSize) {
			return false;
		}
		try (InputStream input = file.openInputStream()) {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] buffer = new byte[64 * 1024];
			long totalLength = 0;
			int length;
			while ((length = input.read(buffer)) != -1) {
				totalLength += length;
				// Stops reading as soon as the stream passes the signed size, even if size()
				// reported the right value.
				if (totalLength > manifest.apkSize) {
					return false;
				}
				digest.update(buffer, 0, length);
			}
			UpdateVerifier.verifyApkDigest(totalLength, ManifestVerifier.toHex(digest.digest()), manifest);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	static boolean isZalneMexApkName(String name) {
		return name != null && name.startsWith("ZalneMex-") && isApkName(name);
	}

	@SneakyThrows
	static void downloadNativeApk(Context context, String apkUrl, File destinationFile,
			long expectedSize, ProgressListener progressListener) {
		// The latch makes this call synchronous: it blocks until either callback counts down, with
		// no time limit. @SneakyThrows lets InterruptedException from await leave without a throws
		// clause.
		final CountDownLatch completed = new CountDownLatch(1);
		final AtomicReference<String> error = new AtomicReference<>();
		final AtomicBoolean success = new AtomicBoolean();
		// The signed size is passed to downloadLimited as the limit; the caller still hashes the
		// file afterwards.
		NetworkRequests.downloadLimited(apkUrl, RegularFile.forFile(context, destinationFile), expectedSize, new NetworkRequests.DownloadCallback() {
			@Override
			public void onProgress(long doneLength, long totalLength) {
				// Only the count of bytes done is forwarded; the listener gets no total.
				progressListener.onProgress(doneLength);
			}

			@Override
			public void onSuccess() {
				success.set(true);
				completed.countDown();
			}

			@Override
			public void onFailure(ErrorResponse errorResponse) {
				error.set(NetworkErrorMessages.describeError(context, errorResponse));
				completed.countDown();
			}
		});
		completed.await();
		// Without success, the message from describeError is used when onFailure supplied one.
		if (!success.get()) {
			throw new IOException(error.get() != null ? error.get() : "Native APK download failed");
		}
	}

	static File downloadApk(Context context, ReleaseManifest manifest,
	                        ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
		// Names include versionCode, so versionCode 42 downloads to update-42.apk.part, which is
		// later renamed update-42.apk.
		final File updateDirectory = new File(context.getCacheDir(), "zalnemex-updates");
		if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
			throw new IOException("Cannot create update directory");
		}
		final File temporaryFile = new File(updateDirectory, "update-" + manifest.versionCode + ".apk.part");
		final File finalFile = new File(updateDirectory, "update-" + manifest.versionCode + ".apk");
		// Leftovers from an earlier attempt for the same version are cleared before writing.
		temporaryFile.delete();
		finalFile.delete();
		downloadNativeApk(context, manifest.apkUri.toString(), temporaryFile, manifest.apkSize, progressListener);
		long downloadedLength = 0;
		// Re-reads the finished file and stops once it exceeds the signed size; on any failure the
		// partial file is removed before rethrowing.
		try (InputStream input = new FileInputStream(temporaryFile)) {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] buffer = new byte[64 * 1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				downloadedLength += length;
				if (downloadedLength > manifest.apkSize) {
					throw new IOException("APK is larger than signed size");
				}
				digest.update(buffer, 0, length);
			}
			UpdateVerifier.verifyApkDigest(
					downloadedLength, ManifestVerifier.toHex(digest.digest()), manifest);
		} catch (Exception e) {
			temporaryFile.delete();
			throw e;
		}
		// The .apk name is given only after length and digest matched the manifest.
		if (!temporaryFile.renameTo(finalFile)) {
			temporaryFile.delete();
			throw new IOException("Cannot finalize downloaded APK");
		}
		return finalFile;
	}

	static PendingUpdate writeApkToFolder(Context context, UpdateFolder updateFolder, File temporaryFile,
	                                      ReleaseManifest manifest) throws IOException, NoSuchAlgorithmException {
		final String apkName = apkFileName(manifest);
		RegularFile regularFile = null;
		try {
			if ("content".equals(updateFolder.folder.uri.getScheme())) {
				// A documents provider creates the entry and may pick its own display name, for
				// instance when the name is taken, hence the name check below.
				final Uri uri = DocumentsContract.createDocument(context.getContentResolver(),
						updateFolder.folder.uri, "application/vnd.android.package-archive", apkName);
				final UriFile uriFile = uri != null ? UriFile.createFileByUri(context, uri) : null;
				regularFile = uriFile instanceof RegularFile ? (RegularFile) uriFile : null;
			} else if ("file".equals(updateFolder.folder.uri.getScheme())) {
				regularFile = updateFolder.folder.resolveChild(apkName);
			}
			if (regularFile == null) {
				throw new IOException("Cannot create update in books folder");
			}
			// findExistingApk reuses only the exact apkName, so an entry the provider renamed is
			// rejected.
			if (!apkName.equals(regularFile.getShortName())) {
				throw new IOException("Update provider changed the file name");
			}
			try (OutputStream output = regularFile.openOutputStream2()) {
				// The bytes are hashed again as they are copied, so what reaches the folder is
				// checked against the manifest, not only the earlier download.
				copyAndVerifyApk(temporaryFile, output, manifest);
			}
			return new PendingUpdate(regularFile.getShortName(), updateFolder.folder.uri,
					updateFolder.folderName, updateFolder.publicFolder);
		} catch (Exception e) {
			// Any failure, including a digest mismatch after the copy, removes the partly or
			// wrongly written entry.
			if (regularFile != null) {
				regularFile.delete();
			}
			throw e;
		}
	}

	@SuppressWarnings("deprecation")
	static Set getSignerDigests(PackageInfo packageInfo)
			throws IOException, NoSuchAlgorithmException {
		final Signature[] signatures;
		// On API 28+, with one signer the certificate history is used, so a rotated key still
		// shares an older certificate with the installed app. With several signers the current
		// content signers are used.
		if (Build.VERSION.SDK_INT >= 28) {
			if (packageInfo.signingInfo == null) {
				throw new IOException("APK has no signing information");
			}
			signatures = packageInfo.signingInfo.hasMultipleSigners()
					? packageInfo.signingInfo.getApkContentsSigners()
					: packageInfo.signingInfo.getSigningCertificateHistory();
		} else {
			signatures = packageInfo.signatures;
		}
		if (signatures == null || signatures.length == 0) {
			throw new IOException("APK has no signers");
		}
		final Set signerDigests = new HashSet();
		// Each certificate becomes the hex SHA-256 of its encoded bytes; the set drops duplicates.
		for (Signature signature : signatures) {
			final MessageDigest signatureDigest = MessageDigest.getInstance("SHA-256");
			signerDigests.add(ManifestVerifier.toHex(signatureDigest.digest(signature.toByteArray())));
		}
		return signerDigests;
	}

	/**
	 * Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_'. For example, versionName "2.1
	 * beta/3" gives "ZalneMex-2.1_beta_3.apk".
	 */
	static String apkFileName(ReleaseManifest manifest) {
		return "ZalneMex-" + manifest.versionName.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
	}

	static void verifyApkPackage(Context context, File apkFile, ReleaseManifest manifest)
			throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
		final PackageManager packageManager = context.getPackageManager();
		// The flags match what getSignerDigests reads: signingInfo on API 28+, signatures before.
		final int flags = Build.VERSION.SDK_INT >= 28
				? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		// Null when the file cannot be parsed as a package; the installed lookup throws
		// NameNotFoundException instead.
		final PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
		final PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);

		if (archiveInfo == null) {
			throw new IOException("APK package information is unavailable");
		}

		final Set installedSigners = getSignerDigests(installedInfo);
		final Set archiveSigners = getSignerDigests(archiveInfo);
		// The archive's own package id and version code must match, and at least one signer digest
		// must be shared with the installed app.
		UpdateVerifier.verifySignerMatch(
				archiveInfo.packageName, getVersionCode(archiveInfo),
				installedSigners, archiveSigners, manifest);
	}

	static void copyAndVerifyApk(File temporaryFile, OutputStream output, ReleaseManifest manifest)
			throws IOException, NoSuchAlgorithmException {
		// Length and digest are compared only after the full copy and flush, so on a mismatch the
		// output already holds the bytes, and writeApkToFolder deletes them.
		long downloadedLength = 0;
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(temporaryFile)) {
			final byte[] buffer = new byte[64 * 1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
				downloadedLength += length;
				digest.update(buffer, 0, length);
			}
			output.flush();
		}
		UpdateVerifier.verifyApkDigest(
				downloadedLength, ManifestVerifier.toHex(digest.digest()), manifest);
	}

}
