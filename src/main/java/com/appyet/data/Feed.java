/*
 * Holds a feed's stored columns plus the fields a parse fills in: type, image link and the parsed
 * items. DataSource fills it from Feed rows, and read attaches one that holds only the FeedId to
 * each item.
 */
package com.appyet.data;

import java.util.List;

/**
 * A subscribed feed (a row of the Feed table), or a parsed one with its items.
 */
public class Feed {

	public enum FeedTypeEnum {
		RSS, ATOM, RDF
	}

	private Long feedId;
	private Long moduleId;
	private String guid;
	private String title;
	private String link;
	private String imageLink;
	private String lastModified;
	/**
	 * Has a setter only; nothing here reads it back.
	 */
	private FeedTypeEnum feedType;
	/**
	 * Filled by a parse; getFeeds does not set it, so feeds read from the database have it null.
	 */
	private List<FeedItem> feedItems;

	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	/**
	 * The server's Last-Modified of the last download, sent back as If-Modified-Since.
	 */
	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setFeedType(FeedTypeEnum feedType) {
		this.feedType = feedType;
	}

	public List<FeedItem> getFeedItems() {
		return feedItems;
	}

	public void setFeedItems(List<FeedItem> feedItems) {
		this.feedItems = feedItems;
	}
}
