/*
 * Holds one book's data and passes it between screens as a Parcelable. Many accessors use a field
 * whose name differs from theirs, so a value set under one name is read back under another; for
 * example, setLikes and getCoverUrl both use coverUrl. Check which field a method touches before
 * reusing it. writeToParcel and the Parcel constructor carry every field except hashtags, which
 * getHashtags rebuilds from tags. Each public constructor sets publishDate, lastUpdated,
 * translator, editor and tags to empty text, so those getters return null only if a setter stores
 * null.
 */
package com.bravilia.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Book implements Parcelable {

    private int bookId;
    /**
     * Read by getUserId and also by getPageCount.
     */
    private int userId;
    private String title;
    private String author;// book owner
    private String authorName;// book owner
    private String authorAvatar;// book owner
    private String cover; // thumbnail
    private String description;
    private String genre;
    /**
     * genreNames is also written by setStatus and read by getStatus.
     */
    private String genreNames;
    /**
     * genres is also the field that setOwnerId writes and getOwnerId reads.
     */
    private String genres;
    private String summary;
    /**
     * Also holds the likes count, since setLikes and the BookSummary constructor write it.
     */
    private String coverUrl;
    /**
     * liked and doUserFollow start as "0" and no constructor changes them, so they read "0" until
     * their setters run.
     */
    private String liked = "0";
    private String doUserFollow = "0";
    /**
     * comments is also written by setShareUrl, and views by setWebUrl.
     */
    private String comments;
    private String views;
    /**
     * downloadUrl doubles as the notify flag through getNotifyFlag and setNotifyFlag.
     */
    private String downloadUrl;
    private String updatedAt;
    /**
     * publishStatus is shared with getAudioUrl and setAudioUrl, and workStatus below with
     * getThumbnail.
     */
    private String publishStatus;
    private String workStatus;
    /**
     * ageStatus is shared with setSampleUrl and getSampleUrl.
     */
    private String ageStatus;
    /**
     * The default is "0"; "1" means the book is bookmarked. The BookSummary constructor stores the
     * bookmarked count here.
     */
    private String bookmarked = "0";
    /**
     * Null until setChapters runs or a parcel supplies it; no constructor creates it.
     */
    private ArrayList<Chapter> chapters;
    /**
     * Built lazily by getHashtags and never parcelled.
     */
    private List<Hashtag> hashtags;
    /**
     * timeRead is also written by setIsbn.
     */
    private String timeRead;
    private String slug;
    /**
     * setViewType, setListType and setSubtitle all write viewType, so whichever ran last decides
     * its value.
     */
    private String viewType = "";
    private String publishDate;
    /**
     * lastUpdated is also returned by getPromoStatus.
     */
    private String lastUpdated;
    private String translator;
    private String editor;
    private String tags;
    private boolean locked = false;
    private boolean editorsChoice = false;
    private boolean bestBook2018 = false;
    private boolean bestBook2019 = false;
    /**
     * Numeric fields stay 0 and most strings null; only the five fields set here and the defaults
     * declared above hold values.
     */
    public Book(){

        this.publishDate = "";
        this.lastUpdated = "";
        this.translator = "";
        this.editor = "";
        this.tags = "";
    }
    /**
     * Returns workStatus, the same value getWorkStatus returns.
     */
    public String getThumbnail(){
        return workStatus;
    }

    /**
     * Returns publishStatus, the same value getPublishStatus returns.
     */
    public String getAudioUrl(){
        return publishStatus;
    }

    public String getTags(){
        return tags;
    }

    public String getTimeRead(){
        return timeRead;
    }


    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns userId, the same value as getUserId.
     */
    public int getPageCount() {
        return userId;
    }

    public String getViewType() {
        return viewType;
    }

    public boolean isBestBook2018() {
        return bestBook2018;
    }

    public boolean isBestBook2019() {
        return bestBook2019;
    }

    public boolean isEditorsChoice() {
        return editorsChoice;
    }

    public boolean isLocked(){
        return locked;
    }


    public void setSampleUrl(String sampleUrl) {
        this.ageStatus = sampleUrl;
    }


    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setBestBook2018(boolean bestBook2018) {
        this.bestBook2018 = bestBook2018;
    }

    public void setBestBook2019(boolean bestBook2019) {
        this.bestBook2019 = bestBook2019;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setChapters(ArrayList<Chapter> chapter){
        this.chapters = chapter;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDoUserFollow(String doUserFollow) {
        this.doUserFollow = doUserFollow;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public void setEditorsChoice(boolean editorsChoice) {
        this.editorsChoice = editorsChoice;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSampleUrl(){
        return this.ageStatus;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }


    public String getAuthorAvatar(){
        return this.authorAvatar;
    }

    /**
     * Writes genreNames, so getStatus and getGenreNames return the same value.
     */
    public void setStatus(String status) {
        this.genreNames = status;
    }


    public String getAuthor() {
        return author;
    }

    /**
     * Writes genres, which getGenres also returns.
     */
    public void setOwnerId(String ownerId) {
        this.genres = ownerId;
    }

    public String getAuthorName() {
        return authorName;
    }



    public void setBookId(int bookId) {
        this.bookId = bookId;
    }




    public String getCover() {
        return cover;
    }

    /**
     * Stores into bookmarked, replacing what getBookmarked returns.
     */
    public void setChaptersJson(String jsons){
        this.bookmarked = jsons;
    }


    public String getTitle() {
        return title;
    }

    /**
     * Stores into comments, read back by getComments.
     */
    public void setShareUrl(String shareUrl) {
        this.comments = shareUrl;
    }


    public ArrayList<Chapter> getChapters(){
        return this.chapters;
    }



    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }


    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Stores into views, read back by getViews.
     */
    public void setWebUrl(String webUrl) {
        this.views = webUrl;
    }

    public String getSummary() {
        return summary;
    }



    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getDoUserFollow() {
        return doUserFollow;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }

    public String getLiked() {
        return liked;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }


    public String getDescription() {
        return description;
    }


    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }


    public String getGenre() {
        return genre;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    public String getStatus() {
        return genreNames;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getOwnerId() {
        return genres;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }


    public int getBookId() {
        return bookId;
    }

    public void setAudioUrl(String audioUrl) {
        this.publishStatus = audioUrl;
    }


    public String getBookmarked(){
        return this.bookmarked;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }


    /**
     * Parses tags only on the first call and caches the list, so a later setTags does not change
     * what this returns. For tags ["a","b"] it yields two Hashtag objects built from "a" and "b";
     * elements that are not strings are passed as their toString text.
     */
    public List<Hashtag> getHashtags() {
        if (hashtags == null) {
            hashtags = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(this.getTags());
                for (int i = 0; i < jsonArray.length(); i++) {
                    hashtags.add(new Hashtag(jsonArray.get(i).toString()));
                }
            } catch (JSONException e) {
                // Text that is not a JSON array is logged, and the empty list is cached all the
                // same.
                e.printStackTrace();
            }
        }
        return hashtags;
    }

    public void setIsbn(String isbn) {
        // Stores into timeRead, read back by getTimeRead.
        this.timeRead = isbn;
    }

    public String getComments() {
        return comments;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getViews() {
        return views;
    }

    public void setSubtitle(String subtitle) {
        // Stores into viewType, as setViewType and setListType do.
        this.viewType = subtitle;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getTranslator() {
        return translator;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Book(Parcel) field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeInt(this.userId);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.authorName);
        dest.writeString(this.authorAvatar);
        dest.writeString(this.cover);
        dest.writeString(this.description);
        dest.writeString(this.genre);
        dest.writeString(this.genreNames);
        dest.writeString(this.genres);
        dest.writeString(this.summary);
        dest.writeString(this.coverUrl);
        dest.writeString(this.liked);
        dest.writeString(this.doUserFollow);
        dest.writeString(this.comments);
        dest.writeString(this.views);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.updatedAt);
        dest.writeString(this.publishStatus);
        dest.writeString(this.workStatus);
        dest.writeString(this.ageStatus);
        dest.writeString(this.bookmarked);
        dest.writeString(this.timeRead);
        dest.writeString(this.slug);
        dest.writeString(this.viewType);
        dest.writeString(this.publishDate);
        dest.writeString(this.lastUpdated);
        dest.writeString(this.translator);
        dest.writeString(this.editor);
        dest.writeString(this.tags);
        // Booleans go out as one byte each, 1 for true; the Parcel constructor treats any nonzero
        // byte as true.
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.editorsChoice ? (byte) 1 : (byte) 0);
        dest.writeByte(this.bestBook2018 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.bestBook2019 ? (byte) 1 : (byte) 0);
        // Each Chapter is written through its own writeToParcel, which does not include page
        // images.
        dest.writeList(this.chapters);
    }

    /**
     * Parameters arrive as authorName then authorAvatar, and each goes to its same-named field;
     * every field not listed keeps its default.
     */
    public Book(int bookId, int userId, String title, String author, String authorName, String authorAvatar, String cover) {
        this.bookId = bookId;
        this.userId = userId;
        this.title = title;
        this.author = author;
        this.authorAvatar = authorAvatar;
        this.authorName = authorName;
        this.cover = cover;
        this.publishDate = "";
        this.lastUpdated = "";
        this.translator = "";
        this.editor = "";
        this.tags = "";
    }

    public String getEditor() {
        return editor;
    }

    /**
     * Only the two ids are set; other fields keep their declared defaults or null.
     */
    public Book(int bookId, int _userId) {
        this.bookId = bookId;
        this.userId = _userId;
        this.publishDate = "";
        this.lastUpdated = "";
        this.translator = "";
        this.editor = "";
        this.tags = "";
    }

    /**
     * Maps a BookSummary onto reused fields: likes go to coverUrl.
     * Ids that are not numeric throw NumberFormatException.
     */
    public Book(BookSummary bSummary){
        // Both ids are parsed before any other field is set, so a bad id ends construction before
        // anything else is read.
        this.bookId = Integer.parseInt(bSummary.getId());
        this.userId = Integer.parseInt(bSummary.getUserId());
        this.title = bSummary.getTitle();
        this.cover = bSummary.getCoverThumbUrl();
        // author gets the full name and authorName the username; getUser() is called twice here
        // and has to return a user.
        this.authorAvatar = bSummary.getUser().getAvatarUrl();
        this.genreNames = bSummary.getGenreNames();
        this.author = bSummary.getUser().getFullName();
        this.authorName = bSummary.getUser().getUsername();
        this.coverUrl = bSummary.getLikesCount();
        this.comments = bSummary.getCommentsCount();
        this.views = bSummary.getViews();
        this.bookmarked = bSummary.getBookmarkedCount();
        this.ageStatus = bSummary.getAgeStatus();
        this.publishDate = "";
        this.lastUpdated = "";
        this.translator = "";
        this.editor = "";
        this.tags = "";
    }

    public String getLastUpdated() {
        return lastUpdated;
    }


    public String getSlug() {
        return slug;
    }

    /**
     * Reads in the same order that writeToParcel writes, so a new field has to go into the same
     * position in both methods.
     */
    protected Book(Parcel in) {
        this.bookId = in.readInt();
        this.userId = in.readInt();
        this.title = in.readString();
        this.author = in.readString();
        this.authorName = in.readString();
        this.authorAvatar = in.readString();
        this.cover = in.readString();
        this.description = in.readString();
        this.genre = in.readString();
        this.genreNames = in.readString();
        this.genres = in.readString();
        this.summary = in.readString();
        this.coverUrl = in.readString();
        this.liked = in.readString();
        this.doUserFollow = in.readString();
        this.comments = in.readString();
        this.views = in.readString();
        this.downloadUrl = in.readString();
        this.updatedAt = in.readString();
        this.publishStatus = in.readString();
        this.workStatus = in.readString();
        this.ageStatus = in.readString();
        this.bookmarked = in.readString();
        this.timeRead = in.readString();
        this.slug = in.readString();
        this.viewType = in.readString();
        this.publishDate = in.readString();
        this.lastUpdated = in.readString();
        this.translator = in.readString();
        this.editor = in.readString();
        this.tags = in.readString();
        this.locked = in.readByte() != 0;
        this.editorsChoice = in.readByte() != 0;
        this.bestBook2018 = in.readByte() != 0;
        this.bestBook2019 = in.readByte() != 0;
        this.chapters = new ArrayList<>();
        // A chapters list that was null when written comes back as null; otherwise the chapters
        // are rebuilt with Chapter's class loader.
        this.chapters =  in.readArrayList(Chapter.class.getClassLoader());
    }

    // The names the screens use for the slots above: the list screens, BookAdapter and
    // EditChapters read these values there.
    public int getId() {
        return bookId;
    }

    public int getUserId() {
        return userId;
    }

    public String getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(String publishStatus) {
        this.publishStatus = publishStatus;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    /**
     * Returns lastUpdated, the value setLastUpdated stores.
     */
    public String getPromoStatus() {
        return lastUpdated;
    }

    /**
     * Reads downloadUrl, the same field getDownloadUrl returns.
     */
    public String getNotifyFlag() {
        return downloadUrl;
    }

    public void setNotifyFlag(String notifyFlag) {
        this.downloadUrl = notifyFlag;
    }

    public void setTimeRead(String timeRead) {
        this.timeRead = timeRead;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Writes coverUrl, so getCoverUrl returns the likes count afterwards.
     */
    public void setLikes(String likes) {
        this.coverUrl = likes;
    }

    public void setBookmarked(String bookmarked) {
        this.bookmarked = bookmarked;
    }

    public String getAgeStatus() {
        return ageStatus;
    }

    public void setAgeStatus(String ageStatus) {
        this.ageStatus = ageStatus;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getGenreNames() {
        return genreNames;
    }

    public void setGenreNames(String genreNames) {
        this.genreNames = genreNames;
    }

    /**
     * Writes viewType, the same as setViewType.
     */
    public void setListType(String listType) {
        this.viewType = listType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * Lets Android rebuild a Book from a parcel through the Parcel constructor; newArray returns
     * an array of nulls of the given size.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
