package com.bravilia.android.objects;

import java.io.Serializable;

/**
 * Serializable base for items attached to a book, holding the ids, the type and a free-form extra
 * string.
 */
public class Attachment implements Serializable {

    private String id;
    private String blogId;
    private String type;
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
}
