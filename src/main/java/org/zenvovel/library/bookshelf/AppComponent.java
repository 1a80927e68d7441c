package org.zenvovel.library.bookshelf;

import android.content.Context;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;
import settings.StringSetting;

/**
 * The library's stored options, one set per process: the catalogue list the user keeps (and
 * whether it was stored yet), the catalogue configuration downloaded from the server with its
 * language, ETag and check/update times, the cover grid's columns per orientation and whether
 * the book folders are scanned.
 */
public final class AppComponent {
	private static volatile AppComponent ourInstance;

	/**
	 * True once the user's catalogue list has been stored in catalogStore.
	 */
	public final BoolValue syncFlag;
	/**
	 * The user's catalogue list as JSON (CatalogInfo.toJson).
	 */
	public final StringValue catalogStore;
	/**
	 * The last catalogue configuration received from the server, as JSON.
	 */
	public final StringValue catalogConfig;
	public final StringValue language;
	public final StringValue etag;
	/**
	 * Times in ms since the epoch, as text; "0" when never done.
	 */
	public final StringValue checkTime;
	public final StringValue updateTime;
	/**
	 * The primary catalog's address, its widget link (may be a URI template) and the server data
	 * cached for that address ("" when none).
	 */
	public final StringValue serverUrl;
	public final StringValue widgetUrl;
	public final StringValue cachedServerData;
	public final IntValue portraitColumns;
	public final IntValue landscapeColumns;
	public final BoolValue scanEnabled;
	/** How the shelves show books: a grid of covers or a list of rows. */
	public final EnumValue viewType;
	public final BoolValue showProgressUnderCover;
	public final BoolValue showAuthorsInListMode;
	/** When off and sync is on, shelves leave out the books of other accounts. */
	public final BoolValue showAllBooks;
	public final IntValue coversColumnsPortrait;
	public final IntValue coversColumnsLandscape;
	public final IntValue listColumnsPortrait;
	public final IntValue listColumnsLandscape;
	/** Columns and rows of one screen of the shelf grid in the current orientation. */
	public final OrientedValue coverColumns;
	public final OrientedValue listColumns;
	public final OrientedValue coverRows;
	public final OrientedValue listRows;
	private final Context context;

	/** The shelf view types, with the string naming each in the settings. */
	public enum ShelfViewType {
		covers(app.zalnemex.R.string.library_view_type_covers),
		list(app.zalnemex.R.string.library_view_type_list);

		public final int stringResourceId;

		ShelfViewType(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	private AppComponent(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		syncFlag = new BoolValue(store.newBooleanSetting("Catalogs", "stored", false));
		catalogStore = new StringValue(store.newStringSetting("Catalogs", "list", ""));
		catalogConfig = new StringValue(store.newStringSetting("Catalogs", "config", ""));
		language = new StringValue(store.newStringSetting("Catalogs", "configLanguage", ""));
		etag = new StringValue(store.newStringSetting("Catalogs", "configETag", ""));
		checkTime = new StringValue(store.newStringSetting("Catalogs", "configCheckTime", "0"));
		updateTime = new StringValue(store.newStringSetting("Catalogs", "configUpdateTime", "0"));
		serverUrl = new StringValue(store.newStringSetting("Catalogs", "serverUrl", ""));
		widgetUrl = new StringValue(store.newStringSetting("Catalogs", "widgetUrl", ""));
		cachedServerData = new StringValue(store.newStringSetting("Catalogs", "cachedServerData", ""));
		portraitColumns = new IntValue(store.newClampedIntSetting("Library", "coversColumnsPortrait", 2, 6, 3));
		landscapeColumns = new IntValue(store.newClampedIntSetting("Library", "coversColumnsLandscape", 2, 10, 5));
		scanEnabled = new BoolValue(store.newBooleanSetting("Library", "scanFolders", true));
		this.context = context;
		viewType = new EnumValue(store.newEnumSetting("Library", "viewType", ShelfViewType.covers));
		showProgressUnderCover = new BoolValue(store.newBooleanSetting("Library", "showProgressUnderCover", true));
		showAuthorsInListMode = new BoolValue(store.newBooleanSetting("Library", "showAuthorsInListMode", true));
		showAllBooks = new BoolValue(store.newBooleanSetting("Library", "showAllBooks", false));
		coversColumnsPortrait = portraitColumns;
		coversColumnsLandscape = landscapeColumns;
		listColumnsPortrait = new IntValue(store.newClampedIntSetting("Library", "listColumnsPortrait", 1, 3, 1));
		listColumnsLandscape = new IntValue(store.newClampedIntSetting("Library", "listColumnsLandscape", 1, 4, 2));
		coverColumns = new OrientedValue(coversColumnsPortrait, coversColumnsLandscape);
		listColumns = new OrientedValue(listColumnsPortrait, listColumnsLandscape);
		coverRows = new OrientedValue(
				new IntValue(store.newClampedIntSetting("Library", "coversRowsPortrait", 1, 10, 4)),
				new IntValue(store.newClampedIntSetting("Library", "coversRowsLandscape", 1, 10, 2)));
		listRows = new OrientedValue(
				new IntValue(store.newClampedIntSetting("Library", "listRowsPortrait", 1, 30, 10)),
				new IntValue(store.newClampedIntSetting("Library", "listRowsLandscape", 1, 30, 6)));
	}

	/** The scroll position kept for the library view of this type ("Library", "scroll:" + type). */
	public static ScrollState scrollStateFor(Context context, String libraryType) {
		return new ScrollState(ContentConfigStore.getInstance(context)
				.newClampedIntSetting("Library", "scroll:" + libraryType, 0, Integer.MAX_VALUE, 0));
	}

	public static final class ScrollState {
		private final ClampedIntSetting position;

		private ScrollState(ClampedIntSetting position) {
			this.position = position;
		}

		public int getPosition() {
			return position.getInt();
		}
	}

	public static AppComponent instanceFor(Context context) {
		return get(context);
	}

	public static AppComponent get(Context context) {
		if (ourInstance == null) {
			synchronized (AppComponent.class) {
				if (ourInstance == null) {
					ourInstance = new AppComponent(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	public static final class BoolValue {
		private final BooleanSetting mySetting;

		private BoolValue(BooleanSetting setting) {
			mySetting = setting;
		}

		public boolean getValue() {
			return mySetting.isEnabled();
		}

		public BooleanSetting setting() {
			return mySetting;
		}

		public void setValue(boolean value) {
			mySetting.setEnabled(value);
		}
	}

	public static final class StringValue {
		private final StringSetting mySetting;

		private StringValue(StringSetting setting) {
			mySetting = setting;
		}

		public String getValue() {
			return mySetting.getString();
		}

		public void setValue(String value) {
			mySetting.setString(value != null ? value : "");
		}
	}

	public static final class IntValue {
		private final ClampedIntSetting mySetting;

		private IntValue(ClampedIntSetting setting) {
			mySetting = setting;
		}

		public int getValue() {
			return mySetting.getInt();
		}

		public ClampedIntSetting setting() {
			return mySetting;
		}

		public void setValue(int value) {
			mySetting.setInt(value);
		}
	}

	public static final class EnumValue {
		private final EnumSetting mySetting;

		private EnumValue(EnumSetting setting) {
			mySetting = setting;
		}

		public Enum getValue() {
			return mySetting.getEnum();
		}

		public EnumSetting setting() {
			return mySetting;
		}

		public void setValue(Enum value) {
			mySetting.setEnum(value);
		}
	}

	/** An int option kept apart for portrait and landscape; reads the one of the current orientation. */
	public final class OrientedValue {
		private final IntValue portrait;
		private final IntValue landscape;

		private OrientedValue(IntValue portrait, IntValue landscape) {
			this.portrait = portrait;
			this.landscape = landscape;
		}

		public int getValue() {
			return context.getResources().getConfiguration().orientation
					== android.content.res.Configuration.ORIENTATION_LANDSCAPE
					? landscape.getValue() : portrait.getValue();
		}
	}
}
