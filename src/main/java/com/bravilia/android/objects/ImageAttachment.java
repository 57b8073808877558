/*
 * Image attachment built from a JSON object through parseJson, which fills the base-class id, blog
 * id and type and this class's url and thumbnail url; caption starts as "" and is set only by
 * callers.
 */
package com.bravilia.android.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ImageAttachment extends Attachment {

    private String caption = "";
    private String url;
    private String thumbUrl;

    public ImageAttachment(){}

    public ImageAttachment(JsonObject attachObj){
        parseJson(attachObj);
    }

    public ImageAttachment(String attachJson){
        JsonParser jsonParser = new JsonParser();
        JsonObject attachObj = jsonParser.parse(attachJson).getAsJsonObject();
        parseJson(attachObj);
    }

    private void parseJson(JsonObject attachObj){
        if(attachObj != null){
            // Every key read here is required; a missing key or a JSON null makes getAsString
            // throw.
            setId(attachObj.get("id").getAsString());
            setBlogId(attachObj.get("blog_id").getAsString());
            setType(attachObj.get("type").getAsString());
            setUrl(attachObj.get("src").getAsString());
            setThumbUrl(attachObj.get("url_thumb_att").getAsString());
            // This second setUrl replaces the first, so url keeps the url_att value.
            setUrl(attachObj.get("url_att").getAsString());
        }
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
