/*
 * Tracks paging for a list that loads page by page: the current page, the next page derived from
 * it, whether more pages exist, and a loading flag callers toggle around requests.
 */
package com.bravilia.android.objects;

import com.google.gson.JsonObject;

public class Paginate {

    private boolean hasMore = true;
    private int currentPage = 0;
    /**
     * Kept equal to currentPage + 1 by setCurrentPage through updateNextPage. The defaults 0 and 1
     * already match.
     */
    private int nextPage = 1;
    private boolean isLoading = false;

    public Paginate(boolean hasMore, int currentPage) {
        this.hasMore = hasMore;
        setCurrentPage(currentPage);
    }

    public Paginate() {

    }

    public Paginate(JsonObject jsonObject) {
        readJson(jsonObject);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        updateNextPage();
    }

    /**
     * Missing keys keep their previous values. {"current_page": 3, "has_more": false} gives
     * currentPage 3, nextPage 4 and hasMore false, while isLoading is untouched.
     */
    public void readJson(JsonObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("current_page")) {
                setCurrentPage(jsonObject.get("current_page").getAsInt());
            }
            if (jsonObject.has("has_more")) {
                setHasMore(jsonObject.get("has_more").getAsBoolean());
            }
        }
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Only callers change this flag; readJson and the constructors leave it as is.
     */
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void updateNextPage() {
        this.nextPage = getCurrentPage() + 1;
    }

    @Override
    public String toString() {
        return "Paginate{" +
                "hasMore=" + hasMore +
                ", currentPage=" + currentPage +
                ", nextPage=" + nextPage +
                ", isLoading=" + isLoading +
                '}';
    }
}
