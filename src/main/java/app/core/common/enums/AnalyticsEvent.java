/*
 * Names analytics events; article views are the one event named.
 */
package app.core.common.enums;

public enum AnalyticsEvent {
	FeedArticleView
}
