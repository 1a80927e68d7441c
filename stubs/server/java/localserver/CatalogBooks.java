/*
 * Part of the local server stand-in (CatalogService): the books of the server's data folder as an
 * OPDS 2 catalog. Each book file (FB2, EPUB, TXT, PDF) is a publication; its title and authors are
 * read from the file (FB2 title-info, EPUB package metadata), else taken from the file name. A file
 * "<book>.price" next to a book puts it on sale at that price ("4.99 EUR"); such a book is
 * downloaded only once paid. A file "<book>.copies" next to a book makes the library lend it
 * (CatalogLoans). JSON is written by hand (JDK only).
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class CatalogBooks {
	static final class Book {
		final String id;
		final File file;
		final String title;
		final List<String> authors;
		final String type;
		final String price;

		Book(String id, File file, String title, List<String> authors, String type, String price) {
			this.id = id;
			this.file = file;
			this.title = title;
			this.authors = authors;
			this.type = type;
			this.price = price;
		}

		boolean matches(String query) {
			final String q = query.toLowerCase(Locale.ROOT);
			if (title.toLowerCase(Locale.ROOT).contains(q)) {
				return true;
			}
			for (String author : authors) {
				if (author.toLowerCase(Locale.ROOT).contains(q)) {
					return true;
				}
			}
			return false;
		}
	}

	private CatalogBooks() {
	}

	static String typeOf(String name) {
		final String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".epub")) {
			return "application/epub+zip";
		} else if (lower.endsWith(".fb2")) {
			return "application/x-fictionbook+xml";
		} else if (lower.endsWith(".txt")) {
			return "text/plain";
		} else if (lower.endsWith(".pdf")) {
			return "application/pdf";
		}
		return null;
	}

	/** The books of the folder, sorted by title. */
	static List<Book> list(File folder) {
		final List<Book> books = new ArrayList<>();
		final File[] files = folder != null ? folder.listFiles() : null;
		if (files == null) {
			return books;
		}
		for (File file : files) {
			final String type = typeOf(file.getName());
			if (!file.isFile() || type == null) {
				continue;
			}
			final String name = file.getName();
			final String id = name.substring(0, name.lastIndexOf('.')).replaceAll("[^A-Za-z0-9_-]", "_");
			final List<String> authors = new ArrayList<>();
			String title = null;
			try {
				if (type.equals("application/x-fictionbook+xml")) {
					final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					title = first(text, "<book-title>(.*?)</book-title>");
					final Matcher author = Pattern.compile("<author>(.*?)</author>", Pattern.DOTALL).matcher(
							text.substring(0, Math.max(0, text.indexOf("</title-info>"))));
					while (author.find()) {
						final String full = (orEmpty(first(author.group(1), "<first-name>(.*?)</first-name>")) + " "
								+ orEmpty(first(author.group(1), "<last-name>(.*?)</last-name>"))).trim();
						if (!full.isEmpty()) {
							authors.add(full);
						}
					}
				} else if (type.equals("application/epub+zip")) {
					try (ZipFile zip = new ZipFile(file)) {
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
							final ZipEntry entry = e.nextElement();
							if (entry.getName().endsWith(".opf")) {
								final String opf = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
								title = first(opf, "<dc:title[^>]*>(.*?)</dc:title>");
								final Matcher creator = Pattern.compile("<dc:creator[^>]*>(.*?)</dc:creator>").matcher(opf);
								while (creator.find()) {
									authors.add(creator.group(1).trim());
								}
							}
						}
					}
				}
			} catch (IOException ignored) {
			}
			if (title == null || title.trim().isEmpty()) {
				title = name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
			}
			final File priceFile = new File(folder, name + ".price");
			String price = null;
			try {
				price = priceFile.isFile() ? new String(Files.readAllBytes(priceFile.toPath()), StandardCharsets.UTF_8).trim() : null;
			} catch (IOException ignored) {
			}
			books.add(new Book(id, file, title.trim(), authors, type, price));
		}
		books.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
		return books;
	}

	static Book find(File folder, String id) {
		for (Book book : list(folder)) {
			if (book.id.equals(id)) {
				return book;
			}
		}
		return null;
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	private static String first(String text, String regex) {
		final Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	static String q(String value) {
		if (value == null) {
			return "null";
		}
		final StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			switch (c) {
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.append('"').toString();
	}

	static String link(String rel, String href, String type, String title) {
		return "{\"rel\":" + q(rel) + ",\"href\":" + q(href) + ",\"type\":" + q(type)
			+ (title != null ? ",\"title\":" + q(title) : "") + "}";
	}

	/** The OPDS 2 publication of a book for the caller (a signed-in user, or null); paths are absolute on the catalog's host. */
	static String publication(Book book, String base, boolean paid, String user) {
		final StringBuilder authors = new StringBuilder();
		for (String author : book.authors) {
			authors.append(authors.length() > 0 ? "," : "").append("{\"name\":").append(q(author)).append('}');
		}
		final List<String> links = new ArrayList<>();
		links.add(link("self", base + "/api/v2/opds2/publications/" + book.id, "application/opds-publication+json", null));
		if (CatalogLoans.addLinks(book, base, user, links)) {
			// lent by the library (a "<book>.copies" file): CatalogLoans
		} else if (book.price == null || paid) {
			links.add(link("http://opds-spec.org/acquisition/open-access", base + "/books/" + book.file.getName(), book.type, null));
		} else {
			final String[] price = book.price.split("\\s+");
			links.add("{\"rel\":\"http://opds-spec.org/acquisition/buy\",\"href\":" + q(base + "/purchase/" + book.id)
				+ ",\"type\":\"application/opds-publication+json\",\"properties\":{\"price\":{\"value\":" + price[0]
				+ ",\"currency\":" + q(price.length > 1 ? price[1] : "EUR") + "}}}");
		}
		links.addAll(CatalogSaved.links(book, base, user));
		return "{\"metadata\":{\"@type\":\"http://schema.org/Book\",\"title\":" + q(book.title)
			+ ",\"identifier\":" + q("urn:uuid:" + java.util.UUID.nameUUIDFromBytes(book.id.getBytes(StandardCharsets.UTF_8)))
			+ ",\"author\":[" + authors + "],\"description\":" + q(book.title
				+ (book.authors.isEmpty() ? "" : " by " + String.join(", ", book.authors)))
			+ ",\"subject\":[" + q(book.type.equals("text/plain") ? "Plain text" : "Fiction") + "]"
			+ "},\"links\":[" + String.join(",", links) + "]}";
	}
}
