/*
 * Maps blog genre codes, the strings "1" through "20", to the string resource ids of their names,
 * held in one lazily built shared instance. The constructor fills an insertion-ordered map from
 * NAMES, so code "n" gets NAMES[n - 1] and keys iterate in ascending order. Every lookup method
 * goes through resolve. resolve falls back to genre_unknown for any code that is not a key,
 * including null.
 */
package unnamed;

import androidx.annotation.StringRes;

import com.bravilia.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Blog genres: genre code ("1" to "20") to the string of its name, in code order. An unknown code
 * gives genre_unknown.
 */
public class GenreResolver {

    /**
     * Index i holds the name for code i + 1. Appending an entry adds the next code.
     */
    private static final int[] NAMES = {
            R.string.blog_genre_1, R.string.blog_genre_2, R.string.blog_genre_3, R.string.blog_genre_4,
            R.string.blog_genre_5, R.string.blog_genre_6, R.string.blog_genre_7, R.string.blog_genre_8,
            R.string.blog_genre_9, R.string.blog_genre_10, R.string.blog_genre_11, R.string.blog_genre_12,
            R.string.blog_genre_13, R.string.blog_genre_14, R.string.blog_genre_15, R.string.blog_genre_16,
            R.string.blog_genre_17, R.string.blog_genre_18, R.string.blog_genre_19, R.string.blog_genre_20
    };

    private static GenreResolver instance;

    private final Map<String, Integer> genres = new LinkedHashMap<>();

    private GenreResolver() {
        for (int i = 0; i < NAMES.length; i++) {
            genres.put(String.valueOf(i + 1), NAMES[i]);
        }
    }

    /**
     * synchronized so that two threads making the first call at the same time cannot build two
     * instances.
     */
    public static synchronized GenreResolver getInstance() {
        if (instance == null) {
            instance = new GenreResolver();
        }
        return instance;
    }

    public static GenreResolver instance() {
        return getInstance();
    }

    /**
     * Returns the live map rather than a copy, so callers share the same object that resolve
     * reads.
     */
    public Map<String, Integer> getGenreMap() {
        return genres;
    }

    public ArrayList<String> getKeys() {
        // A new list on each call, in code order: "1", "2" up to "20".
        return new ArrayList<>(genres.keySet());
    }

    @StringRes
    public int resolve(String code) {
        // Codes must match exactly. "01" or " 1" is not a key and gives genre_unknown.
        Integer name = genres.get(code);
        return name != null ? name : R.string.genre_unknown;
    }

    @StringRes
    public int getGenreName(String code) {
        return resolve(code);
    }

    @StringRes
    public int getGenreNameRes(String code) {
        return resolve(code);
    }

    @StringRes
    public int getNameRes(String code) {
        return resolve(code);
    }

    @StringRes
    public int getNameResId(String code) {
        return resolve(code);
    }

    @StringRes
    public int getResourceId(String code) {
        return resolve(code);
    }

    @StringRes
    public int resolveStringId(String code) {
        return resolve(code);
    }
}
