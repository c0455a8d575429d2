package com.appyet.metadata;

import java.util.List;

/**
 * The app's configuration, read with Gson from assets/metadata.json.
 */
public class Metadata {

	public MetadataTheme MetadataTheme;
	public MetadataSetting MetadataSetting;
	public List<MetadataModule> MetadataModules;
	public List<MetadataModuleFeed> MetadataModuleFeeds;
	public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
