/*
 * Every accessor reads or writes its field directly, with no conversion or checks, so ids,
 * timestamps and the edited, read and deletedTo values stay in whatever string form the caller
 * supplied.
 */
package com.bravilia.android.objects;

/**
 * Plain holder for one messenger chat message, with no parsing (the messenger's Dialog fills it).
 * Both ownMessage and beingEdited default to false, and every string field starts null.
 */
public class UserProfile {

    private String id;
    private String fromUserId;
    private String content;
    private String edited;
    private String createdAt;
    private String deletedTo;
    /**
     * Kept as a string, so callers compare it as text rather than as a boolean.
     */
    private String read;
    private String toUserId;
    /**
     * Not worked out from fromUserId or toUserId; the caller must set it.
     */
    private boolean ownMessage;
    /**
     * Explicit false matches the default ownMessage already gets.
     */
    private boolean beingEdited = false;

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDeletedTo() {
        return deletedTo;
    }

    public String getEdited() {
        return edited;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getId() {
        return id;
    }

    public String getRead() {
        return read;
    }

    public String getToUserId() {
        return toUserId;
    }

    public boolean isOwnMessage() {
        return ownMessage;
    }

    public boolean isBeingEdited() {
        return beingEdited;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeletedTo(String deletedTo) {
        this.deletedTo = deletedTo;
    }

    public void setEdited(String edited) {
        this.edited = edited;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwnMessage(boolean ownMessage) {
        this.ownMessage = ownMessage;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public void setBeingEdited(boolean beingEdited) {
        this.beingEdited = beingEdited;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }
}
