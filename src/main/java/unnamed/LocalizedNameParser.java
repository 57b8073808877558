package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Picks the name for the device language from a JSON object of names by language code, e.g.
 * {"en":"Top","de":"Spitze"}. Gives null when that language is missing or the text is not such an
 * object, so callers fall back to the plain name.
 */
public class LocalizedNameParser {

    public String parse(String json) {
        try {
            JSONObject names = new JSONObject(json);
            String language = Locale.getDefault().getLanguage();
            return names.has(language) ? names.getString(language) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
