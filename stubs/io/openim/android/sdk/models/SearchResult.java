// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

public class SearchResult {
    private int totalCount;
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int v) { totalCount = v; }
    private List<SearchResultItem> searchResultItems;
    public List<SearchResultItem> getSearchResultItems() { return searchResultItems; }
    public void setSearchResultItems(List<SearchResultItem> v) { searchResultItems = v; }
}
