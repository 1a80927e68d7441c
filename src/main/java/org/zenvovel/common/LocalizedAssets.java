/*
 * Helpers for localized asset text, book titles and the automatic night theme. readLocalizedText
 * reads an HTML page from an asset folder and joins its lines. AssetLocator picks the page by
 * trying several locales in turn. applyNightTheme maps the system night-mode bits to a day or
 * night colour profile when the automatic option is on.
 */
package org.zenvovel.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.zenvovel.book.Book;
import org.zenvovel.md.TitleAndSubtitleView;

import themes.ColorSchemeStore;
import app.reader.display.ReaderDisplaySettings;
import locale.LocaleHelper;

public abstract class LocalizedAssets {
	public static Locale currentLocale(Context context) {
		try {
			final Locale locale = context.getResources().getConfiguration().locale;
			return locale != null ? locale : Locale.getDefault();
		} catch (Throwable t) {
			return Locale.getDefault();
		}
	}

	private static InputStream openLocalizedAsset(Context context, String basePath) throws IOException {
		final AssetLocator locator = new AssetLocator(context, basePath);
		final Locale locale = currentLocale(context);
		// Fallback order is the locale LocaleHelper resolves, then the resources' locale, then the
		// JVM default, then en.html. Each locale tries language_COUNTRY before the bare language,
		// for example de_AT.html and then de.html.
		InputStream stream = locator.openForLocale(LocaleHelper.resolveLocale(context, locale));
		if (stream == null) {
			stream = locator.openForLocale(locale);
		}
		if (stream == null) {
			stream = locator.openForLocale(Locale.getDefault());
		}
		return stream != null ? stream : locator.openPage("en");
	}

	public static String readLocalizedText(Context context, String basePath) {
		final StringBuffer buffer = new StringBuffer();
		// If even en.html is absent, the stream is null and building the reader throws, so the
		// result is empty.
		try (InputStream stream = openLocalizedAsset(context, basePath);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are appended without separators, so "a" and "b" become "ab".
				buffer.append(line);
			}
		} catch (Throwable t) {
			// Any failure is only printed, and the caller gets whatever was read before it,
			// possibly nothing.
			t.printStackTrace();
		}
		return buffer.toString();
	}

	public static void setBookTitle(TitleAndSubtitleView titleView, Book book) {
		if (book != null) {
			titleView.setTitleAndSubtitle(book.getTitle(), book.authorsString(", "));
		}
	}

	static boolean applyNightTheme(Context context, Configuration configuration) {
		// Below API 29, or when the automatic option is off, this changes nothing and returns
		// false. True tells callers that a profile was set.
		if (Build.VERSION.SDK_INT < 29) {
			return false;
		}
		final ColorSchemeStore store = ColorSchemeStore.instanceFor(context);
		if (!store.autoOption.isEnabled()) {
			return false;
		}
		// Masks uiMode down to its night bits, so UI_MODE_NIGHT_NO and UNDEFINED both select
		// __day__.
		final boolean night = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
			== Configuration.UI_MODE_NIGHT_YES;
		ReaderDisplaySettings.instanceFor(context).colorProfileName
			.setString(night ? "__night__" : "__day__");
		org.zenvovel.theme.ThemeManager.syncSystemTheme(context);
		return true;
	}

	private static class AssetLocator {
		private final AssetManager assets;
		private final String basePath;
		private final List files;

		AssetLocator(Context context, String basePath) throws IOException {
			this.assets = context.getResources().getAssets();
			// The slash is added only for open paths; list takes the bare folder name.
			this.basePath = basePath + "/";
			final String[] list = assets.list(basePath);
			// files holds bare file names, so openPage can check that a page exists before opening
			// it, instead of catching a failed open.
			files = list != null ? Arrays.asList(list) : Collections.EMPTY_LIST;
		}

		InputStream openPage(String fileBase) {
			try {
				final String fileName = fileBase + ".html";
				if (files.contains(fileName)) {
					return assets.open(basePath + fileName);
				}
			} catch (Throwable ignored) {
			}
			return null;
		}

		InputStream openForLocale(Locale locale) {
			if (locale == null) {
				return null;
			}
			final InputStream localeStream = openPage(locale.getLanguage() + "_" + locale.getCountry());
			if (localeStream != null) {
				return localeStream;
			}
			return openPage(locale.getLanguage());
		}
	}
}
