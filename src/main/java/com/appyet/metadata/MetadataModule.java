package com.appyet.metadata;

/**
 * A configured module; on first run it becomes the Module row with the same id.
 */
public class MetadataModule {

	public long Id;
	public String Guid;
	public String Type;
	public String Name;
	public String JsonData;
}
