package app.feed.sync.parser;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.ErrorLogger;

/**
 * Downloads a feed and reads its items, when the document's root is the format's. The item elements of RSS,
 * Atom and RDF share their names enough for one reader.
 */
public abstract class FeedParser {

	private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

	private final String rootName;
	private final String itemName;

	protected FeedParser(String rootName, String itemName) {
		this.rootName = rootName;
		this.itemName = itemName;
	}

	public ParseResult parse(Feed feed) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(feed.getLink()).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			if (feed.getLastModified() != null) {
				con.setRequestProperty("If-Modified-Since", feed.getLastModified());
			}
			if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return new ParseResult(ParseResult.Status.NoChange, feed);
			}
			XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(con.getInputStream(), null);
			if (p.nextTag() != XmlPullParser.START_TAG || !rootName.equals(p.getName())) {
				return new ParseResult(ParseResult.Status.Failed, feed);
			}
			List<FeedItem> items = new ArrayList<>();
			FeedItem item = null;
			for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (event == XmlPullParser.START_TAG && itemName.equals(p.getName())) {
					item = new FeedItem();
					items.add(item);
				} else if (event == XmlPullParser.END_TAG && itemName.equals(p.getName())) {
					item = null;
				} else if (event == XmlPullParser.START_TAG && item != null) {
					readTag(p, item);
				}
			}
			feed.setFeedItems(items);
			feed.setLastModified(con.getHeaderField("Last-Modified"));
			return new ParseResult(ParseResult.Status.Success, feed);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return new ParseResult(ParseResult.Status.Failed, feed);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private void readTag(XmlPullParser p, FeedItem item) throws Exception {
		// Media RSS elements (media:title, media:content, ...) would overwrite the item's own
		if ("http://search.yahoo.com/mrss/".equals(p.getNamespace())) {
			return;
		}
		String name = p.getName();
		switch (name) {
			case "title":
				item.setTitle(p.nextText().trim());
				break;
			case "link":
				String href = p.getAttributeValue(null, "href");
				String rel = p.getAttributeValue(null, "rel");
				if (href == null) {
					item.setLink(p.nextText().trim());
				} else if ("enclosure".equals(rel)) {
					item.setEnclosureLink(href);
					item.setEnclosureType(p.getAttributeValue(null, "type"));
				} else if (rel == null || rel.equals("alternate")) {
					item.setLink(href);
				}
				break;
			case "enclosure":
				item.setEnclosureLink(p.getAttributeValue(null, "url"));
				item.setEnclosureType(p.getAttributeValue(null, "type"));
				break;
			case "description":
			case "summary":
				if (item.getDescription() == null) {
					item.setDescription(p.nextText());
				}
				break;
			// full content wins over a summary
			case "encoded":
			case "content":
				item.setDescription(p.nextText());
				break;
			case "updated":
				if (item.getPubDate() == null) {
					item.setPubDate(parseDate(p.nextText()));
				}
				break;
			case "pubDate":
			case "published":
			case "date":
				item.setPubDate(parseDate(p.nextText()));
				break;
			case "guid":
			case "id":
				item.setGuid(p.nextText().trim());
				break;
			case "duration":
				// [[hh:]mm:]ss, kept in milliseconds
				int seconds = 0;
				for (String part : p.nextText().trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
				item.setEnclosureDuration(seconds * 1000);
				break;
			default:
				break;
		}
	}

	private static Date parseDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			} catch (Exception ex) {
				// try the next format
			}
		}
		return null;
	}
}
