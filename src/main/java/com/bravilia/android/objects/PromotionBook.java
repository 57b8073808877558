/*
 * Turns one promotion record from server JSON into an object and, through createIntent, into an
 * Intent for the screen that opens the promoted item. Both constructors go through parseFields. It
 * copies the scalar fields, builds the nested Promotion when one is given, and keeps the raw JSON
 * text. createIntent then switches on the promoted type and uses the promoted and user ids that
 * parsing stored.
 */
package com.bravilia.android.objects;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.book.BookView;
import com.bravilia.android.poem.PoemView;

public class PromotionBook
{
    private String user_id;

    private String promotion_id;

    private String comment;

    private String expire_at;

    private String id;

    private String status;

    private String promoted_id;

    private String promoted_type;

    private String json;

    private Promotion promotion;

    public PromotionBook(JsonObject obj){
        parseFields(obj);
    }

    /**
     * user_id, promoted_id, promoted_type, status, promotion_id and id are required and must be
     * non-null. A missing key or a JSON null throws during parsing.
     */
    private void parseFields(JsonObject obj) {
        setUserId(obj.get("user_id").getAsString());
        setPromotedId(obj.get("promoted_id").getAsString());
        setPromotedType(obj.get("promoted_type").getAsString());
        setStatus(obj.get("status").getAsString());
        setPromotionId(obj.get("promotion_id").getAsString());
        // comment and expire_at may be JSON null, which leaves the field null. The keys must still
        // exist, because get returns null for a missing key and calling isJsonNull on that throws.
        if (!obj.get("comment").isJsonNull()) setComment(obj.get("comment").getAsString());
        if (!obj.get("expire_at").isJsonNull()) setExpireAt(obj.get("expire_at").getAsString());
        setId(obj.get("id").getAsString());
        // The nested promotion is parsed only when its key exists, and if present it must be a
        // JSON object.
        if (obj.has("promotion")) setPromotion(new Promotion(obj.getAsJsonObject("promotion")));

        setJson(obj.toString());
    }

    public PromotionBook(String json){

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(json).getAsJsonObject();
        parseFields(obj);
    }

    public String getComment ()
    {
        return comment;
    }

    public String getExpireAt()
    {
        return expire_at;
    }

    public String getId ()
    {
        return id;
    }

    /**
     * Returns null for "blog" and for any type not listed, so callers must check the result before
     * starting it. A null promoted type makes the switch throw.
     */
    public Intent createIntent(Context context){

        switch (getPromotedType()) {
            case "book":
                // Both ids must be decimal integers, or Integer.parseInt throws
                // NumberFormatException. For example, promoted_id "12" and user_id "5" become new
                // Book(12, 5).
                return new Intent(context, BookView.class).putExtra("book",
                        new Book(Integer.parseInt(getPromotedId()), Integer.parseInt(getUserId())));
            case "poem":
                // The poem screen gets both ids as strings under poemId and poemUserId, with no
                // parsing.
                return new Intent(context, PoemView.class).
                        putExtra("poemId", getPromotedId()).
                        putExtra("poemUserId", getUserId());
            case "blog":
                break;
        }

        return null;
    }

    public String getJson ()
    {
        return json;
    }

    public String getPromotedId ()
    {
        return promoted_id;
    }

    public String getPromotedType ()
    {
        return promoted_type;
    }
    
    public Promotion getPromotion() {
    	return promotion;
    }

    public String getPromotionId ()
    {
        return promotion_id;
    }

    public String getStatus ()
    {
        return status;
    }

    public String getUserId()
    {
        return user_id;
    }

    public void setComment (String comment)
    {
        this.comment = comment;
    }

    public void setExpireAt (String expireAt)
    {
        this.expire_at = expireAt;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public void setJson (String json)
    {
        this.json = json;
    }

    public void setPromotedId (String promotedId)
    {
        this.promoted_id = promotedId;
    }

    public void setPromotedType (String promotedType)
    {
        this.promoted_type = promotedType;
    }
    
    public void setPromotion (Promotion promotion) {
    	this.promotion = promotion;
    }

    public void setPromotionId (String promotionId)
    {
        this.promotion_id = promotionId;
    }

    public void setStatus (String status)
    {
        this.status = status;
    }

    public void setUserId(String userId)
    {
        this.user_id = userId;
    }

    @Override
    public String toString()
    {
        // Includes the raw JSON text and the nested promotion's own toString.
        return "PromotionBook{" +
                "user_id='" + user_id + '\'' +
                ", promotion_id='" + promotion_id + '\'' +
                ", comment='" + comment + '\'' +
                ", expire_at='" + expire_at + '\'' +
                ", id='" + id + '\'' +
                ", status='" + status + '\'' +
                ", promoted_id='" + promoted_id + '\'' +
                ", promoted_type='" + promoted_type + '\'' +
                ", json='" + json + '\'' +
                ", promotion=" + promotion +
                '}';
    }
}
