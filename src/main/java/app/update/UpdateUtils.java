/*
 * Prepares an update APK for a release and stores it where the user can reach it. prepareUpdate
 * drives the steps: getUpdatesFolder, then findExistingUpdate, and if no valid stored copy exists,
 * downloadApk, verifyApk and writeUpdate. Each stored or downloaded copy is hashed with SHA-256
 * and checked through ApkVerifier against the release's signed size and digest. The target folder
 * is normally an "Updates" subfolder of the books downloads folder; for a file-scheme folder that
 * no viewer can open, it is the public Downloads directory instead.
 */
package app.update;

import release.HexEncoder;
import release.ReleaseInfo;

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

import app.files.BookFolders;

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
import org.zenvovel.nativelib.network.n_2;
import org.zenvovel.nativelib.network.p_2;

/**
 * Holds only static helpers; being abstract, the class itself is not instantiated.
 */
abstract class UpdateUtils {
    /**
     * Subdirectory of the app cache that holds the temporary download before it is copied into the
     * updates folder.
     */
    private static final String DIR = "zalnemex-updates";
    private static final String APK = ".apk";

    /**
     * Scans the folder once and keeps going after a match, so stray APK files are still cleaned
     * up. A child with the expected name that passes isValidApk becomes the result, and an invalid
     * one is removed. Other APK-named files are removed too, except other apps' APKs in the public
     * Downloads folder. A failed removal throws an IOException. Returns null when no valid copy
     * exists, which tells prepareUpdate to download.
     */
    static UpdateManifest findExistingUpdate(FileEntry folder, ReleaseInfo release) throws IOException {
        String name = updateFileName(release);
        UpdateManifest result = null;

        // c() removes the file and reports whether that succeeded.
        for (UriFile child : folder.file.children()) {
            String shortName = child.getShortName();
            if (name.equals(shortName)) {
                boolean valid = child instanceof RegularFile
                    && isValidApk((RegularFile) child, release);
                if (valid) {
                    result = new UpdateManifest(name, folder.file.uri, folder.path, folder.publicDownloads);
                } else if (!(child instanceof RegularFile) || !((RegularFile) child).c()) {
                    throw new IOException("Cannot replace invalid update file");
                }
            } else if (isApkName(shortName)
                && folder.publicDownloads
                && !isOwnUpdateName(shortName)) {
                // In the public Downloads folder only this app's own update files are removed.
            } else if (isApkName(shortName)
                && child instanceof RegularFile
                && !((RegularFile) child).c()) {
                throw new IOException("Cannot remove obsolete update file");
            }
        }
        return result;
    }

    /**
     * Both the ".part" and final files are deleted first, so nothing from an earlier attempt is
     * reused. The download lands in the ".part" name and is renamed only after the size and digest
     * pass, so the final name is only reached by a checked file.
     */
    static File downloadApk(Context context, ReleaseInfo release, ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        File directory = new File(context.getCacheDir(), DIR);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create update directory");
        }

        File part = new File(directory, "update-" + release.versionCode + APK + ".part");
        File apk = new File(directory, "update-" + release.versionCode + APK);
        part.delete();
        apk.delete();

        downloadNative(context, release.downloadUrl.toString(), part, release.apkSize, listener);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = new FileInputStream(part)) {
            byte[] b = new byte[65536];
            int read;
            while ((read = input.read(b)) != -1) {
                size += read;
                // The check runs inside the loop, so reading stops as soon as the total passes the
                // signed size. For example, with apkSize 100000 and 65536-byte chunks, the second
                // chunk brings the total to 131072 and throws before it is hashed.
                if (size > release.apkSize) {
                    throw new IOException("APK is larger than signed size");
                }
                digest.update(b, 0, read);
            }
        } catch (Exception e) {
            part.delete();
            throw e;
        }
        try {
            ApkVerifier.checkSizeAndDigest(size, HexEncoder.encode(digest.digest()), release);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        // renameTo reports failure by returning false rather than throwing, so the result must be
        // checked.
        if (!part.renameTo(apk)) {
            part.delete();
            throw new IOException("Cannot finalize downloaded APK");
        }
        return apk;
    }

    // Runs the native download and waits until it has finished.
    @SneakyThrows
    static void downloadNative(Context context, String url, File part, long expectedSize,
                               ProgressListener listener) {
        // The latch of one lets this thread block until onSuccess or onFailure counts it down. The
        // atomics carry the outcome from the callback thread, and await makes those writes visible
        // here. @SneakyThrows lets the InterruptedException from await and the IOException below
        // escape without a throws clause.
        final CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>();
        AtomicBoolean success = new AtomicBoolean();
        p_2.a(
            url,
            RegularFile.d(context, part),
            expectedSize,
            new p_2.d_2() {
                @Override public void onProgress(long downloaded, long total) {
                    // Only the downloaded byte count is forwarded; the callback's total is
                    // dropped.
                    listener.onProgress(downloaded);
                }
                @Override public void onSuccess() {
                    success.set(true);
                    done.countDown();
                }
                @Override public void onFailure(ErrorResponse response) {
                    error.set(n_2.a(context, response));
                    done.countDown();
                }
            });
        done.await();
        if (!success.get()) {
            // Falls back to a generic message when the failure callback produced no text.
            throw new IOException(error.get() != null ? error.get() : "Native APK download failed");
        }
    }

    /**
     * For a content URI the document is created through DocumentsContract with the APK MIME type.
     * For a file URI, folder.file.a builds the destination. Any other scheme leaves destination
     * null and throws. On any failure after creation, c() is called on the destination before the
     * exception is rethrown.
     */
    static UpdateManifest writeUpdate(Context context, FileEntry folder, File apk, ReleaseInfo release)
        throws IOException, NoSuchAlgorithmException {
        String name = updateFileName(release);
        RegularFile destination = null;
        try {
            if ("content".equals(folder.file.uri.getScheme())) {
                Uri uri = DocumentsContract.createDocument(
                    context.getContentResolver(),
                    folder.file.uri,
                    "application/vnd.android.package-archive",
                    name);
                UriFile created = uri != null ? UriFile.createFileByUri(context, uri) : null;
                destination = created instanceof RegularFile ? (RegularFile) created : null;
            } else if ("file".equals(folder.file.uri.getScheme())) {
                destination = folder.file.a(name);
            }
            if (destination == null) {
                throw new IOException("Cannot create update in books folder");
            }
            // findExistingUpdate only recognises the exact name, so a copy renamed by the provider
            // would never be found again.
            if (!name.equals(destination.getShortName())) {
                throw new IOException("Update provider changed the file name");
            }
            try (OutputStream output = destination.e()) {
                copyApk(apk, output, release);
            }
            return new UpdateManifest(destination.getShortName(), folder.file.uri, folder.path, folder.publicDownloads);
        } catch (Exception e) {
            if (destination != null) {
                destination.c();
            }
            throw e;
        }
    }

    /**
     * Hashes exactly the bytes written to output. The size and digest check runs only after
     * everything is written, so on a mismatch the bytes are already in output and the exception is
     * left to the caller.
     */
    static void copyApk(File apk, OutputStream output, ReleaseInfo release)
        throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = new FileInputStream(apk)) {
            byte[] b = new byte[65536];
            int read;
            while ((read = input.read(b)) != -1) {
                output.write(b, 0, read);
                size += read;
                digest.update(b, 0, read);
            }
            output.flush();
        }
        ApkVerifier.checkSizeAndDigest(size, HexEncoder.encode(digest.digest()), release);
    }

    /**
     * phase and stage are advanced just before each step, so when an exception is caught they name
     * the step that failed. The exception is logged, not rethrown, and the manifest is null. The
     * cached download is deleted in finally whether or not the write succeeded. When a valid
     * stored copy is found, nothing is downloaded and phase stays at storagePreparationFailed
     * alongside a non-null manifest.
     */
    static IndexedItem prepareUpdate(Context context, ReleaseInfo release, ProgressListener listener) {
        File downloaded = null;
        UpdateManifest manifest = null;
        int phase = Strings.storagePreparationFailed;
        String stage = "storage preparation";
        try {
            FileEntry folder = getUpdatesFolder(context);
            manifest = findExistingUpdate(folder, release);
            if (manifest == null) {
                phase = Strings.downloadFailed;
                stage = "download";
                downloaded = downloadApk(context, release, listener);
                phase = Strings.verificationFailed;
                stage = "APK verification";
                verifyApk(context, downloaded, release);
                phase = Strings.storageWriteFailed;
                stage = "storage write";
                manifest = writeUpdate(context, folder, downloaded, release);
            }
        } catch (Exception e) {
            manifest = null;
            Log.e("ZalneMexUpdater", "Update failed during " + stage, e);
        } finally {
            if (downloaded != null) {
                downloaded.delete();
            }
        }
        return new IndexedItem(manifest, phase);
    }

    /**
     * The size comparison is a cheap first check; then the content is hashed. Any exception,
     * including one from checkSizeAndDigest or an I/O error, yields false rather than propagating.
     */
    static boolean isValidApk(RegularFile file, ReleaseInfo release) {
        if (file.size() != release.apkSize) {
            return false;
        }
        try (InputStream input = file.openInputStream()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            long size = 0;
            int read;
            while ((read = input.read(b)) != -1) {
                size += read;
                if (size > release.apkSize) {
                    return false;
                }
                digest.update(b, 0, read);
            }
            ApkVerifier.checkSizeAndDigest(size, HexEncoder.encode(digest.digest()), release);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String updateFileName(ReleaseInfo release) {
        // Characters outside letters, digits, '.', '_' and '-' become '_'. For example "1.2 beta"
        // gives "ZalneMex-1.2_beta.apk". This keeps the name one safe path segment.
        return "ZalneMex-" + release.versionName.replaceAll("[^A-Za-z0-9._-]", "_") + APK;
    }

    /**
     * The prefix test is case-sensitive, while the suffix test is not. "ZalneMex-1.0.APK" matches;
     * "zalnemex-1.0.apk" does not.
     */
    static boolean isOwnUpdateName(String name) {
        return name != null
            && name.startsWith("ZalneMex-")
            && isApkName(name);
    }

    /**
     * Case-insensitive ".apk" suffix with at least one character before it. "a.Apk" is true;
     * ".apk" alone is false because its length is not greater than 4.
     */
    static boolean isApkName(String name) {
        return name != null
            && name.length() > APK.length()
            && name.regionMatches(true, name.length() - APK.length(), APK, 0, APK.length());
    }

    /**
     * Only content and file schemes are accepted, matching the two branches in writeUpdate.
     */
    static FileEntry getUpdatesFolder(Context context) throws IOException {
        RegularFile downloads = BookFolders.getInstance(context).getDownloadsFile();
        if (downloads == null) {
            throw new IOException("Books folder is unavailable");
        }
        String scheme = downloads.uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) {
            throw new IOException("Unsupported books folder URI");
        }
        RegularFile updates = downloads.b("Updates");
        if (updates == null) {
            throw new IOException("Cannot create Updates folder");
        }
        // A file-scheme Updates folder that no activity can open as "resource/folder" is replaced
        // by the public Downloads directory. This requires that something handles the
        // view-downloads action; otherwise it throws.
        if ("file".equals(scheme) && !canOpenFolder(context, updates.uri)) {
            if (!canViewDownloads(context)) {
                throw new IOException("No compatible file browser is available");
            }
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            if ((!downloadsDirectory.exists() && !downloadsDirectory.mkdirs())
                || !downloadsDirectory.isDirectory()
                || !downloadsDirectory.canWrite()) {
                throw new IOException("Public Downloads folder is unavailable");
            }
            // publicDownloads is true here, which makes findExistingUpdate leave other apps' APKs
            // alone. The path is just the directory's bare name.
            return new FileEntry(
                RegularFile.d(context, downloadsDirectory),
                downloadsDirectory.getName(),
                true);
        }
        return new FileEntry(updates, downloads.getShortName() + "/Updates", false);
    }

    static boolean canViewDownloads(Context context) {
        Intent intent = new Intent(ACTION_VIEW_DOWNLOADS);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    static boolean canOpenFolder(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "resource/folder");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Reads signer data for both the downloaded archive and the installed app with the same flags.
     * ApkVerifier then compares the package name, version code and signer hash sets against the
     * release. API 28 and later use signing certificates; older versions fall back to signatures.
     */
    static void verifyApk(Context context, File apk, ReleaseInfo release)
        throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        if (apkInfo == null) {
            throw new IOException("APK package information is unavailable");
        }
        Set<String> trusted = getSignerHashes(installed);
        Set<String> signers = getSignerHashes(apkInfo);
        ApkVerifier.checkPackageAndSigner(apkInfo.packageName, getVersionCode(apkInfo), trusted, signers, release);
    }

    /**
     * With multiple signers the current content signers are used. With a single signer the
     * certificate history is used, so the set also holds earlier certificates from key rotation.
     * Each certificate becomes a SHA-256 hex string, and the set drops duplicates.
     */
    static Set<String> getSignerHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) {
                throw new IOException("APK has no signing information");
            }
            signers = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            signers = info.signatures;
        }
        if (signers == null || signers.length == 0) {
            throw new IOException("APK has no signers");
        }
        Set<String> result = new HashSet<>();
        for (Signature signature : signers) {
            result.add(HexEncoder.encode(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * On API 28 and later the long code is read, with versionCodeMajor in its upper 32 bits; older
     * releases only have the int field.
     */
    static long getVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    /**
     * Action resolved by canViewDownloads to decide whether the public Downloads fallback can be
     * shown to the user.
     */
    private static final String ACTION_VIEW_DOWNLOADS =
        "android.intent.action.VIEW_DOWNLOADS";
}
