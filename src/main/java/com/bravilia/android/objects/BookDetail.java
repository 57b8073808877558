/*
 * Models one blog post parsed from server JSON, with bindable counts, excerpt, truncation flag and
 * age status for Android data binding. parseJson reads the required keys, normalizes the text,
 * derives the excerpt from that text, wraps an optional attach object as the single attachment and
 * builds the author from the user object. getGenreNames turns the raw genre codes into localized
 * names once and caches them. A second group of setters stores list-screen values in fields named
 * for other things, so several setters share one field and the last call wins.
 */
package com.bravilia.android.objects;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.support.GlobalApplication;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.GenreResolver;

public class BookDetail extends BaseObservable implements Serializable{

    private String id;
    private String userId;
    private String title;
    private String subtitle;
    private UserProfile2 user;
    private String text;
    private String excerpt;
    /**
     * tagline, genresRaw, lang, deletedAt, ageStatus and sortOrder start as empty strings, so they
     * read as "" rather than null until set.
     */
    private String tagline = "";
    private String cover;
    private String coverUrl;
    private String genre;
    private String genresRaw = "";
    private String lang = "";
    /**
     * Cache for getGenreNames; once filled it is not rebuilt when genresRaw changes, unless
     * setGenreNames(null) clears it.
     */
    private String genreNames;
    private String datePublish;
    private String updatedAt;
    private String deletedAt = "";
    private String url;
    private String link;
    private String shareUrl;
    private String views;
    private String ageStatus = "";
    private String sortOrder = "";
    private String commentsCount;
    private String likesCount;
    private String bookmarkedCount;
    private String likedCount;
    /**
     * Null unless the JSON carried a non-null attach object; then it holds exactly one
     * ImageAttachment.
     */
    private ArrayList<Attachment> attachments;
    private boolean isBookmarked = false;
    private boolean isTruncated = false;
    /**
     * Starts true, while the other flags start false.
     */
    private boolean isVisible = true;
    private boolean isPinned = false;
    private boolean isCommentsOpen = false;
    private String json;

    /**
     * Leaves every field at its default; getGenreNames then returns "" because the empty genresRaw
     * splits into one code, which is skipped.
     */
    public BookDetail(){

    }

    public BookDetail(JsonObject blogObj){
        parseJson(blogObj);
    }

    /**
     * The text must be a JSON object with all the keys parseJson requires.
     */
    public BookDetail(String blogJson){
        JsonParser jsonParser = new JsonParser();
        JsonObject blogObj = jsonParser.parse(blogJson).getAsJsonObject();
        parseJson(blogObj);
    }

    private void parseJson(JsonObject blogObj){

        if(blogObj != null){
            // These keys are required: a missing key makes get return null and getAsString throw,
            // and a JSON null there throws as well.
            setId(blogObj.get("id").getAsString());
            setUserId(blogObj.get("user_id").getAsString());
            setTitle(blogObj.get("title").getAsString());
            setText(blogObj.get("text").getAsString());
            setGenresRaw(blogObj.get("genres").getAsString());
            setViews(blogObj.get("views").getAsString());
            setAgeStatus(blogObj.get("age_status").getAsString());
            setUpdatedAt(blogObj.get("updated_at").getAsString());
            setDatePublish(blogObj.get("date_publish").getAsString());
            setLang(blogObj.get("lang").getAsString());
            // Runs after setText so the excerpt is cut from the text with its newline runs already
            // collapsed.
            setTruncatedText(getText());
            setJson(blogObj.toString());

            // The counts are optional; when absent they stay null.
            if (blogObj.has("comments_count"))
                setCommentsCount(blogObj.get("comments_count").getAsString());

            if (blogObj.has("likes_count"))
                setLikesCount(blogObj.get("likes_count").getAsString());

            if (blogObj.has("is_bookmarked_count"))
                setBookmarkedCount(blogObj.get("is_bookmarked_count").getAsString());

            if (blogObj.has("is_liked_count"))
                setLikedCount(blogObj.get("is_liked_count").getAsString());

            if (blogObj.has("attach") && !blogObj.get("attach").isJsonNull()){
                ArrayList<Attachment> attList = new ArrayList<Attachment>();
                // Only one attachment object is read, and it goes through ImageAttachment's own
                // required keys.
                ImageAttachment imageAttachment = new ImageAttachment(blogObj.getAsJsonObject("attach"));
                attList.add(imageAttachment);
                setAttachments(attList);
            }

            // getAsJsonObject returns null when user is missing, and that null is what
            // UserProfile2 receives.
            UserProfile2 profile2 = new UserProfile2(blogObj.getAsJsonObject("user"));
            setUser(profile2);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public String getGenre() {
        return genre;
    }

    public String getViews() {
        return views;
    }

    // Texts longer than 360 characters are cut to an excerpt with a trailing ellipsis
    public void setTruncatedText(String text){
        // text must not be null. A 400-character text gives a 363-character excerpt, 360
        // characters plus the three dots, while a 360-character text is kept whole.
        if(text.length() > 360){
            setExcerpt(text.substring(0, 360) + "...");
            setTruncated(false);
        }else{
            setExcerpt(text);
            setTruncated(true);
        }
    }

    public boolean isPinned() {
        return isPinned;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isCommentsOpen() {
        return isCommentsOpen;
    }

    @Bindable
    public boolean isTruncated() {
        return isTruncated;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setAgeStatus(String ageStatus) {
        this.ageStatus = ageStatus;
        notifyPropertyChanged(1);
    }

    /**
     * The caller's list object itself is stored, not a copy, so later changes through either
     * reference are seen by both.
     */
    @SuppressWarnings("unchecked")
    public void setAttachments(ArrayList<? extends Attachment> attachments) {
        this.attachments = (ArrayList<Attachment>) attachments;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    // The list screens pass the comments count here; BlogsAdapter reads it from commentsCount and
    // reads the liked flag from link.
    public void setLink(String link) {
        this.commentsCount = link;
    }

    public void setCommentsCount(String commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setCommentsOpen(boolean commentsOpen) {
        isCommentsOpen = commentsOpen;
    }

    public void setGenresRaw(String genresRaw) {
        this.genresRaw = genresRaw;
    }

    public void setGenreNames(String genreNames) {
        this.genreNames = genreNames;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setBookmarkedCount(String bookmarkedCount) {
        this.bookmarkedCount = bookmarkedCount;
        // Like the other count setters, it raises a data-binding change after storing, unlike most
        // setters in this class.
        notifyPropertyChanged(11);
    }

    public void setLikedCount(String likedCount) {
        this.likedCount = likedCount;
        notifyPropertyChanged(13);
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    @Bindable
    public String getAgeStatus() {
        return ageStatus;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
        notifyPropertyChanged(16);
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public void setTruncated(boolean truncated) {
        isTruncated = truncated;
        notifyPropertyChanged(17);
    }

    public String getDatePublish() {
        return datePublish;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public String getGenresRaw() {
        return genresRaw;
    }

    public void setCover(String cover) {
        // The literal text "null" from the server is stored as a real null; a null argument throws
        // on equals.
        if(cover.equals("null")) this.cover = null;
        else this.cover = cover;
    }

    // Genre codes are separated by ';' and the first entry is skipped
    public String getGenreNames() {
        // Example: "x;a;b" gives the names for a and b joined by ", ". A null genresRaw, possible
        // through setGenresRaw or setGenres, would throw on split.
        if(genreNames == null) {
            String genresRaw = getGenresRaw();
            String[] genreCodes = genresRaw.split(";");

            StringBuilder stringBuilder = new StringBuilder();
            for (int pos = 1; pos < genreCodes.length; pos++) {
                if (pos != 1) stringBuilder.append(", ");
                // getNameRes yields a string resource id, which the application context resolves
                // in the current locale.
                stringBuilder.append(GlobalApplication.getAppContext().getString(GenreResolver.getInstance().getNameRes(genreCodes[pos])));
            }
            genreNames = stringBuilder.toString();
        }
        return genreNames;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getId() {
        return id;
    }

    public void setText(String text) {
        // Collapses any run of three or more newlines to two, so "a\n\n\n\nb" becomes "a\n\nb". A
        // null text throws.
        this.text = text.replaceAll("\n\n\n+", "\n\n");
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
        // Raises two data-binding changes after storing the excerpt.
        notifyPropertyChanged(25);
        notifyPropertyChanged(1);
    }

    @Bindable
    public String getBookmarkedCount() {
        return bookmarkedCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Bindable
    public String getLikedCount() {
        return likedCount;
    }

    public String getJson() {
        return json;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getLang() {
        return lang;
    }

    public void setUser(UserProfile2 user2) {
        this.user = user2;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Bindable
    public String getLikesCount() {
        return likesCount;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getCover() {
        return cover;
    }

    public String getTagline() {
        return tagline;
    }

    public String getText() {
        return text;
    }

    @Bindable
    public String getExcerpt() {
        return excerpt;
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

    // The names the blog list screens use for the slots BlogsAdapter reads: avatar in url,
    // username in genre, author name in subtitle, likes in coverUrl, liked flag in link, pin in
    // cover, last login in deletedAt and the online flag in isBookmarked.
    public String getAvatar() {
        return url;
    }

    public void setAvatar(String avatar) {
        this.url = avatar;
    }

    public void setUsername(String username) {
        this.genre = username;
    }

    public void setFullName(String fullName) {
        // setFullName and setAuthorNameValue both write subtitle, so whichever runs last is what
        // getSubtitle returns.
        this.subtitle = fullName;
    }

    public void setAuthorNameValue(String authorName) {
        this.subtitle = authorName;
    }

    public String getGenres() {
        return genresRaw;
    }

    /**
     * getGenres and setGenres share genresRaw with getGenresRaw and setGenresRaw; setting it does
     * not clear the cached genre names.
     */
    public void setGenres(String genres) {
        this.genresRaw = genres;
    }

    public String getLastLogin() {
        return deletedAt;
    }

    public void setLastLogin(String lastLogin) {
        this.deletedAt = lastLogin;
    }

    public void setOnline(boolean online) {
        isBookmarked = online;
    }

    /**
     * Returns cover, which setCover may have turned from "null" text into null.
     */
    public String getTheme() {
        return cover;
    }

    public void setLikes(String likes) {
        this.coverUrl = likes;
    }

    public void setComments(String comments) {
        // setComments, setLink and setCommentsCount all write commentsCount.
        this.commentsCount = comments;
    }

    public void setLiked(String liked) {
        // setLiked, setLikedByUser, setUserLiked and setDoUserLikeIt all write link, which getLink
        // returns.
        this.link = liked;
    }

    public void setLikedByUser(String liked) {
        this.link = liked;
    }

    public void setUserLiked(String liked) {
        this.link = liked;
    }

    public void setDoUserLikeIt(String liked) {
        this.link = liked;
    }

    public void setShortText(String shortText) {
        // Goes through setExcerpt, so the binding changes still fire; text and the truncation flag
        // are left as they were.
        setExcerpt(shortText);
    }

    public void setTextComplete(boolean textComplete) {
        // Sets the truncation flag directly and notifies, without touching excerpt.
        setTruncated(textComplete);
    }
}
