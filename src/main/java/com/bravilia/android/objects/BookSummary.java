/*
 * Models one book entry parsed from server JSON. parseJson requires id and user_id, copies a set
 * of optional keys only when present, keeps the object text in json and builds the author from the
 * user object. Fields it never reads, such as type, slug, tags, cover or status, stay null until
 * their setters run. Only bookmarkedCount takes part in data binding, and getGenreNames maps the
 * raw genre codes to localized names once.
 */
package com.bravilia.android.objects;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.support.GlobalApplication;

import unnamed.BookGenreResolver;

public class BookSummary extends BaseObservable {

    private String id;
    private String title;
    private String description;
    private String type;
    private String userId;
    private UserProfile2 user;
    private String genres;
    /**
     * Filled on the first getGenreNames call and not refreshed when genres changes later.
     */
    private String genreNames;
    private String genre;
    private String coverThumb;
    private String cover;
    private String coverThumbUrl;
    private String datePublish;
    private String createdAt;
    private String updatedAt;
    private String deletedAt;
    private String views;
    private String ageStatus;
    private String slug;
    private String lang;
    private String duration;
    /**
     * The three counts start as empty strings, so a missing JSON key shows as "" instead of null.
     */
    private String commentsCount = "";
    private String likesCount = "";
    private String bookmarkedCount = "";
    private String sortOrder;
    private String link;
    private String linkDescription;
    private String tags;
    private String copyright;
    private String statusBook;
    private String status;
    private String groupId;
    /**
     * Text of the JSON object this entry was parsed from.
     */
    private String json;

    /**
     * A null object leaves every field at its default, including the empty count strings.
     */
    public BookSummary(JsonObject bookObj){
        parseJson(bookObj);
    }

    /**
     * The text must parse to a JSON object holding at least id and user_id.
     */
    public BookSummary(String bookJson){
        JsonParser jsonParser = new JsonParser();
        JsonObject bookObj = jsonParser.parse(bookJson).getAsJsonObject();
        parseJson(bookObj);
    }

    private void parseJson(JsonObject bookObj){
        if(bookObj != null){
            // id and user_id are required: a missing key makes get return null and getAsString
            // throw.
            setId(bookObj.get("id").getAsString());
            setUserId(bookObj.get("user_id").getAsString());
            // Optional keys are checked only for presence; a key present with a JSON null value
            // still makes getAsString throw.
            if(bookObj.has("description")) setDescription(bookObj.get("description").getAsString());
            if(bookObj.has("title")) setTitle(bookObj.get("title").getAsString());
            if(bookObj.has("genres")) setGenres(bookObj.get("genres").getAsString());
            if(bookObj.has("cover_thumb_url")) setCoverThumbUrl(bookObj.get("cover_thumb_url").getAsString());
            if(bookObj.has("views")) setViews(bookObj.get("views").getAsString());
            if(bookObj.has("age_status")) setAgeStatus(bookObj.get("age_status").getAsString());
            if(bookObj.has("comments_count")) setCommentsCount(bookObj.get("comments_count").getAsString());
            if(bookObj.has("likes_count")) setLikesCount(bookObj.get("likes_count").getAsString());
            // setBookmarkedCount raises a data-binding change even here during parsing, before any
            // observer can be attached.
            if(bookObj.has("is_bookmarked_count")) setBookmarkedCount(bookObj.get("is_bookmarked_count").getAsString());
            setJson(bookObj.toString());
            // getAsJsonObject gives null when user is absent, and UserProfile2 receives that null.
            UserProfile2 profile2 = new UserProfile2(bookObj.getAsJsonObject("user"));
            setUser(profile2);
        }
    }

    public String getStatusBook() {
        return statusBook;
    }

    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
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

    public void setAgeStatus(String ageStatus) {
        this.ageStatus = ageStatus;
    }

    public void setCommentsCount(String commentsCount) {
        // Unlike the bookmarked count, the comments and likes setters raise no binding change.
        this.commentsCount = commentsCount;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverThumb(String coverThumb) {
        this.coverThumb = coverThumb;
    }

    /**
     * Filled from cover_thumb_url during parsing; cover and coverThumb are set only by callers.
     */
    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public void setGenreNames(String genreNames) {
        this.genreNames = genreNames;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBookmarkedCount(String bookmarkedCount) {
        this.bookmarkedCount = bookmarkedCount;
        // The only setter in this class that notifies binding observers.
        notifyPropertyChanged(14);
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getAgeStatus() {
        return ageStatus;
    }

    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusBook(String statusBook) {
        this.statusBook = statusBook;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getCommentsCount() {
        return commentsCount;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverThumb() {
        return coverThumb;
    }

    public String getCoverThumbUrl() {
        return coverThumbUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDatePublish() {
        return datePublish;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Raw ';'-separated genre codes as sent under genres; getGenreNames reads this value.
     */
    public String getGenres() {
        return genres;
    }

    // Genre codes are separated by ';' and the first entry is skipped
    public String getGenreNames() {
        // The result is cached after the first call. An unset genres field yields an empty,
        // uncached result. The first ';'-separated entry is never shown, so "x;a" yields only the
        // name for a.
        if(genreNames == null) {
            String genresRaw = getGenres();
            if (genresRaw == null) return "";
            String[] genreCodes = genresRaw.split(";");

            StringBuilder stringBuilder = new StringBuilder();
            // An empty genres string splits into one empty entry, which the skip leaves out, so
            // the result is "".
            for (int pos = 1; pos < genreCodes.length; pos++) {
                if (pos != 1) stringBuilder.append(", ");
                // BookGenreResolver's getNameRes gives a string resource id that the application
                // context turns into text.
                stringBuilder.append(GlobalApplication.getAppContext().getString(BookGenreResolver.getNameRes(genreCodes[pos])));
            }
            genreNames = stringBuilder.toString();
        }
        return genreNames;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getLink() {
        return link;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getLikesCount() {
        return likesCount;
    }

    public String getSlug() {
        return slug;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getStatus() {
        return status;
    }

    @Bindable
    public String getBookmarkedCount() {
        // The only @Bindable getter in this class.
        return bookmarkedCount;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString()
    {
        // Lists the fields under snake_case labels; the three counts, genreNames and json are left
        // out, and user is printed through its own toString.
        return "ClassPojo [cover_thumb_url = "+coverThumbUrl+", copyright = "+copyright+", age_status = "+ageStatus+", link = "+link+", description = "+description+", created_at = "+createdAt+", title = "+title+", type = "+type+", link_description = "+linkDescription+", status_book = "+statusBook+", duration = "+duration+", cover = "+cover+", updated_at = "+updatedAt+", genres = "+genres+", genre = "+genre+", id = "+id+", lang = "+lang+", views = "+views+", slug = "+slug+", user2 = "+user+", date_publish = "+datePublish+", sort = "+sortOrder+", deleted_at = "+deletedAt+", cover_thumb = "+coverThumb+", tags = "+tags+", user_id = "+userId+", group_id = "+groupId+", status = "+status+"]";
    }
}
