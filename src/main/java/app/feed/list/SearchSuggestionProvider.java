package app.feed.list;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches offered as suggestions; the list saves each query it runs here.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public SearchSuggestionProvider() {
		setupSuggestions("com.latest.malayalam.news.suggestion.provider", DATABASE_MODE_QUERIES);
	}
}
