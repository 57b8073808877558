package unnamed;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Map;

/**
 * The genre lists of the genre tabs, as pairs of genre code and localized name: blogs, books
 * (getItems) and poems (getTypes).
 */
public class BlogTypeProvider {

    public ArrayList<StringPair> getBlogTypes(Resources resources) {
        return toPairs(GenreResolver.getInstance().getGenreMap(), resources);
    }

    public ArrayList<StringPair> getItems(Resources resources) {
        return toPairs(BookGenreResolver.getGenreMap(), resources);
    }

    public ArrayList<StringPair> getTypes(Resources resources) {
        return toPairs(GenreResolver2.getGenreMap(), resources);
    }

    private ArrayList<StringPair> toPairs(Map<String, Integer> genres, Resources resources) {
        ArrayList<StringPair> types = new ArrayList<>();
        for (Map.Entry<String, Integer> genre : genres.entrySet()) {
            types.add(new StringPair(genre.getKey(), resources.getString(genre.getValue())));
        }
        return types;
    }
}
