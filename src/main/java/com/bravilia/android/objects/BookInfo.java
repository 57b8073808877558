/*
 * Holds one book's details as plain strings, with no parsing or checks, filled through setters and
 * read back through getters. Two sets of accessor names share the same storage. Most of the later
 * ones, such as setUserId or setTimeRead, write into fields that the earlier getters read, so a
 * value stored under one name is fetched under another. For example, setTimeRead("15") makes
 * getTags() return "15".
 */
package com.bravilia.android.objects;

public class BookInfo {

    /**
     * Each field stays null until its setter runs. Years, page counts and ratings are kept as the
     * caller's text, not as numbers.
     */
    private String author;
    private String title;
    private String genre;
    private String coverUrl;
    private String isbn;
    private String language;
    private String publishedYear;
    private String publisher;
    private String pageCount;
    private String summary;
    private String rating;
    private String tags;
    private String series;
    private String subtitle;
    private String edition;
    private String id;
    private String status;

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getPageCount() {
        return pageCount;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPublishedYear() {
        return publishedYear;
    }

    public String getLanguage() {
        return language;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getEdition() {
        return edition;
    }

    public String getRating() {
        return rating;
    }

    public String getTags() {
        return tags;
    }

    public String getSeries() {
        return series;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setPublishedYear(String publishedYear) {
        this.publishedYear = publishedYear;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    // The names BookView uses when it saves a book for reading offline; BookCacheDatabase reads
    // the values from these slots.

    public String getId() {
        return id;
    }

    /**
     * Returns the publisher field, so getUserId and getPublisher give the same value, whichever
     * setter wrote it last.
     */
    public String getUserId() {
        return publisher;
    }

    /**
     * Returns the isbn field, the same slot that getIsbn reads.
     */
    public String getAuthorName() {
        return isbn;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.publisher = userId;
    }

    public void setAuthorName(String authorName) {
        this.isbn = authorName;
    }

    /**
     * Writes pageCount. The avatar comes back through getPageCount, as there is no getAvatar.
     */
    public void setAvatar(String avatar) {
        this.pageCount = avatar;
    }

    /**
     * Same slot as setCoverUrl; whichever of the two runs later wins.
     */
    public void setCover(String cover) {
        this.coverUrl = cover;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Writes series, read back with getSeries.
     */
    public void setUpdatedAt(String updatedAt) {
        this.series = updatedAt;
    }

    /**
     * Writes rating, read back with getRating; setRating overwrites it.
     */
    public void setStatusBook(String statusBook) {
        this.rating = statusBook;
    }

    /**
     * Writes summary, read back with getSummary.
     */
    public void setAgeStatus(String ageStatus) {
        this.summary = ageStatus;
    }

    /**
     * Writes genre, the same slot as setGenre.
     */
    public void setGenres(String genres) {
        this.genre = genres;
    }

    /**
     * Writes tags, read back with getTags.
     */
    public void setTimeRead(String timeRead) {
        this.tags = timeRead;
    }

    /**
     * Writes subtitle, read back with getSubtitle.
     */
    public void setDescription(String description) {
        this.subtitle = description;
    }
}
