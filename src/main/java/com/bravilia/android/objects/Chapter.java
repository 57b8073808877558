/*
 * Holds one chapter's strings and an optional list of page images, and passes chapters between
 * screens as a Parcelable. writeToParcel and the Parcel constructor have to keep the six strings
 * in the same order. Page images are not part of the parcel.
 */
package com.bravilia.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Chapter implements Parcelable {
    private String chapterId;
    private String title;
    private String url;
    private String date;
    private String content = "";
    private String summary = "";

    /**
     * Set only through setPageImages; it is not parcelled, so a chapter read from a parcel has
     * null here.
     */
    private ArrayList<Option> pageImages;

    /**
     * summary keeps its field default of empty text here, unlike the six-argument constructor.
     */
    public Chapter(String chapterId, String title, String url, String date, String content) {
        this.chapterId = chapterId;
        this.title = title;
        this.url = url;
        this.date = date;
        this.content = content;
    }

    public ArrayList<Option> getPageImages(){
        return this.pageImages;
    }

    public String getTitle() {
        return title;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getSummary() {
        return summary;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setPageImages(ArrayList<Option> pageImages){
        this.pageImages = pageImages;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // The names the screens use: the id, the publish status (kept in content) and the slug (kept
    // in summary).
    public String getId() {
        return chapterId;
    }

    public String getStatus() {
        return content;
    }

    /**
     * Writes content, so getContent returns the new status afterwards.
     */
    public void setStatus(String status) {
        this.content = status;
    }

    public String getSlug() {
        return summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.chapterId);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.date);
        dest.writeString(this.content);
        dest.writeString(this.summary);
    }

    /**
     * Sets all six strings; pageImages stays null.
     */
    public Chapter(String chapterId, String title, String url, String date, String content, String summary) {
        this.chapterId = chapterId;
        this.title = title;
        this.url = url;
        this.date = date;
        this.content = content;
        this.summary = summary;
    }

    /**
     * Reads the six strings in the order writeToParcel writes them.
     */
    protected Chapter(Parcel in) {
        this.chapterId = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.date = in.readString();
        this.content = in.readString();
        this.summary = in.readString();
    }

    public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel source) {
            return new Chapter(source);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
