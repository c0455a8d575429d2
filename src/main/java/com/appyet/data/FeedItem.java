/*
 * Holds one feed item's stored columns, plus list-only download and playback fields that
 * DataSource never writes. DataSource.read builds these from rows, and insertFeedItems reads the
 * content fields of parsed ones. compare and applyChange work as a pair over the same five fields
 * (read, star, deleted, duration and position), so a shown item can be checked against a reloaded
 * one and then updated in place. Title, link, description and the enclosure link are outside that
 * check, so a change to them does not show in place.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed (a row of the FeedItem table). Enclosure duration and position are in milliseconds.
 */
public class FeedItem {

	public enum FlagEnum {
		None
	}

	// Download and playback state of the enclosure, kept for the list only (not stored).
	public int DownloadState = -1;
	public float PercentDownloaded;
	public boolean isPlaying;
	public int playState;

	/**
	 * Null for parsed items until stored; reloadFeedItems and markRead skip items without it.
	 */
	private Long feedItemId;
	private Feed feed;
	private String guid;
	private String title;
	private String link;
	private String description;
	/**
	 * insertFeedItems stores a missing date as the insert time.
	 */
	private Date pubDate;
	private String enclosureLink;
	private String enclosureType;
	/**
	 * Boxed so that NULL in the database stays null rather than 0.
	 */
	private Integer enclosureDuration;
	private Integer enclosureCurrentPosition;
	private String thumbnail;
	private boolean isRead;
	private boolean isStar;
	private boolean isDeleted;
	/**
	 * Private with no getter, so only setFlag changes it and nothing outside reads it.
	 */
	private FlagEnum flag = FlagEnum.None;

	/**
	 * True when this (stored) item shows the same state as the other (shown) one.
	 */
	public boolean compare(FeedItem other, ApplicationContext app) {
		// The app argument plays no part here. Objects.equals treats two null durations or
		// positions as equal, so an unknown value on both sides still matches.
		return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
				&& Objects.equals(enclosureDuration, other.enclosureDuration)
				&& Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
	}

	/**
	 * Takes the state the stored item has on.
	 */
	public void applyChange(FeedItem newer) {
		// Copies exactly the fields compare checks, so after this call compare between the two
		// items returns true.
		isRead = newer.isRead;
		isStar = newer.isStar;
		isDeleted = newer.isDeleted;
		enclosureDuration = newer.enclosureDuration;
		enclosureCurrentPosition = newer.enclosureCurrentPosition;
	}

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getEnclosureLink() {
		return enclosureLink;
	}

	public void setEnclosureLink(String enclosureLink) {
		this.enclosureLink = enclosureLink;
	}

	public String getEnclosureType() {
		return enclosureType;
	}

	public void setEnclosureType(String enclosureType) {
		this.enclosureType = enclosureType;
	}

	/**
	 * The address the player and the download manager use: the enclosure.
	 */
	public String getMediaUrl() {
		return enclosureLink;
	}

	public Integer getEnclosureDuration() {
		return enclosureDuration;
	}

	public void setEnclosureDuration(Integer enclosureDuration) {
		this.enclosureDuration = enclosureDuration;
	}

	public Integer getEnclosureCurrentPosition() {
		return enclosureCurrentPosition;
	}

	public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
		this.enclosureCurrentPosition = enclosureCurrentPosition;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(boolean isStar) {
		this.isStar = isStar;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setFlag(FlagEnum flag) {
		this.flag = flag;
	}
}
