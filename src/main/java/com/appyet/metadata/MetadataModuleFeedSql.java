package com.appyet.metadata;

/**
 * The stored query of a FeedQuery module: a WHERE clause on the FeedItem table.
 */
public class MetadataModuleFeedSql {

	public long ModuleId;
	public String Query;
}
