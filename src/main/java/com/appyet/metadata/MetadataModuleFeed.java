package com.appyet.metadata;

/**
 * A configured feed of a module; on first run it becomes a Feed row (ids follow the list's order from 1).
 */
public class MetadataModuleFeed {

	public String Guid;
	public long ModuleId;
	public String Title;
	public String Link;
	public boolean IsAllowDelete;
}
