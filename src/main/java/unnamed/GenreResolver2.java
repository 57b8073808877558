/*
 * Maps poem genre codes, the strings "1" through "20", to the string resource ids of their names.
 * Everything is static: the map is filled once in the static initializer when the class is first
 * used. The many lookup methods all go through resolve. resolve returns genre_unknown for any code
 * that is not a key, null included.
 */
package unnamed;

import androidx.annotation.StringRes;

import com.bravilia.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Poem genres: genre code ("1" to "20") to the string of its name, in code order. An unknown code
 * gives genre_unknown.
 */
public class GenreResolver2 {

    /**
     * Index i holds the name for code i + 1, so the order here fixes the code numbers.
     */
    private static final int[] NAMES = {
            R.string.poem_genre_1, R.string.poem_genre_2, R.string.poem_genre_3, R.string.poem_genre_4,
            R.string.poem_genre_5, R.string.poem_genre_6, R.string.poem_genre_7, R.string.poem_genre_8,
            R.string.poem_genre_9, R.string.poem_genre_10, R.string.poem_genre_11, R.string.poem_genre_12,
            R.string.poem_genre_13, R.string.poem_genre_14, R.string.poem_genre_15, R.string.poem_genre_16,
            R.string.poem_genre_17, R.string.poem_genre_18, R.string.poem_genre_19, R.string.poem_genre_20
    };

    /**
     * Insertion-ordered, so keys come back in ascending code order.
     */
    private static final Map<String, Integer> GENRES = new LinkedHashMap<>();

    static {
        for (int i = 0; i < NAMES.length; i++) {
            GENRES.put(String.valueOf(i + 1), NAMES[i]);
        }
    }

    public static Map<String, Integer> getGenreMap() {
        // Returns the shared map itself, the same one resolve reads, not a copy.
        return GENRES;
    }

    public static ArrayList<String> getGenreKeys() {
        // A new list on each call, for example "1", "2" up to "20".
        return new ArrayList<>(GENRES.keySet());
    }

    @StringRes
    public static int resolve(String code) {
        // Lookup is by exact string. "7" finds NAMES[6], while "07" is not a key and gives
        // genre_unknown.
        Integer name = GENRES.get(code);
        return name != null ? name : R.string.genre_unknown;
    }

    @StringRes
    public static int getGenreNameRes(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getGenreResId(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getGenreTitle(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getGenreTitleRes(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getNameRes(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getStringResId(String code) {
        return resolve(code);
    }

    @StringRes
    public static int resourceFor(String code) {
        return resolve(code);
    }
}
