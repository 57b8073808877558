/*
 * Holds one document's title, its text both raw and parsed as HTML into a Spanned, and the JSON it
 * was built from. Both constructors go through populate, which reads the "title" and "text"
 * members, so a document must carry both as strings.
 */
package unnamed;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DocumentItem {
    private Spanned htmlText;
    private String text;
    private String title;
    private String json;

    public DocumentItem(JsonObject jsonDocument) {
        populate(jsonDocument);
    }

    private void populate(JsonObject jsonDocument) {
        // A null object leaves every field null.
        if (jsonDocument != null) {
            setTitle(jsonDocument.get("title").getAsString());
            setText(jsonDocument.get("text").getAsString());
            setHtmlText(Html.fromHtml(getText()));
            setJson(jsonDocument.toString());
        }
    }

    public String getJson() {
        return json;
    }

    public String getText() {
        return text;
    }

    public Spanned getHtmlText() {
        return htmlText;
    }

    public String getTitle() {
        return title;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHtmlText(Spanned htmlText) {
        this.htmlText = htmlText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DocumentItem(String json) {
        // The text must parse to a JSON object; an array or a primitive fails in getAsJsonObject.
        JsonObject jsonDocument = new JsonParser().parse(json).getAsJsonObject();
        populate(jsonDocument);
    }
}
