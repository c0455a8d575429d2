package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroup;

/**
 * The app's database: modules, feeds and their items. Every paged item query leaves deleted items out, leaves
 * read items out while the reader hides them, and sorts as the reader chose.
 */
public class DataSource extends SQLiteOpenHelper {

	private static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";

	private final ApplicationContext app;

	public DataSource(ApplicationContext app) {
		super(app, "feeds.db", null, 1);
		this.app = app;
	}

	/**
	 * First run: the tables, filled with the metadata's modules and feeds.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, JsonData TEXT, Layout TEXT)");
		db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, LastModified TEXT)");
		db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
				+ " Description TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER,"
				+ " EnclosureCurrentPosition INTEGER, Thumbnail TEXT, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0,"
				+ " IsDeleted INTEGER DEFAULT 0, UNIQUE (FeedId, Guid))");
		for (MetadataModule m : app.metadata.MetadataModules) {
			ContentValues v = new ContentValues();
			v.put("ModuleId", m.Id);
			v.put("Guid", m.Guid);
			v.put("Type", m.Type);
			v.put("Name", m.Name);
			v.put("JsonData", m.JsonData);
			db.insert("Module", null, v);
		}
		for (MetadataModuleFeed f : app.metadata.MetadataModuleFeeds) {
			ContentValues v = new ContentValues();
			v.put("ModuleId", f.ModuleId);
			v.put("Guid", f.Guid);
			v.put("Title", f.Title);
			v.put("Link", f.Link);
			db.insert("Feed", null, v);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Module> getModules() {
		List<Module> modules = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
			while (c.moveToNext()) {
				Module m = new Module();
				m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
				m.setGuid(text(c, "Guid"));
				m.setType(text(c, "Type"));
				m.setName(text(c, "Name"));
				m.setJsonData(text(c, "JsonData"));
				m.setLayout(text(c, "Layout"));
				modules.add(m);
			}
		}
		return modules;
	}

	public Module getModule(Long moduleId) {
		for (Module m : getModules()) {
			if (m.getModuleId().equals(moduleId)) {
				return m;
			}
		}
		return null;
	}

	public void updateModuleLayout(Long moduleId, String layout) {
		getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
	}

	public List<Feed> getFeeds() {
		List<Feed> feeds = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
			while (c.moveToNext()) {
				Feed f = new Feed();
				f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
				f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
				f.setGuid(text(c, "Guid"));
				f.setTitle(text(c, "Title"));
				f.setLink(text(c, "Link"));
				f.setLastModified(text(c, "LastModified"));
				feeds.add(f);
			}
		}
		return feeds;
	}

	public List<FeedItem> getFeedItems(long limit, long offset) {
		return query(null, new ArrayList<>(), limit, offset);
	}

	public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
		return query(MODULE_FEEDS, list(moduleId), limit, offset);
	}

	public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup group, long limit, long offset) {
		return query("FeedId IN (" + marks(group.feedIds.size()) + ")", list(group.feedIds.toArray()), limit, offset);
	}

	/**
	 * Items matching a stored WHERE clause; with ids, only those items.
	 */
	public List<FeedItem> getFeedItemsByQuery(String where, List<Long> ids, long limit, long offset) {
		if (ids == null) {
			return query(where, new ArrayList<>(), limit, offset);
		}
		return query("(" + where + ") AND FeedItemId IN (" + marks(ids.size()) + ")", list(ids.toArray()), limit, offset);
	}

	public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
		return query("Title LIKE ? OR Description LIKE ?", list("%" + term + "%", "%" + term + "%"), limit, offset);
	}

	/**
	 * The items as stored now; the list's nulls and unstored items are skipped.
	 */
	public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
		List<String> ids = new ArrayList<>();
		for (FeedItem item : items) {
			if (item != null && item.getFeedItemId() != null) {
				ids.add(String.valueOf(item.getFeedItemId()));
			}
		}
		return read(getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(ids.size()) + ")",
				ids.toArray(new String[0])));
	}

	public void markModuleRead(Long moduleId) {
		Module module = getModule(moduleId);
		if (module != null && "FeedGroup".equals(module.getType())) {
			FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
			update("IsRead = 1", "FeedId IN (" + marks(group.feedIds.size()) + ")", list(group.feedIds.toArray()));
		} else {
			update("IsRead = 1", MODULE_FEEDS, list(moduleId));
		}
	}

	public void markReadByQuery(String where) {
		update("IsRead = 1", where, new ArrayList<>());
	}

	public void markRead(List<FeedItem> items) {
		for (FeedItem item : items) {
			if (item != null && item.getFeedItemId() != null) {
				updateFeedItemRead(item, true);
			}
		}
	}

	public void updateFeedItemRead(FeedItem item, boolean read) {
		update("IsRead = ?", "FeedItemId = ?", list(read ? 1 : 0, item.getFeedItemId()));
	}

	public void updateFeedItemStar(Long feedItemId, boolean star) {
		update("IsStar = ?", "FeedItemId = ?", list(star ? 1 : 0, feedItemId));
	}

	public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
		update("EnclosureCurrentPosition = ?", "FeedItemId = ?", list(position, feedItemId));
	}

	/**
	 * Deleted items stay as rows, so a sync does not bring them back; false undoes the delete.
	 */
	public void deleteFeedItem(FeedItem item, boolean delete) {
		item.setIsDeleted(delete);
		update("IsDeleted = ?", "FeedItemId = ?", list(delete ? 1 : 0, item.getFeedItemId()));
	}

	public int deleteFeedItems(List<FeedItem> items, boolean delete) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				deleteFeedItem(item, delete);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return items.size();
	}

	/**
	 * Removes the module and its feeds; their items go with cleanUp.
	 */
	public void deleteModule(Long moduleId, boolean cleanUp) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("Module", "ModuleId = ?", new String[]{String.valueOf(moduleId)});
		db.delete("Feed", "ModuleId = ?", new String[]{String.valueOf(moduleId)});
		if (cleanUp) {
			cleanUp();
		}
	}

	/**
	 * Removes the items whose feed is gone.
	 */
	public void cleanUp() {
		getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
	}

	public void updateFeed(Feed feed) {
		update("LastModified = ?", "FeedId = ?", list(feed.getLastModified(), feed.getFeedId()));
	}

	/**
	 * Stores the items the feed does not hold yet (same Guid, else link, else title); returns how many.
	 */
	public int insertFeedItems(Feed feed, List<FeedItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				ContentValues v = new ContentValues();
				v.put("FeedId", feed.getFeedId());
				v.put("Guid", item.getGuid() != null ? item.getGuid() : item.getLink() != null ? item.getLink() : item.getTitle());
				v.put("Title", item.getTitle());
				v.put("Link", item.getLink());
				v.put("Description", item.getDescription());
				v.put("PubDate", (item.getPubDate() != null ? item.getPubDate() : new Date()).getTime());
				v.put("EnclosureLink", item.getEnclosureLink());
				v.put("EnclosureType", item.getEnclosureType());
				v.put("EnclosureDuration", item.getEnclosureDuration());
				v.put("Thumbnail", item.getThumbnail());
				if (db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	private List<FeedItem> query(String where, List<String> args, long limit, long offset) {
		String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0";
		if (app.preferences.isHideRead()) {
			sql += " AND IsRead = 0";
		}
		if (where != null) {
			sql += " AND (" + where + ")";
		}
		String order = app.preferences.getSortArticleBy() == 1 ? "ASC" : "DESC";
		sql += " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?";
		args.add(String.valueOf(limit));
		args.add(String.valueOf(offset));
		return read(getReadableDatabase().rawQuery(sql, args.toArray(new String[0])));
	}

	private void update(String set, String where, List<String> args) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET " + set + " WHERE " + where, args.toArray());
	}

	private List<FeedItem> read(Cursor c) {
		List<FeedItem> items = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				FeedItem item = new FeedItem();
				Feed feed = new Feed();
				feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
				item.setFeed(feed);
				item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
				item.setGuid(text(c, "Guid"));
				item.setTitle(text(c, "Title"));
				item.setLink(text(c, "Link"));
				item.setDescription(text(c, "Description"));
				item.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
				item.setEnclosureLink(text(c, "EnclosureLink"));
				item.setEnclosureType(text(c, "EnclosureType"));
				item.setEnclosureDuration(number(c, "EnclosureDuration"));
				item.setEnclosureCurrentPosition(number(c, "EnclosureCurrentPosition"));
				item.setThumbnail(text(c, "Thumbnail"));
				item.setIsRead(number(c, "IsRead") == 1);
				item.setIsStar(number(c, "IsStar") == 1);
				item.setIsDeleted(number(c, "IsDeleted") == 1);
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	private static String text(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static Integer number(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : c.getInt(i);
	}

	private static String marks(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	private static List<String> list(Object... values) {
		List<String> args = new ArrayList<>();
		for (Object v : values) {
			args.add(v == null ? null : String.valueOf(v));
		}
		return args;
	}
}
