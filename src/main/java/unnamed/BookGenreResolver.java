/*
 * Maps genre codes, the decimal strings "1" to "40", to string resources in a table built once at
 * class load, indexed by code minus one. It offers lookups, the shared map and a fresh list of
 * codes. Every name-lookup method delegates to resolve, so they all give the same answer.
 */
package unnamed;

import androidx.annotation.StringRes;

import com.bravilia.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Book genres: genre code ("1" to "40") to the string of its name, in code order. An unknown code
 * gives genre_unknown.
 */
public class BookGenreResolver {

    /**
     * Index i holds the name for code i + 1, so a genre's code follows from its position here and
     * an appended entry gets the next code.
     */
    private static final int[] NAMES = {
            R.string.book_genre_1, R.string.book_genre_2, R.string.book_genre_3, R.string.book_genre_4,
            R.string.book_genre_5, R.string.book_genre_6, R.string.book_genre_7, R.string.book_genre_8,
            R.string.book_genre_9, R.string.book_genre_10, R.string.book_genre_11, R.string.book_genre_12,
            R.string.book_genre_13, R.string.book_genre_14, R.string.book_genre_15, R.string.book_genre_16,
            R.string.book_genre_17, R.string.book_genre_18, R.string.book_genre_19, R.string.book_genre_20,
            R.string.book_genre_21, R.string.book_genre_22, R.string.book_genre_23, R.string.book_genre_24,
            R.string.book_genre_25, R.string.book_genre_26, R.string.book_genre_27, R.string.book_genre_28,
            R.string.book_genre_29, R.string.book_genre_30, R.string.book_genre_31, R.string.book_genre_32,
            R.string.book_genre_33, R.string.book_genre_34, R.string.book_genre_35, R.string.book_genre_36,
            R.string.book_genre_37, R.string.book_genre_38, R.string.book_genre_39, R.string.book_genre_40
    };

    /**
     * Insertion order is kept, so keys come out as "1", "2", up to "40" rather than in hash order.
     */
    private static final Map<String, Integer> GENRES = new LinkedHashMap<>();

    static {
        for (int i = 0; i < NAMES.length; i++) {
            GENRES.put(String.valueOf(i + 1), NAMES[i]);
        }
    }

    /**
     * Returns the shared map itself, so a change made through it affects every later lookup and
     * getGenres call.
     */
    public static Map<String, Integer> getGenreMap() {
        return GENRES;
    }

    public static ArrayList<String> getGenres() {
        return new ArrayList<>(GENRES.keySet());
    }

    @StringRes
    public static int resolve(String code) {
        // Codes must match exactly: "01", " 1" or null find nothing and give genre_unknown.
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
    public static int getGenreStringRes(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getNameRes(String code) {
        return resolve(code);
    }

    @StringRes
    public static int getNameResId(String code) {
        return resolve(code);
    }
}
