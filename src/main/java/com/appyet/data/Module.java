package com.appyet.data;

/**
 * A module of the app (a row of the Module table): Feed, Media, FeedQuery, FeedGroup or Forum.
 */
public class Module {

	private Long moduleId;
	private String guid;
	private String type;
	private String name;
	private String jsonData;
	private String layout;

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Type-specific settings as JSON: a FeedGroup's {"feedIds":[...]}, a Forum's {"url":...}.
	 */
	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * The list layout (GRID, LIST, CARD_FLAT, ...); null means the default layout.
	 */
	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}
}
