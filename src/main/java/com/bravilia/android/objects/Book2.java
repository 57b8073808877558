/*
 * Holds one book record read from a Gson JSON object, given either as raw text or as an already
 * parsed object; both constructors hand off to populate. populate copies the required keys
 * unconditionally and the date and count keys only when present, then builds the nested author
 * profile last. The bookmarked count is the one bindable property: its setter tells data-binding
 * observers to refresh. Genre display names are built from the semicolon-separated genre list on
 * first request and then cached.
 */
package com.bravilia.android.objects;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.support.GlobalApplication;

import unnamed.GenreResolver2;

public class Book2 extends BaseObservable {

    private String id, userId, views, title, text, slug, status, cover, genres, lang, sort, copyright, ageStatus, createdAt, updatedAt, datePublish;
    private UserProfile2 user;
    private String rawJson;
    private String coverUrl, genreNames;
    private String commentsCount;
    private String likesCount;
    private String bookmarkedCount;
    private String likedCount;
    private boolean hasCover = false;

    /**
     * Gson throws JsonSyntaxException for malformed text and IllegalStateException when the
     * top-level value is not an object, so nothing is built in either case.
     */
    public Book2(String bookJson) {
        JsonObject bookObject = new JsonParser().parse(bookJson).getAsJsonObject();

        populate(bookObject);
    }

    public Book2(JsonObject bookObject) {

        populate(bookObject);
    }

    /**
     * A null object leaves every field at its default. For each required key, a missing key makes
     * get return null and a JSON null makes getAsString throw, so either case aborts the fill
     * partway.
     */
    private void populate(JsonObject bookObject) {
        if (bookObject != null) {
            setId(bookObject.get("id").getAsString());
            setUserId(bookObject.get("user_id").getAsString());
            setTitle(bookObject.get("title").getAsString());
            setText(bookObject.get("text").getAsString());
            setSlug(bookObject.get("slug").getAsString());
            setStatus(bookObject.get("status").getAsString());
            setCover(bookObject.get("cover").getAsString());
            setGenres(bookObject.get("genres").getAsString());
            setLang(bookObject.get("lang").getAsString());
            setCoverUrl(bookObject.get("cover_url").getAsString());
            setViews(bookObject.get("views").getAsString());
            setAgeStatus(bookObject.get("age_status").getAsString());
            setCreatedAt(bookObject.get("created_at").getAsString());
            setUpdatedAt(bookObject.get("updated_at").getAsString());
            setHasCover(bookObject.get("has_cover").getAsString().equals("1"));
            // Keeps the whole source object as text, so the full record is still available
            // alongside the picked-out fields.
            setRawJson(bookObject.toString());

            // Both checks are needed: getAsString on a JSON null throws, so an absent or null
            // publish date simply leaves datePublish null.
            if (bookObject.has("date_publish") && !bookObject.get("date_publish").isJsonNull()) {
                setDatePublish(bookObject.get("date_publish").getAsString());
            }

            // The count keys are tested only for presence, not for JSON null; an absent key leaves
            // its field null.
            if (bookObject.has("comments_count")) {
                setCommentsCount(bookObject.get("comments_count").getAsString());
            }

            if (bookObject.has("likes_count")) {
                setLikesCount(bookObject.get("likes_count").getAsString());
            }

            if (bookObject.has("is_bookmarked_count")) {
                setBookmarkedCount(bookObject.get("is_bookmarked_count").getAsString());
            }

            if (bookObject.has("is_liked_count")) {
                setLikedCount(bookObject.get("is_liked_count").getAsString());
            }

            // The profile is built from the nested "user" object. Gson returns null here when the
            // key is missing, and toString depends on user being set.
            setUser(new UserProfile2(bookObject.getAsJsonObject("user")));
        }
    }

    public void setAgeStatus(String ageStatus) {
        this.ageStatus = ageStatus;
    }

    public void setCommentsCount(String commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * This is the only setter that notifies, so only layouts bound to getBookmarkedCount refresh
     * when it changes.
     */
    public void setBookmarkedCount(String bookmarkedCount) {
        this.bookmarkedCount = bookmarkedCount;
        // generated binding id of bookmarkedCount
        notifyPropertyChanged(11);
    }

    public void setLikedCount(String likedCount) {
        this.likedCount = likedCount;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setViews(String views) {
        this.views = views;
    }

    // Public methods

    public String getAgeStatus() {
        return ageStatus;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDatePublish() {
        return datePublish;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * The names are computed once and cached in genreNames, so a later setGenres does not change
     * the result. genres must be non-null.
     */
    public String getGenreNames() {
        if (genreNames == null) {
            // Splitting ";3;7" gives ["", "3", "7"]. Index 0, the text before the first semicolon,
            // is skipped.
            String[] genres = getGenres().split(";");
            StringBuilder builder = new StringBuilder();
            // With ";3;7" the loop runs for "3" and "7" and joins them as "name3, name7". With no
            // semicolon at all the loop does not run and the result is an empty string.
            for (int i = 1; i < genres.length; i++) {
                if (i != 1) {
                    builder.append(", ");
                }

                // Each genre code is resolved to a string resource id and looked up through the
                // application context, so the text follows the app's current locale.
                builder.append(GlobalApplication.getAppContext().getString(GenreResolver2.resolve(genres[i])));
            }

            genreNames = builder.toString();
        }

        return genreNames;
    }

    public String getId() {
        return id;
    }

    @Bindable
    public String getBookmarkedCount() {
        return bookmarkedCount;
    }

    public String getLikedCount() {
        return likedCount;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getLang() {
        return lang;
    }

    public String getLikesCount() {
        return likesCount;
    }

    public String getSlug() {
        return slug;
    }

    public String getSort() {
        return sort;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public String getViews() {
        return views;
    }

    public boolean isHasCover() {
        return hasCover;
    }

    @Override
    public String toString() {
        // user.toString() requires a user profile; an instance populated from a null object has
        // none.
        return "id=" + id +
                ", userId=" + userId +
                ", views=" + views +
                ", title=" + title +
                ", text=" + text +
                ", slug=" + slug +
                ", status=" + status +
                ", cover=" + cover +
                ", genres=" + genres +
                ", lang=" + lang +
                ", sort=" + sort +
                ", copyright=" + copyright +
                ", ageStatus=" + ageStatus +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", datePublish=" + datePublish +
                ", user2=" + user.toString();
    }
}
