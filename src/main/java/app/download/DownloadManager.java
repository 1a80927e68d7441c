/*
 * Runs book downloads on a shared two-thread pool and records the results in the library. Each
 * public entry point builds a Preparer that yields a DownloadTask, which pairs a format with a
 * job. runTask queues that task, and the job reports back through a DownloadCallback. On
 * completion, addLicense imports the file: it either attaches a plain book file or imports an LCP
 * license and then acquires the protected publication. Static maps of book ids and pending URLs
 * block duplicate requests, and the completion paths clear those entries before the listener
 * learns the outcome.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.data.OpdsCoverUri;
import app.files.BookFolders;
import app.files.UriHelper;
import mime.MimeType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Book;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkException;
import org.zenvovel.nativelib.network.NetworkRequests;
import org.zenvovel.network.auth.NativeCloudDownload;
import org.zenvovel.text.format.TextFormatPlugin;

/**
 * Only static members are used; being abstract keeps the class from being instantiated.
 */
public abstract class DownloadManager {
	/**
	 * runTask calls onStart, onSuccess and onFailure from pool tasks, while onProgress is
	 * forwarded on whatever thread delivers the download callback.
	 */
	public interface DownloadListener {
		default void onStart() {
		}
		void onSuccess(Book book, RegularFile file);
		void onFailure(ErrorResponse error);
		default void onProgress(long downloaded, long total) {
		}
	}

	/**
	 * Maps each book id to its last stored percentage, with -1 meaning started but no percentage
	 * yet. The key's presence is what isDownloading reports and what refuses a second download of
	 * the same book.
	 */
	private static final ConcurrentHashMap<Long, Integer> activeDownloads = new ConcurrentHashMap<>();
	/**
	 * URLs currently owned by runTask; an add that returns false marks a duplicate request.
	 */
	private static final Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Two fixed threads and at most 128 queued tasks. AbortPolicy makes execute throw when the
	 * queue is full, and submitTask turns that into a failure callback. Follow-up steps such as
	 * importing and deleting failed files are queued here too.
	 */
	private static final ExecutorService executor = new ThreadPoolExecutor(
		2,
		2,
		0L,
		TimeUnit.MILLISECONDS,
		new ArrayBlockingQueue<>(128),
		r -> new Thread(r, "BookDownload-files"),
		new ThreadPoolExecutor.AbortPolicy()
	);

	/**
	 * Downloads an arbitrary URL with book id -1, so activeDownloads is never touched and no state
	 * broadcasts are sent. The MIME type feeds both file naming and the import step.
	 */
	public static boolean startUrlDownload(
		Context context,
		String url,
		String mimeType,
		DownloadListener listener
	) {
		// Only the application context is kept in the deferred lambdas, so queued work does not
		// hold the caller's activity.
		Context appContext = context.getApplicationContext();
		// The preparer runs later on a pool thread, so MIME lookup and file naming happen off the
		// caller's thread.
		return startTask(appContext, url, -1L, () -> {
			final MimeType format = MimeType.get(mimeType);
			final String fileName = DownloadFileName.create(url, format);
			return new DownloadTask(format, callback -> {
				// Reuses an existing file with the same name in the download folder if there is
				// one.
				final RegularFile downloadFile = getDownloadFile(
					appContext,
					fileName
				);
				try {
					NetworkRequests.download(
						url,
						downloadFile,
						new NetworkRequests.DownloadCallback() {
							@Override
							public void onSuccess() {
								callback.onDownloaded(downloadFile);
							}

							@Override
							public void onProgress(long downloaded, long total) {
								callback.onProgress(downloaded, total);
							}

							@Override
							public void onFailure(ErrorResponse error) {
								// Deletion is queued on the pool. If the pool rejects it, the
								// failure is still reported but the partial file stays.
								postTask(
									() -> {
										try {
											downloadFile.delete();
										} finally {
											callback.onFailure(error);
										}
									},
									throwable ->
										callback.onFailure(error)
								);
							}
						}
					);
				} catch (Throwable throwable) {
					// If starting the request throws, the file is removed and the exception
					// rethrown, so runTask's catch reports it.
					downloadFile.delete();
					throw throwable;
				}
			});
		}, listener);
	}

	/**
	 * Fire-and-forget variant. With no listener, a book that is already downloading counts as
	 * success.
	 */
	public static boolean startDownload(Context context, Book book) {
		return startBookDownload(context, book, null);
	}

	public static boolean startBookDownload(
		Context context,
		Book book,
		DownloadListener listener
	) {
		// Both the cloud URI and an http(s) address derived from its url parameter are needed;
		// without them nothing is claimed.
		Uri downloadUri = getHttpUri(book);
		Uri cloudUri = getCloudUri(book);
		if (downloadUri == null || cloudUri == null) {
			return false;
		}
		Context appContext = context.getApplicationContext();
		long bookId = book.getId();
		// putIfAbsent checks and claims the id in one atomic step, so only one caller wins. Every
		// return path of runTask, including pool rejection, later releases this claim through
		// finishDownload.
		if (activeDownloads.putIfAbsent(bookId, -1) != null) {
			// A duplicate is reported as started only to callers without a listener.
			return listener == null;
		}
		String url = downloadUri.toString();
		// Checked here because only the application context is kept afterwards; the cloud download
		// receives this flag.
		boolean fromActivity = context instanceof Activity;
		return startTask(
			appContext,
			url,
			bookId,
			() -> {
				// The format comes from the library's MIME record for the cloud URI.
				MimeType format = MimeType.get(
					LibraryClient.getInstance(appContext).getMimeForUri(cloudUri)
				);
				String fileName = DownloadFileName.create(url, format);
				return new DownloadTask(
					format,
					callback ->
						NativeCloudDownload.download(
							appContext,
							url,
							getDownloadFile(appContext, fileName),
							fromActivity,
							executor,
							new NativeCloudDownload.FileCallback() {
								@Override
								public void onSuccess(UriFile file) {
									callback.onDownloaded(
										file.containingRegularFile()
									);
								}

								@Override
								public void onProgress(long downloaded, long total) {
									callback.onProgress(downloaded, total);
								}

								@Override
								public void onFailure(ErrorResponse error) {
									callback.onFailure(error);
								}
							}
						)
				);
			},
			new DownloadListener() {
				@Override
				public void onSuccess(Book downloadedBook, RegularFile file) {
					if (listener != null) {
						listener.onSuccess(downloadedBook, file);
					}
				}

				@Override
				public void onFailure(ErrorResponse error) {
					if (listener != null) {
						listener.onFailure(error);
					}
				}
			}
		);
	}

	/**
	 * Downloads one book format from a catalog. After import, the entry URLs with their types and
	 * the cover info are attached to the book. bookFormatUri doubles as the duplicate key in
	 * pendingUrls.
	 */
	public static boolean startCatalogDownload(
		Context context,
		String catalogUrl,
		String bookFormatUri,
		String mimeType,
		String[] entryUrls,
		String[] entryTypes,
		OpdsCoverUri coverUri,
		DownloadListener listener
	) {
		Context appContext = context.getApplicationContext();
		return runTask(
			appContext,
			bookFormatUri,
			-1L,
			() -> {
				final MimeType format = MimeType.get(mimeType);
				final String fileName = DownloadFileName.create(bookFormatUri, format);
				return new DownloadTask(format, callback -> {
					final RegularFile downloadFile = getDownloadFile(
						appContext,
						fileName
					);
					// Declared outside the try so the catch can close a catalog that was created
					// before the failure.
					Catalog catalog = null;
					try {
						catalog = Catalog.create(catalogUrl);
						final Catalog openedCatalog = catalog;
						catalog.download(
							bookFormatUri,
							downloadFile,
							new NetworkRequests.DownloadCallback() {
								@Override
								public void onSuccess() {
									// Each callback closes the catalog before continuing; on a
									// synchronous throw, the catch closes it instead.
									openedCatalog.close();
									callback.onDownloaded(downloadFile);
								}

								@Override
								public void onProgress(long downloaded, long total) {
									callback.onProgress(downloaded, total);
								}

								@Override
								public void onFailure(
									ErrorResponse error
								) {
									openedCatalog.close();
									// As with URL downloads, the file is deleted on the pool and
									// the failure is reported even if that task is rejected.
									postTask(
										() -> {
											try {
												downloadFile.delete();
											} finally {
												callback.onFailure(error);
											}
										},
										throwable ->
											callback.onFailure(error)
									);
								}
							}
						);
					} catch (Throwable throwable) {
						if (catalog != null) {
							catalog.close();
						}
						downloadFile.delete();
						throw throwable;
					}
				});
			},
			entryUrls,
			entryTypes,
			coverUri,
			listener
		);
	}

	/**
	 * Needs a book that already has an LCP license file; it acquires the protected publication and
	 * reports it. pendingUrls is not used here. If the book id is already active, it returns false
	 * without calling the listener.
	 */
	public static boolean startLcpDownload(
		Context context,
		Book book,
		DownloadListener listener
	) {
		if (book == null || listener == null) {
			return false;
		}
		final Context appContext = context.getApplicationContext();
		final long bookId = book.getId();
		if (activeDownloads.putIfAbsent(bookId, -1) != null) {
			return false;
		}
		// Any failure, including pool rejection, releases the book id and reports through the
		// listener.
		Consumer<Throwable> failure = throwable -> failAndFinish(
			appContext,
			bookId,
			listener,
			throwable
		);
		return postTask(
			() -> {
				// Prefers the library's current record for this id and falls back to the passed
				// book when none is found.
				Book targetBook = book;
				BookFile bookFile;
				try {
					broadcastStateChange(appContext, bookId);
					NativeFormats.initialize(appContext);
					LibraryClient libraryClient = LibraryClient.getInstance(appContext);
					Book resolvedBook = libraryClient.getBookById(bookId);
					if (resolvedBook != null) {
						targetBook = resolvedBook;
					}
					UriFile licenseFile = findLicenseFile(appContext, libraryClient, targetBook);
					if (licenseFile == null) {
						throw new IOException("LCP license is unavailable");
					}
					// Returns existing content if it is already present, so a repeated call does
					// not acquire again.
					bookFile = acquireLcpBook(appContext, targetBook, licenseFile);
				} catch (Throwable throwable) {
					failure.accept(throwable);
					return;
				}
				// The claim is released and broadcast before the listener sees success.
				finishDownload(appContext, bookId);
				listener.onSuccess(bookFile.book, bookFile.file);
			},
			failure
		);
	}

	/**
	 * Returns a stored percentage from 0 to 100, or -1 when the book is not downloading or no
	 * total is known yet.
	 */
	public static int getProgress(Book book) {
		return activeDownloads.getOrDefault(book.getId(), -1);
	}

	private static boolean startTask(
		Context context,
		String url,
		long bookId,
		Preparer preparer,
		DownloadListener listener
	) {
		return runTask(context, url, bookId, preparer, null, null, null, listener);
	}

	/**
	 * Validates the request, reserves the URL, then on a pool thread broadcasts the state,
	 * initializes native formats, prepares the task and starts the job. The finished flag lets the
	 * first of success or failure win, so the listener gets at most one outcome.
	 */
	private static boolean runTask(
		Context context,
		String url,
		long bookId,
		Preparer preparer,
		String[] entryUrls,
		String[] entryTypes,
		OpdsCoverUri coverUri,
		DownloadListener listener
	) {
		// Refuses an empty URL or a missing listener. A book claim made by the caller is released,
		// so the book does not stay marked as downloading.
		if (TextUtils.isEmpty(url) || listener == null) {
			if (bookId != -1L) {
				finishDownload(context, bookId);
			}
			return false;
		}
		// A URL that is already pending is refused the same way; it stays reserved until its own
		// cleanup runs.
		if (!pendingUrls.add(url)) {
			if (bookId != -1L) {
				finishDownload(context, bookId);
			}
			return false;
		}

		// Set by whichever of completion or failure happens first; later calls are ignored.
		AtomicBoolean finished = new AtomicBoolean();
		// Releases the URL and the book claim; it runs once per outcome.
		Runnable cleanup = () -> {
			pendingUrls.remove(url);
			if (bookId != -1L) {
				finishDownload(context, bookId);
			}
		};
		Consumer<ErrorResponse> failure = error -> failOnce(
			finished,
			cleanup,
			listener,
			error
		);
		return postTask(
			() -> {
				try {
					if (bookId != -1L) {
						broadcastStateChange(context, bookId);
					}
					NativeFormats.initialize(context);
					DownloadTask task = preparer.prepare();
					// The job may call back on this thread or another. Anything it throws while
					// starting is caught below.
					task.job.run(
						new DownloadCallback() {
							@Override
							public void onDownloaded(RegularFile file) {
								// A second success, or a success after a failure, is dropped.
								if (!finished.compareAndSet(false, true)) {
									return;
								}
								// The import runs as its own pool task rather than on the download
								// callback's thread.
								postTask(
									() -> {
										BookFile bookFile;
										try {
											listener.onStart();
											bookFile = addLicense(
												context,
												file,
												task.format,
												bookId,
												entryUrls,
												entryTypes,
												coverUri
											);
										} catch (Throwable throwable) {
											// On import failure, the file is deleted unless it is
											// an LCP license. Cleanup and the failure call still
											// run even if deletion throws.
											try {
												cleanupFile(
													file,
													task.format
												);
											} finally {
												cleanup.run();
												listener.onFailure(
													wrapError(throwable)
												);
											}
											return;
										}
										// Cleanup runs before onSuccess, so the listener already
										// sees the book as no longer downloading.
										cleanup.run();
										listener.onSuccess(
											bookFile.book,
											bookFile.file
										);
									},
									throwable -> {
										cleanup.run();
										listener.onFailure(wrapError(throwable));
									}
								);
							}

							@Override
							public void onProgress(long downloaded, long total) {
								// Broadcasts stop once finished, but the listener still gets every
								// progress call. For id -1, reportProgress finds no entry and does
								// nothing.
								if (!finished.get()) {
									notifyProgress(
										context,
										bookId,
										downloaded,
										total
									);
								}
								listener.onProgress(downloaded, total);
							}

							@Override
							public void onFailure(ErrorResponse error) {
								failure.accept(error);
							}
						}
					);
				} catch (Throwable throwable) {
					// A throw while preparing or starting becomes an ErrorResponse and takes the
					// same once-only failure path.
					failure.accept(toErrorResponse(throwable));
				}
			},
			throwable -> reportError(failure, throwable)
		);
	}

	/**
	 * A local file or content URI, checked through its root archive when there is one, returns
	 * false at once. Otherwise the result is true only if some URI uses the cloud scheme. For
	 * example, a cloud URI plus a content URI gives false.
	 */
	public static boolean isCloudOnly(Book book) {
		boolean hasCloud = false;
		for (Uri uri : book.uris()) {
			Uri rootArchive = UriHelper.getRootArchiveUri(uri);
			String scheme = rootArchive != null
				? rootArchive.getScheme()
				: uri.getScheme();
			if ("file".equals(scheme) || "content".equals(scheme)) {
				return false;
			}
			if ("fbreader-cloud".equals(scheme)) {
				hasCloud = true;
			}
		}
		return hasCloud;
	}

	/**
	 * Cloud-only books also need a usable http(s) address to count as downloadable.
	 */
	public static boolean isDownloadable(Book book) {
		return isCloudOnly(book) && getHttpUri(book) != null;
	}

	public static boolean isDownloading(Book book) {
		return activeDownloads.containsKey(book.getId());
	}

	/**
	 * True only when the book has at least one file and every file has the LCP license MIME type;
	 * an empty file list gives false.
	 */
	public static boolean isLicenseOnly(Context context, Book book) {
		if (book == null) {
			return false;
		}
		LibraryClient libraryClient = LibraryClient.getInstance(context);
		boolean hasLicense = false;
		for (UriFile file : book.files(context)) {
			if (MimeType.LCP_LICENSE.name.equals(libraryClient.getMimeForFile(file))) {
				hasLicense = true;
			} else {
				return false;
			}
		}
		return hasLicense;
	}

	/**
	 * Returns the first file with the license MIME type, or null.
	 */
	private static UriFile findLicenseFile(
		Context context,
		LibraryClient libraryClient,
		Book book
	) {
		for (UriFile file : book.files(context)) {
			if (MimeType.LCP_LICENSE.name.equals(libraryClient.getMimeForFile(file))) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Returns the first non-license file that maps to an existing regular file, skipping license
	 * files and missing files.
	 */
	private static RegularFile findContentFile(
		Context context,
		LibraryClient libraryClient,
		Book book
	) {
		for (UriFile file : book.files(context)) {
			if (MimeType.LCP_LICENSE.name.equals(libraryClient.getMimeForFile(file))) {
				continue;
			}
			RegularFile regularFile = file.containingRegularFile();
			if (regularFile != null && regularFile.exists()) {
				return regularFile;
			}
		}
		return null;
	}

	/**
	 * Releases the claim before reporting, so the listener sees the book as idle.
	 */
	public static void failAndFinish(
		Context context,
		long bookId,
		DownloadListener listener,
		Throwable throwable
	) {
		finishDownload(context, bookId);
		listener.onFailure(toErrorResponse(throwable));
	}

	/**
	 * A license file is kept even after failure; other formats are deleted. A null file is
	 * ignored.
	 */
	private static void removeUnlicensedFile(RegularFile file, MimeType format) {
		if (file != null && !MimeType.LCP_LICENSE.equals(format)) {
			file.delete();
		}
	}

	/**
	 * Reuses content that is already present. Otherwise it fetches the publication, links it to
	 * the license book as another URI, scans it, and returns the record found for the new file. An
	 * IOException follows if no record exists after the scan.
	 */
	private static BookFile acquireLcpBook(Context context, Book book, UriFile licenseFile)
		throws IOException {
		LibraryClient libraryClient = LibraryClient.getInstance(context);
		RegularFile existingContent = findContentFile(context, libraryClient, book);
		if (existingContent != null) {
			return new BookFile(book, existingContent);
		}

		RegularFile acquired = fetchLcpFile(context, licenseFile);
		libraryClient.addBookUri(
			book,
			acquired.uri.toString(),
			libraryClient.getMimeForFile(acquired)
		);
		libraryClient.rescan(acquired, LibraryClient.ScanOption.scan);
		Book acquiredBook = libraryClient.getBookByFile(acquired);
		if (acquiredBook == null) {
			throw new IOException("Cannot add acquired publication to the library");
		}
		return new BookFile(acquiredBook, acquired);
	}

	@SneakyThrows
	private static RegularFile fetchLcpFile(Context context, UriFile licenseFile) {
		// Turns the callback API into a blocking call; the calling pool thread waits on the latch.
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<String> value = new AtomicReference<>();
		final AtomicReference<ErrorResponse> error = new AtomicReference<>();
		TextFormatPlugin.acquireLcp(
			licenseFile,
			new TextFormatPlugin.LcpAcquisitionCallback() {
				@Override
				public void onSuccess(String fileUri) {
					value.set(fileUri);
					latch.countDown();
				}

				@Override
				public void onFailure(ErrorResponse errorResponse) {
					error.set(errorResponse);
					latch.countDown();
				}
			}
		);
		// Blocks until the acquisition callback reports a result
		latch.await();
		// No URI means failure. If the callback gave no error either, a generic one is built.
		if (value.get() == null) {
			ErrorResponse errorResponse = error.get() != null
				? error.get()
				: new ErrorResponse(0, 0, "LCP acquisition failed", "");
			throw new NetworkException(errorResponse);
		}
		// Only an existing regular file is accepted as the acquired publication.
		UriFile file = UriFile.createFileByUri(context, Uri.parse(value.get()));
		if (!(file instanceof RegularFile) || !file.exists()) {
			throw new IOException("Acquired publication file is unavailable");
		}
		return (RegularFile) file;
	}

	/**
	 * For non-license formats, the file URI is attached to the book with this id, the file is
	 * rescanned, and the book is reloaded. For example, id 42 adds the URI to book 42 and reloads
	 * 42, while id -1 looks the book up by file instead. The returned book can be null when no
	 * record is found. A license file is added and scanned the same way, must produce a book, gets
	 * its metadata, and then drives acquireLcpBook.
	 */
	private static BookFile importLicense(
		Context context,
		RegularFile file,
		MimeType format,
		long bookId,
		String[] entryUrls,
		String[] entryTypes,
		OpdsCoverUri coverUri
	) throws IOException {
		LibraryClient libraryClient = LibraryClient.getInstance(context);
		if (!MimeType.LCP_LICENSE.equals(format)) {
			AbstractBook previousBook = updateBookFile(
				libraryClient,
				bookId,
				file,
				format.name
			);
			libraryClient.rescan(file, LibraryClient.ScanOption.scan);
			Book scannedBook = previousBook != null
				? libraryClient.getBookById(previousBook.getId())
				: libraryClient.getBookByFile(file);
			Book book = updateBookMetadata(
				libraryClient,
				scannedBook,
				entryUrls,
				entryTypes,
				coverUri
			);
			return new BookFile(book, file);
		}
		updateBookFile(libraryClient, bookId, file, MimeType.LCP_LICENSE.name);
		libraryClient.rescan(file, LibraryClient.ScanOption.scan);
		Book book = libraryClient.getBookByFile(file);
		if (book == null) {
			throw new IOException("Cannot add LCP license to the library");
		}
		book = updateBookMetadata(libraryClient, book, entryUrls, entryTypes, coverUri);
		return acquireLcpBook(context, book, file);
	}

	/**
	 * Broadcasts only when this call actually removed the claim, so repeated calls send a single
	 * broadcast.
	 */
	private static void finishDownload(Context context, long bookId) {
		if (activeDownloads.remove(bookId) != null) {
			broadcastStateChange(context, bookId);
		}
	}

	/**
	 * Pairs entry URLs with types by index up to the shorter array; for example, 3 URLs and 2
	 * types add 2 URIs. Cover info is applied whenever the book exists, even without entries.
	 */
	private static Book updateBookMetadata(
		LibraryClient libraryClient,
		Book book,
		String[] entryUrls,
		String[] entryTypes,
		OpdsCoverUri coverUri
	) {
		if (book != null && entryUrls != null && entryTypes != null) {
			for (int i = 0; i < Math.min(entryUrls.length, entryTypes.length); ++i) {
				book = libraryClient.addBookUri(book, entryUrls[i], entryTypes[i]);
			}
		}
		if (book != null) {
			return libraryClient.addBookCoverInfo(book, coverUri);
		}
		return null;
	}

	/**
	 * Attaches the file URI to the existing book so the rescan updates that record. It returns
	 * null for id -1 or an unknown id, which makes importLicense look the book up by file.
	 */
	private static Book updateBookFile(
		LibraryClient libraryClient,
		long bookId,
		RegularFile file,
		String mimeType
	) {
		if (bookId == -1L) {
			return null;
		}
		Book book = libraryClient.getBookById(bookId);
		if (book != null) {
			return libraryClient.addBookUri(book, file.uri.toString(), mimeType);
		}
		return null;
	}

	/**
	 * Limited to this app's package; receivers read the book id from the extra.
	 */
	private static void broadcastStateChange(Context context, long bookId) {
		Intent intent = new Intent("org.zenvovel.library.DOWNLOAD_STATE_CHANGED")
			.setPackage(context.getPackageName())
			.putExtra("fbreader.downloader.book.id", bookId);
		context.sendBroadcast(intent);
	}

	/**
	 * Any exception, for example from a URI without a hierarchical query, gives null.
	 */
	private static String getQueryParameter(Uri uri, String name) {
		try {
			return uri.getQueryParameter(name);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Reads the url parameter of the cloud URI and resolves a relative value against a fixed base
	 * address. Only an http or https result is returned; any other scheme or parse error gives
	 * null.
	 */
	private static Uri getHttpUri(Book book) {
		Uri cloudUri = getCloudUri(book);
		if (cloudUri == null) {
			return null;
		}
		try {
			URI uri = URI.create(getQueryParameter(cloudUri, "url"));
			if (!uri.isAbsolute()) {
				uri = URI.create("https://books.example/").resolve(uri);
			}
			Uri resolved = Uri.parse(uri.toString());
			String scheme = resolved.getScheme();
			return "http".equals(scheme) || "https".equals(scheme) ? resolved : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Returns the first URI with the cloud scheme and a non-empty url parameter.
	 */
	private static Uri getCloudUri(Book book) {
		for (Uri uri : book.uris()) {
			if ("fbreader-cloud".equals(uri.getScheme())
				&& !TextUtils.isEmpty(getQueryParameter(uri, "url"))) {
				return uri;
			}
		}
		return null;
	}

	/**
	 * The name may contain slash-separated folders. For "a/b/c.epub", folders a and b are
	 * resolved, then an existing child named c.epub is reused or a new child resolved. An
	 * IOException follows if no child can be made.
	 */
	private static RegularFile getDownloadFile(Context context, String fileName)
		throws IOException {
		RegularFile downloadFolder = resolveDownloadFile(context, fileName);
		String[] parts = fileName.split("/");
		String shortName = parts[parts.length - 1];
		for (UriFile child : downloadFolder.children()) {
			if (shortName.equals(child.getShortName())
				&& child instanceof RegularFile) {
				return (RegularFile) child;
			}
		}
		RegularFile downloadFile = downloadFolder.resolveChild(shortName);
		if (downloadFile == null) {
			throw new IOException("Cannot create download file");
		}
		return downloadFile;
	}

	/**
	 * Empty segments are dropped, so leading or doubled slashes are ignored. Every segment except
	 * the last becomes a nested folder under the downloads folder. A name with no segments, or any
	 * folder that cannot be resolved, throws IOException.
	 */
	private static RegularFile resolveDownloadFile(Context context, String fileName)
		throws IOException {
		if (TextUtils.isEmpty(fileName)) {
			throw new IOException("Invalid download file name");
		}
		ArrayList<String> parts = new ArrayList<>();
		for (String part : fileName.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) {
			throw new IOException("Invalid download file name");
		}
		RegularFile downloadFolder = BookFolders.getInstance(context).getDownloadsFile();
		if (downloadFolder == null) {
			throw new IOException("Download folder is unavailable");
		}
		for (int i = 0; i < parts.size() - 1; ++i) {
			downloadFolder = downloadFolder.resolveFolder(parts.get(i));
			if (downloadFolder == null) {
				throw new IOException("Cannot create download folder");
			}
		}
		return downloadFolder;
	}

	/**
	 * Package-visible entry point for the import step used by runTask.
	 */
	static BookFile addLicense(
		Context context,
		RegularFile file,
		MimeType format,
		long bookId,
		String[] entryUrls,
		String[] entryTypes,
		OpdsCoverUri coverUri
	) throws IOException {
		return importLicense(context, file, format, bookId, entryUrls, entryTypes, coverUri);
	}

	static void cleanupFile(RegularFile file, MimeType format) {
		removeUnlicensedFile(file, format);
	}

	static ErrorResponse wrapError(Throwable throwable) {
		return toErrorResponse(throwable);
	}

	/**
	 * Returns false, and reports through failure, when the pool rejects the task.
	 */
	static boolean postTask(Runnable task, Consumer<Throwable> failure) {
		return submitTask(task, failure);
	}

	static void notifyProgress(
		Context context,
		long bookId,
		long downloaded,
		long total
	) {
		reportProgress(context, bookId, downloaded, total);
	}

	/**
	 * Called on a pool thread; runTask reports anything it throws as a failure.
	 */
	interface Preparer {
		DownloadTask prepare();
	}

	record BookFile(Book book, RegularFile file) {
	}

	record DownloadTask(MimeType format, DownloadJob job) {
	}

	/**
	 * Expected to end with onDownloaded or onFailure; runTask ignores outcome calls after the
	 * first.
	 */
	private interface DownloadJob {
		void run(DownloadCallback callback) throws IOException;
	}

	interface DownloadCallback {
		void onDownloaded(RegularFile file);
		void onFailure(ErrorResponse error);
		void onProgress(long downloaded, long total);
	}

	/**
	 * The percentage is clamped to 0..100, or -1 without a positive total; 30 of 120 bytes gives
	 * 25. A broadcast is sent only when the value changed and no concurrent update replaced it
	 * first. A missing entry, meaning no book id or already finished, sends nothing.
	 */
	private static void reportProgress(
		Context context,
		long bookId,
		long downloaded,
		long total
	) {
		int progress = total > 0
			? (int)Math.max(0.0, Math.min(100.0, downloaded * 100.0 / total))
			: -1;
		Integer previous = activeDownloads.get(bookId);
		if (
			previous == null ||
			previous == progress ||
			!activeDownloads.replace(bookId, previous, progress)
		) {
			return;
		}

		Intent intent = new Intent("org.zenvovel.library.DOWNLOAD_PROGRESS_CHANGED")
			.setPackage(context.getPackageName())
			.putExtra("fbreader.downloader.book.id", bookId);
		context.sendBroadcast(intent);
	}

	/**
	 * Only the first outcome runs cleanup and notifies the listener.
	 */
	public static void failOnce(
		AtomicBoolean finished,
		Runnable cleanup,
		DownloadListener listener,
		ErrorResponse error
	) {
		if (finished.compareAndSet(false, true)) {
			cleanup.run();
			listener.onFailure(error);
		}
	}

	public static void reportError(Consumer<ErrorResponse> receiver, Throwable throwable) {
		receiver.accept(toErrorResponse(throwable));
	}

	/**
	 * A rejection is wrapped in an IOException with a retry message and passed to failure.
	 */
	private static boolean submitTask(Runnable task, Consumer<Throwable> failure) {
		try {
			executor.execute(task);
			return true;
		} catch (RejectedExecutionException e) {
			failure.accept(new IOException("Too many pending downloads. Please try again.", e));
			return false;
		}
	}

	/**
	 * A NetworkException keeps its own response. Otherwise the message is used with zero codes,
	 * and an empty message or a generic exception text becomes empty.
	 */
	private static ErrorResponse toErrorResponse(Throwable throwable) {
		if (throwable instanceof NetworkException) {
			return ((NetworkException) throwable).response;
		}
		String message = throwable != null ? throwable.getMessage() : null;
		if (TextUtils.isEmpty(message)
			|| "std::exception".equals(message)
			|| "std::exception()".equals(message)
		) {
			message = "";
		}
		return new ErrorResponse(0, 0, message, "");
	}

}
