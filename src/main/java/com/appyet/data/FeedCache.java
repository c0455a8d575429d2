package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as the list last loaded them, by id, with their metadata; and the FeedQuery modules' items.
 */
public class FeedCache {

	private final ApplicationContext app;
	public List<Feed> feedList;
	public Hashtable<Long, Feed> feedMap = new Hashtable<>();
	public Hashtable<Long, MetadataModuleFeed> metadataFeeds;

	public FeedCache(ApplicationContext app) {
		this.app = app;
	}

	/**
	 * Runs the stored query of the metadata module with the module's Guid.
	 */
	public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
		for (MetadataModule m : app.metadata.MetadataModules) {
			if (m.Guid.equals(module.getGuid())) {
				for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
					if (sql.ModuleId == m.Id) {
						return app.dataSource.getFeedItemsByQuery(sql.Query, null, limit, offset);
					}
				}
			}
		}
		return new ArrayList<>();
	}
}
