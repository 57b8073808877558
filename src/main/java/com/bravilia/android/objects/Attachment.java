/*
 * Abstract serializable base that holds an attachment's id, blog id, type and an extra string
 * through plain accessors, while each subclass decides what getCaption and getThumbUrl return.
 */
package com.bravilia.android.objects;

import java.io.Serializable;

public abstract class Attachment implements Serializable {

    private String id;
    private String blogId;
    private String type;
    /**
     * ImageAttachment's JSON parsing never fills this, so it stays null unless setExtra is called.
     */
    private String extra;

    public String getBlogId() {
        return blogId;
    }

    public String getExtra() {
        return extra;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Shown by the blog screens; ImageAttachment, the only kind of attachment, holds them.
    public abstract String getCaption();

    public abstract String getThumbUrl();
}
