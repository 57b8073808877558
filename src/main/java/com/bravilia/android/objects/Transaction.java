/*
 * Every value lives in one private field, and many fields are reachable through several accessors
 * with unrelated names, so a value written through one name is read back through all of its
 * aliases. No accessor computes, converts or validates anything.
 */
package com.bravilia.android.objects;

import java.io.Serializable;

/**
 * Serializable record of one comment, as the comment screens and CommentAdapter use it. likeCount
 * and liked start as "0" and several text fields start as "". authorUsername, bookId, chapterId,
 * blogId and poemId stay null unless set. parentUserId starts at 0.
 */
public class Transaction implements Serializable {

    private int id;
    private int userId;
    private String text;
    private String authorName;
    private String avatarUrl = "";
    private String authorUsername;
    private String date;
    private String likeCount = "0";
    private String liked = "0";
    private String bookId;
    private String lastLogin = "";
    private String chapterId;
    private String blogId;
    private String chapterTitle = "";
    private int parentUserId = 0;
    private String poemId;
    private String parentAuthorName = "";
    private String parentUsername = "";
    private String parentAvatarUrl = "";
    /**
     * Starts at 0 and is written only by setParentCommentId; there is no getter for it.
     */
    private int parentCommentId;

    /**
     * Short form. authorUsername and bookId are left null, and likeCount and liked keep their "0"
     * defaults.
     */
    public Transaction(int id, int userId, String text, String authorName, String avatarUrl, String date){
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.authorName = authorName;
        this.avatarUrl = avatarUrl;
        this.date = date;
    }

    /**
     * Leaves id and userId at 0 and keeps every field initializer.
     */
    public Transaction(){

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCurrency(String currency) {
        // Writes liked, the field getLiked and getCurrency return.
        this.liked = currency;
    }

    public void setComment(String comment) {
        // Writes lastLogin, read back by getComment and getLastOnline.
        this.lastLogin = comment;
    }

    public void setPrice(String price) {
        // Writes likeCount, read back by getPrice and getLikeCount.
        this.likeCount = price;
    }

    public void setPhone(String phone) {
        // Writes parentAvatarUrl, as setParentAvatarUrl does.
        this.parentAvatarUrl = phone;
    }

    public void setRegion(String region) {
        // Writes parentAuthorName; setParentAuthorName and setParentName write it too, and
        // getRegion, getParentAuthorName and getReplyToName all read it.
        this.parentAuthorName = region;
    }

    public void setCount(int count) {
        // Writes parentUserId, as setParentAuthorId and setParentUserId do; getCount,
        // getParentAuthorId and getParentUserId read it.
        this.parentUserId = count;
    }

    public void setCity(String city) {
        // Writes parentUsername, as setParentUsername does.
        this.parentUsername = city;
    }

    public void setPoemId(String poemId) {
        this.poemId = poemId;
    }

    public void setTitle(String title) {
        // Writes text, the comment body that getTitle and getText return.
        this.text = title;
    }

    public void setType(int type) {
        // Writes userId, so getType, getAuthorId and getUserId all change with it.
        this.userId = type;
    }

    public String getName() {
        // Returns avatarUrl, which setName and setAvatarUrl both write.
        return avatarUrl;
    }

    public String getUrl() {
        // Returns authorName, as getAuthorName does.
        return authorName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getStatus() {
        // Returns blogId; null unless setBlogId ran.
        return blogId;
    }

    public String getNote() {
        // Returns bookId, as getBookId does.
        return bookId;
    }

    public String getCode() {
        // Returns chapterId, which setCode and setChapterId both write.
        return chapterId;
    }

    public String getTag() {
        // Returns chapterTitle, "" until setTag or setChapterTitle runs.
        return chapterTitle;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getCurrency() {
        // Returns liked, as getLiked does; the short constructor leaves it at "0".
        return liked;
    }

    public String getComment() {
        return lastLogin;
    }

    public String getPrice() {
        return likeCount;
    }

    public String getParentAvatarUrl() {
        return parentAvatarUrl;
    }

    public String getRegion() {
        return parentAuthorName;
    }

    public int getCount() {
        return parentUserId;
    }

    public String getParentUsername() {
        return parentUsername;
    }

    public String getSum() {
        // Returns poemId, as getPoemId does.
        return poemId;
    }

    public String getTitle() {
        return text;
    }

    public int getType() {
        return userId;
    }

    public void setName(String name) {
        this.avatarUrl = name;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorUsername(String authorUsername) {
        this.authorUsername = authorUsername;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCode(String code) {
        this.chapterId = code;
    }

    public void setTag(String tag) {
        this.chapterTitle = tag;
    }

    /**
     * Full form. likeCount and liked are taken as given, so passing null replaces the "0" defaults.
     */
    public Transaction(int id, int userId, String text, String authorName, String avatarUrl, String date, String authorUsername, String likeCount, String liked, String bookId){
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.authorName = authorName;
        this.avatarUrl = avatarUrl;
        this.date = date;
        this.authorUsername = authorUsername;
        this.likeCount = likeCount;
        this.liked = liked;
        this.bookId = bookId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthorName() {
        return authorName;
    }

    /**
     * Same userId as getUserId and getType.
     */
    public int getAuthorId() {
        return userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getLiked() {
        return liked;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getLastOnline() {
        // Returns lastLogin, which starts as "".
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getChapterName() {
        // Same field as getTag.
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getPoemId() {
        return poemId;
    }

    public String getBlogId() {
        return blogId;
    }

    public String getParentAuthorName() {
        return parentAuthorName;
    }

    /**
     * Alias of getParentAuthorName.
     */
    public String getReplyToName() {
        return parentAuthorName;
    }

    public void setParentAuthorName(String parentAuthorName) {
        this.parentAuthorName = parentAuthorName;
    }

    public void setParentName(String parentName) {
        this.parentAuthorName = parentName;
    }

    public int getParentAuthorId() {
        return parentUserId;
    }

    public int getParentUserId() {
        return parentUserId;
    }

    public void setParentAuthorId(int parentAuthorId) {
        this.parentUserId = parentAuthorId;
    }

    public void setParentUserId(int parentUserId) {
        this.parentUserId = parentUserId;
    }

    public void setParentAvatarUrl(String parentAvatarUrl) {
        this.parentAvatarUrl = parentAvatarUrl;
    }

    public void setParentUsername(String parentUsername) {
        this.parentUsername = parentUsername;
    }

    public int getCommentId() {
        // Same value as getId.
        return id;
    }

    public void setParentCommentId(int parentCommentId) {
        this.parentCommentId = parentCommentId;
    }
}
