/*
 * Serializable summary of a book or poem for list screens. It is either copied from a Book2 or
 * created empty and filled through setters. Several fields double as slots for other meanings
 * through alias accessors near the end, so two differently named methods can read or write the
 * same field. getTags turns the raw JSON text into normalized Tag objects on each call.
 */
package com.bravilia.android.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BookSummary2 implements Serializable {

    /**
     * Fields with an initializer read as "" when unset; the others (id, title, text, counts and
     * similar) read as null.
     */
    private String id, userId, title, text, coverUrl = "", genreNames, userAvatar, userLastName, userFirstName, likes, commentsCount, views, bookmarked = "", lang = "", sortOrder, copyright = "", ageStatus = "", createdAt = "", updatedAt;
    private String rawJson = "";
    private String liked;
    private String featured = "", slug = "", status = "", datePublish = "";
    private String coverThumb = "", cover = "";
    private boolean hasCover = false;
    private String subtitle = "";
    private String description = "";
    private String publisher = "";
    private String editorsChoiceDate = "";

    /**
     * Copies only what the list rows need. lang, slug, status, cover, datePublish and rawJson keep
     * their "" defaults. book2.getUser() must be non-null, and getGenreNames runs here, so book2's
     * genres must be non-null.
     */
    public BookSummary2(Book2 book2) {
        this.id = book2.getId();
        this.userId = book2.getUserId();
        this.title = book2.getTitle();
        this.text = book2.getText();
        this.coverUrl = book2.getCoverUrl();
        // The avatar URL goes into userAvatar, which getAvatar also reads.
        this.userAvatar = book2.getUser().getAvatarUrl();
        this.genreNames = book2.getGenreNames();
        // The full name is stored in userLastName and the username in userFirstName, matching the
        // slot layout used by setAuthorName and setUsername.
        this.userLastName = book2.getUser().getFullName();
        this.userFirstName = book2.getUser().getUsername();
        this.likes = book2.getLikesCount();
        this.commentsCount = book2.getCommentsCount();
        this.views = book2.getViews();
        this.bookmarked = book2.getBookmarkedCount();
        this.liked = book2.getLikedCount();
        this.ageStatus = book2.getAgeStatus();

    }

    /**
     * Leaves every field at its default so callers can fill the summary through setters.
     */
    public BookSummary2() {
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getStatus() {
        return status;
    }

    public String getViews() {
        return views;
    }

    public boolean isHasCover() {
        return hasCover;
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

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    public void setCoverThumb(String coverThumb) {
        this.coverThumb = coverThumb;
    }

    public void setGenreNames(String genreNames) {
        this.genreNames = genreNames;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBookmarked(String bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAgeStatus() {
        return ageStatus;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getLiked() {
        return liked;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getDatePublish() {
        return datePublish;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCoverThumb() {
        return coverThumb;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getGenreNames() {
        return genreNames;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getBookmarked() {
        return bookmarked;
    }

    public String getLang() {
        return lang;
    }

    public String getLikes() {
        return likes;
    }

    /**
     * Builds a new list on each call from rawJson, which must hold a JSON array. The default
     * rawJson "" is not a valid array, so an unfilled summary yields an empty list.
     */
    public List<Tag> getTags() {
        List<Tag> tags = new ArrayList<>();
        try {
            // Construction is the only step that throws JSONException here, so a bad rawJson
            // yields an empty list rather than a partial one.
            JSONArray array = new JSONArray(getRawJson());

            for (int i = 0; i < array.length(); i++) {
                // A string element passes through as its own text, so ["fantasy"] becomes a Tag
                // labelled "#fantasy". Object or number elements are passed as their JSON text.
                tags.add(new Tag(array.get(i).toString()));
            }

        } catch (JSONException e) {
            // The error is only printed; callers see an empty list and no exception.
            e.printStackTrace();
        }

        return tags;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFeatured() {
        return featured;
    }

    public String getSlug() {
        return slug;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    // The names the poem list screens use for the slots the poem adapters and viewers read:
    // avatar in userAvatar, author name in userLastName, username in userFirstName, raw genres in
    // coverThumb, genre names in genreNames, editors' choice in hasCover, list row type in status.

    public String getAvatar() {
        return userAvatar;
    }

    /**
     * Genres share the coverThumb field, so setGenres and getCoverThumb read and write the same
     * value.
     */
    public String getGenres() {
        return coverThumb;
    }

    public String getGenresText() {
        return genreNames;
    }

    public String getLabel() {
        return title;
    }

    /**
     * The alias setters here write the same fields as the plain setters. For example, setComments
     * and setCommentsCount both write commentsCount, and whichever runs last wins.
     */
    public void setAvatar(String avatar) {
        this.userAvatar = avatar;
    }

    public void setAuthorName(String authorName) {
        this.userLastName = authorName;
    }

    public void setUsername(String username) {
        this.userFirstName = username;
    }

    public void setComments(String comments) {
        this.commentsCount = comments;
    }

    public void setDoUserLikeIt(String liked) {
        this.liked = liked;
    }

    public void setIsAddAsBookmark(String bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setGenres(String genres) {
        this.coverThumb = genres;
    }

    public void setGenresText(String genresText) {
        this.genreNames = genresText;
    }

    /**
     * Editors' choice is stored in hasCover, so isHasCover returns it.
     */
    public void setEditorsChoice(boolean editorsChoice) {
        this.hasCover = editorsChoice;
    }

    public void setEditorsChoiceDate(String editorsChoiceDate) {
        this.editorsChoiceDate = editorsChoiceDate;
    }

    /**
     * setListType and setItemType both write status, which getStatus returns; the later call
     * overwrites the earlier one.
     */
    public void setListType(String listType) {
        this.status = listType;
    }

    public void setItemType(String itemType) {
        this.status = itemType;
    }
}
