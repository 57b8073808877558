/*
 * Keeps a local SQLite store for a reading app: a working table of chapter text blocks, a seeded
 * list of interface languages, a key-value string cache, and three tables holding books saved for
 * offline reading with their chapters and blocks. Every public method gets the helper's database,
 * runs its statements and closes it again, so each call reopens the database. Saved books come in
 * through saveBook or saveBookSummary. They are read back through getSavedBook, getSavedBooks,
 * getSavedChapters and getSavedChapterBlocks, and removed by deleteBook, all keyed on a book id
 * stored as text. Schema setup runs through onCreate on a fresh install and through onUpgrade when
 * DATABASE_VERSION rises.
 */
package com.bravilia.android.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookInfo;
import com.bravilia.android.objects.Chapter;
import com.bravilia.android.objects.Language;
import com.bravilia.android.objects.Option;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate on the first open of a missing
 * database file and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class BookCacheDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bravilia";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as oldVersion
     * and this value as newVersion, and onUpgrade's branches test both numbers.
     */
    private static final int DATABASE_VERSION = 10;

    private static final String BOOKS_TABLE = "books";
    private static final String BOOKS_CHAPTERS_TABLE = "books_chapters";

    /**
     * Working block table with no book column; clearChapterBlocks empties it all at once.
     */
    private static final String CHAPTERS_BLOCKS_TABLE = "chapters_blocks";
    /**
     * Same layout as the working block table plus a book_id column, which lets deleteBook remove
     * one book's blocks.
     */
    private static final String CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE = "chapters_blocks_saved_books";

    /**
     * Shared by both block tables; readers fetch these columns by position 0 to 3 in this declared
     * order, so reordering the CREATE statements would change what the block getters return.
     */
    private static final String BLOCK_ID_COLUMN = "id";
    private static final String BLOCK_CHAPTER_ID_COLUMN = "chapter_id";
    private static final String BLOCK_CONTENT_COLUMN = "content";
    private static final String BLOCK_SORT_COLUMN = "sort";
    private static final String BLOCK_BOOK_ID_COLUMN = "book_id";

    private static final String LANGUAGES_TABLE = "apps_languages";

    private static final String LANGUAGE_ID_COLUMN = "id";
    private static final String LANGUAGE_NAME_COLUMN = "name";
    private static final String LANGUAGE_ISO_COLUMN = "iso";

    private static final String SAVED_BOOKS_TABLE = "saved_books";

    private static final String SAVED_BOOK_ID_COLUMN = "saved_books_id";
    private static final String SAVED_BOOK_TITLE_COLUMN = "saved_books_title";
    private static final String SAVED_BOOK_COVER_URL_COLUMN = "saved_books_cover_url";
    private static final String SAVED_BOOK_GENRES_COLUMN = "saved_books_genres";
    private static final String SAVED_BOOK_DESCRIPTION_COLUMN = "saved_books_description";
    private static final String SAVED_BOOK_AGE_LIMIT_COLUMN = "saved_books_age_limit";
    private static final String SAVED_BOOK_WORK_STATUS_COLUMN = "saved_books_work_status";
    private static final String SAVED_BOOK_TIME_READ_COLUMN = "saved_books_time_read";
    private static final String SAVED_BOOK_UPDATE_AT_COLUMN = "saved_books_update_at";
    private static final String SAVED_BOOK_AUTHOR_ID_COLUMN = "saved_books_author_id";
    private static final String SAVED_AUTHOR_NAME_COLUMN = "saved_books_author_name";
    private static final String SAVED_AUTHOR_USERNAME_COLUMN = "saved_books_author_username";
    private static final String SAVED_AUTHOR_AVATAR_URL_COLUMN = "saved_books_author_avatar_url";

    private static final String SAVED_CHAPTERS_TABLE = "saved_books_chapters";

    private static final String SAVED_CHAPTERS_ID_COLUMN = "saved_books_chapters_id";
    private static final String SAVED_CHAPTERS_BOOK_ID_COLUMN = "saved_books_chapters_book_id";
    private static final String SAVED_CHAPTERS_TITLE_COLUMN = "saved_books_chapters_title";
    private static final String SAVED_CHAPTERS_CONTENT_COLUMN = "saved_books_chapters_content";

    private static final String CACHE_TABLE = "cache_table";

    /**
     * Declared UNIQUE in createCacheTable, so the table holds at most one row per key.
     */
    private static final String KEY_CACHE_COLUMN = "key_cache";
    private static final String VALUE_CACHE_COLUMN = "value_cache";

    public BookCacheDatabase(Context context) {
        // A null cursor factory gives the default cursors; the file is only opened, and onCreate
        // or onUpgrade only run, on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The UNIQUE key is what lets putInCache's CONFLICT_REPLACE insert replace an existing row;
     * this runs from onCreate and from the version-10 upgrade branch.
     */
    private void createCacheTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + CACHE_TABLE + "(" +
                KEY_CACHE_COLUMN + " " + "TEXT UNIQUE," +
                VALUE_CACHE_COLUMN + " " + "TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    /**
     * None of the three tables has a key or UNIQUE constraint, so duplicates are held off only by
     * the lookups in saveBook; every column is TEXT, which is why getSavedBook and getSavedBooks
     * parse ids back with Integer.parseInt.
     */
    private void createSavedBooksTables(SQLiteDatabase db) {
        String CREATE_SAVED_BOOKS_TABLE = "CREATE TABLE " + SAVED_BOOKS_TABLE + "(" +
                SAVED_BOOK_ID_COLUMN + " " + "TEXT," +
                SAVED_BOOK_TITLE_COLUMN + " TEXT," +
                SAVED_BOOK_COVER_URL_COLUMN + " TEXT," +
                SAVED_BOOK_GENRES_COLUMN + " TEXT," +
                SAVED_BOOK_DESCRIPTION_COLUMN + " TEXT," +
                SAVED_BOOK_AGE_LIMIT_COLUMN + " TEXT," +
                SAVED_BOOK_WORK_STATUS_COLUMN + " TEXT," +
                SAVED_BOOK_TIME_READ_COLUMN + " TEXT," +
                SAVED_BOOK_UPDATE_AT_COLUMN + " TEXT," +
                SAVED_BOOK_AUTHOR_ID_COLUMN + " TEXT," +
                SAVED_AUTHOR_NAME_COLUMN + " TEXT," +
                SAVED_AUTHOR_USERNAME_COLUMN + " TEXT," +
                SAVED_AUTHOR_AVATAR_URL_COLUMN + " TEXT)";

        String CREATE_SAVED_BOOKS_CHAPTERS_TABLE = "CREATE TABLE " + SAVED_CHAPTERS_TABLE + "(" +
                SAVED_CHAPTERS_ID_COLUMN + " " + "TEXT," +
                SAVED_CHAPTERS_BOOK_ID_COLUMN + " TEXT," +
                SAVED_CHAPTERS_TITLE_COLUMN + " TEXT," +
                SAVED_CHAPTERS_CONTENT_COLUMN + " TEXT)";

        // Block rows here carry the owning book's id in the last column, set by saveBook.
        String CREATE_CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE = "CREATE TABLE " + CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE + "(" +
                BLOCK_ID_COLUMN + " " + "TEXT," +
                BLOCK_CHAPTER_ID_COLUMN + " TEXT," +
                BLOCK_CONTENT_COLUMN + " TEXT," +
                BLOCK_SORT_COLUMN + " TEXT," +
                BLOCK_BOOK_ID_COLUMN + " TEXT)";

        db.execSQL(CREATE_SAVED_BOOKS_TABLE);
        db.execSQL(CREATE_SAVED_BOOKS_CHAPTERS_TABLE);
        db.execSQL(CREATE_CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE);
    }

    /**
     * Appends one block to the working table with no duplicate check, so saving the same block
     * twice yields two rows that getChapterBlocks returns. The Option's code, name, description
     * and extra fill id, chapter_id, content and sort.
     */
    public void saveChapterBlock(Option block) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BLOCK_ID_COLUMN, block.getCode());
        values.put(BLOCK_CHAPTER_ID_COLUMN, block.getName());
        values.put(BLOCK_CONTENT_COLUMN, block.getDescription());
        values.put(BLOCK_SORT_COLUMN, block.getExtra());

        db.insert(CHAPTERS_BLOCKS_TABLE, null, values);

        db.close();
    }

    /**
     * Copies a book with its chapters and blocks into the saved tables in three passes. Each pass
     * looks up the row's id first and inserts only when none exists, so existing rows are left as
     * they are rather than refreshed. Example: saving chapters A and B when A is already stored
     * inserts only B. The chapter and block lookups are not scoped to this book, so an id already
     * stored under another book also counts as present.
     */
    public void saveBook(BookInfo book, ArrayList<Chapter> chapters, ArrayList<Option> blocks) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The saved book id is book.getId(); deleteBook, isBookSaved and getSavedBook match on
        // that same column.
        Cursor cursor = db.rawQuery("SELECT * FROM " + SAVED_BOOKS_TABLE + " WHERE " + SAVED_BOOK_ID_COLUMN + " = ?", new String[] { String.valueOf(book.getId()) });
        // Only the book row's insert depends on this check; the chapter and block passes below
        // still run when the book row already exists.
        if(cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(SAVED_BOOK_ID_COLUMN, book.getId());
            values.put(SAVED_BOOK_TITLE_COLUMN, book.getTitle());
            values.put(SAVED_BOOK_COVER_URL_COLUMN, book.getCoverUrl());
            values.put(SAVED_BOOK_GENRES_COLUMN, book.getGenre());
            values.put(SAVED_BOOK_DESCRIPTION_COLUMN, book.getSubtitle());
            values.put(SAVED_BOOK_AGE_LIMIT_COLUMN, book.getSummary());
            values.put(SAVED_BOOK_WORK_STATUS_COLUMN, book.getRating());
            values.put(SAVED_BOOK_TIME_READ_COLUMN, book.getTags());
            values.put(SAVED_BOOK_UPDATE_AT_COLUMN, book.getSeries());
            values.put(SAVED_BOOK_AUTHOR_ID_COLUMN, book.getPublisher());
            values.put(SAVED_AUTHOR_NAME_COLUMN, book.getAuthor());
            values.put(SAVED_AUTHOR_USERNAME_COLUMN, book.getIsbn());
            values.put(SAVED_AUTHOR_AVATAR_URL_COLUMN, book.getPageCount());
            db.insert(SAVED_BOOKS_TABLE, null, values);
            values.clear();
        }
        cursor.close();

        // One ContentValues is reused across the loop; clear() after each insert keeps one
        // chapter's values out of the next row.
        ContentValues values = new ContentValues();
        for(int i = 0; i < chapters.size(); i++) {
            Cursor cursor1 = db.rawQuery("SELECT * FROM " + SAVED_CHAPTERS_TABLE + " WHERE " + SAVED_CHAPTERS_ID_COLUMN + " = ?", new String[] { String.valueOf(chapters.get(i).getChapterId()) });
            if(cursor1.getCount() == 0) {
                // Chapter getTitle fills the book-id column and getUrl fills the title column;
                // getSavedChapters and deleteBook match a book id against that book-id column.
                values.put(SAVED_CHAPTERS_ID_COLUMN, chapters.get(i).getChapterId());
                values.put(SAVED_CHAPTERS_BOOK_ID_COLUMN, chapters.get(i).getTitle());
                values.put(SAVED_CHAPTERS_TITLE_COLUMN, chapters.get(i).getUrl());
                db.insert(SAVED_CHAPTERS_TABLE, null, values);
                values.clear();
            }
            cursor1.close();
        }

        values = new ContentValues();
        for(int i = 0; i < blocks.size(); i++) {
            Cursor cursor2 = db.rawQuery("SELECT * FROM " + CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE + " WHERE " + BLOCK_ID_COLUMN + " = ?", new String[] { String.valueOf(blocks.get(i).getCode()) });
            if(cursor2.getCount() == 0) {
                values.put(BLOCK_ID_COLUMN, blocks.get(i).getCode());
                values.put(BLOCK_CHAPTER_ID_COLUMN, blocks.get(i).getName());
                values.put(BLOCK_CONTENT_COLUMN, blocks.get(i).getDescription());
                values.put(BLOCK_SORT_COLUMN, blocks.get(i).getExtra());
                // Every block row is stamped with book.getId(), which deleteBook later matches to
                // remove them.
                values.put(BLOCK_BOOK_ID_COLUMN, book.getId());
                db.insert(CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE, null, values);
                values.clear();
            }
            cursor2.close();
        }

        db.close();
    }

    // Other names the screens use for the methods above.
    public void addBlock(Option block) {
        saveChapterBlock(block);
    }

    public void insert(Option block) {
        saveChapterBlock(block);
    }

    public void clearBlocks() {
        clearChapterBlocks();
    }

    public void deleteAll() {
        clearChapterBlocks();
    }

    /**
     * True when at least one saved_books row has this id; a null id becomes the text "null"
     * through String.valueOf and is looked up as that text.
     */
    public boolean isBookSaved(String bookID) {
        String selectQuery = "SELECT * FROM " + SAVED_BOOKS_TABLE + " WHERE " + SAVED_BOOK_ID_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(bookID) });
        boolean isBookSaved = cursor.getCount() > 0;
        cursor.close();
        db.close();

        return isBookSaved;
    }

    /**
     * Deletes every row of the working block table; blocks of saved books live in their own table
     * and are untouched.
     */
    public void clearChapterBlocks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CHAPTERS_BLOCKS_TABLE, null, null);
        db.close();
    }

    /**
     * Runs three separate deletes outside a transaction, so if one throws, the tables after it
     * keep their rows. Chapters are matched on their book-id column and blocks on the book_id that
     * saveBook stamped.
     */
    public void deleteBook(String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String row1 = "DELETE FROM " + SAVED_BOOKS_TABLE + " WHERE " + SAVED_BOOK_ID_COLUMN + " = ?";
        String row2 = "DELETE FROM " + SAVED_CHAPTERS_TABLE + " WHERE " + SAVED_CHAPTERS_BOOK_ID_COLUMN + " = ?";
        String row3 = "DELETE FROM " + CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE + " WHERE " + BLOCK_BOOK_ID_COLUMN + " = ?";
        Object[] args = new Object[] { String.valueOf(bookId) };

        db.execSQL(row1, args);
        db.execSQL(row2, args);
        db.execSQL(row3, args);
        db.close();
    }

    /**
     * Reads by column position (0 id, 1 chapter_id, 2 content, 3 sort) into Option's four-argument
     * constructor, and returns an empty list when nothing matches. With no ORDER BY, rows come in
     * SQLite's own order, not by the sort column.
     */
    public ArrayList<Option> getChapterBlocks(String chapterCode) {
        ArrayList<Option> blocks = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + CHAPTERS_BLOCKS_TABLE + " WHERE " + BLOCK_CHAPTER_ID_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(chapterCode) });

        if (cursor.moveToFirst()) {
            do {
                blocks.add(new Option(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return blocks;
    }

    /**
     * Same positional read as getChapterBlocks but against the saved-book table; the fifth column,
     * book_id, is not read.
     */
    public ArrayList<Option> getSavedChapterBlocks(String chapterCode) {
        ArrayList<Option> blocks = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE + " WHERE " + BLOCK_CHAPTER_ID_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(chapterCode) });

        if (cursor.moveToFirst()) {
            do {
                blocks.add(new Option(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return blocks;
    }

    /**
     * Builds each Chapter from positions 0 to 2 (chapter id, book-id column, title column) plus
     * the fixed values "0" and "publish" for its last two arguments; empty list when the book has
     * no stored chapters.
     */
    public ArrayList<Chapter> getSavedChapters(String bookID) {
        ArrayList<Chapter> chapters = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + SAVED_CHAPTERS_TABLE + " WHERE " + SAVED_CHAPTERS_BOOK_ID_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(bookID) });

        if (cursor.moveToFirst()) {
            do {
                chapters.add(new Chapter(cursor.getString(0), cursor.getString(1), cursor.getString(2), "0", "publish"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return chapters;
    }

    /**
     * Returns the stored value, or "" when the key is absent; the UNIQUE key means at most one row
     * matches, and only the first row is read. The lookup and its result are written to the
     * error-level log.
     */
    public String getFromCache(String key) {
        String result = "";
        Log.e("getFromCache", "START " + key);
        String selectAll = "SELECT * FROM " + CACHE_TABLE + " WHERE " + KEY_CACHE_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectAll, new String[] { String.valueOf(key) });
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(VALUE_CACHE_COLUMN);
                result = cursor.getString(index);
            }
        }
        Log.e("getFromCache", cursor.getCount() + " key " + key + " value " + result);
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns every language row, each read by position as id, name and iso; on a fresh install
     * these are the twelve rows seeded in onCreate.
     */
    public ArrayList<Language> getLanguages() {
        String SELECT_ALL_LANGUAGES = "SELECT * FROM " + LANGUAGES_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_ALL_LANGUAGES, null);
        ArrayList<Language> languageList = new ArrayList<Language>();

        if (cursor.moveToFirst()) {
            do {
                languageList.add(new Language(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return languageList;
    }

    /**
     * Returns a new Book even when no row matches, so callers get an empty object rather than
     * null; isBookSaved tells the cases apart. If several rows share the id, the loop overwrites
     * the fields each time and the last row wins.
     */
    public Book getSavedBook(String bookId) {
        Book book = new Book();
        String selectAll = "SELECT * FROM " + SAVED_BOOKS_TABLE + " WHERE " + SAVED_BOOK_ID_COLUMN + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectAll, new String[] { String.valueOf(bookId) });

        if (cursor.moveToFirst()) {
            do {
                // Integer.parseInt throws NumberFormatException when the stored text is NULL or
                // not a decimal integer, so both id columns must hold numeric text for this read
                // to succeed.
                book.setBookId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_ID_COLUMN))));
                book.setTitle(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_TITLE_COLUMN)));
                book.setCover(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_COVER_URL_COLUMN)));
                book.setGenres(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_GENRES_COLUMN)));
                book.setSummary(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_DESCRIPTION_COLUMN)));
                book.setAgeStatus(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_AGE_LIMIT_COLUMN)));
                book.setWorkStatus(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_WORK_STATUS_COLUMN)));
                book.setTimeRead(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_TIME_READ_COLUMN)));
                book.setUpdatedAt(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_UPDATE_AT_COLUMN)));
                // The author-id column, filled from BookInfo.getPublisher by the save methods,
                // goes through the same integer parse.
                book.setUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_AUTHOR_ID_COLUMN))));
                book.setAuthor(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_NAME_COLUMN)));
                book.setAuthorName(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_USERNAME_COLUMN)));
                book.setAuthorAvatar(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_AVATAR_URL_COLUMN)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return book;
    }

    /**
     * Pages through saved books 40 at a time: LIMIT offset, count skips offset rows, so offset 0
     * returns rows 1 to 40 and offset 40 returns rows 41 to 80. Without ORDER BY, which rows fall
     * on a page follows SQLite's row order. Only the fields a list needs are filled; description,
     * age, status, time and update columns are not read.
     */
    public ArrayList<Book> getSavedBooks(int offset) {
        ArrayList<Book> books = new ArrayList<>();
        String selectAllBooks = "SELECT * FROM " + SAVED_BOOKS_TABLE + " LIMIT " + offset + ", 40";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectAllBooks, null);

        if (cursor.moveToFirst()) {
            do {
                Book book = new Book();
                book.setBookId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_ID_COLUMN))));
                book.setTitle(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_TITLE_COLUMN)));
                book.setCover(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_COVER_URL_COLUMN)));
                book.setGenres(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_GENRES_COLUMN)));
                book.setUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SAVED_BOOK_AUTHOR_ID_COLUMN))));
                book.setAuthor(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_NAME_COLUMN)));
                book.setAuthorName(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_USERNAME_COLUMN)));
                book.setAuthorAvatar(cursor.getString(cursor.getColumnIndex(SAVED_AUTHOR_AVATAR_URL_COLUMN)));
                books.add(book);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return books;
    }

    /**
     * Unlike saveBook, this inserts without checking for an existing row, so calling it
     * twice leaves two rows with the same id.
     */
    public void saveBookSummary(BookInfo book) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SAVED_BOOK_ID_COLUMN, book.getId());
        values.put(SAVED_BOOK_TITLE_COLUMN, book.getTitle());
        values.put(SAVED_BOOK_COVER_URL_COLUMN, book.getCoverUrl());
        values.put(SAVED_BOOK_GENRES_COLUMN, book.getGenre());
        values.put(SAVED_BOOK_DESCRIPTION_COLUMN, book.getSubtitle());
        values.put(SAVED_BOOK_AGE_LIMIT_COLUMN, book.getSummary());
        values.put(SAVED_BOOK_WORK_STATUS_COLUMN, book.getRating());
        values.put(SAVED_BOOK_TIME_READ_COLUMN, book.getTags());
        values.put(SAVED_BOOK_UPDATE_AT_COLUMN, book.getSeries());
        values.put(SAVED_BOOK_AUTHOR_ID_COLUMN, book.getPublisher());
        values.put(SAVED_AUTHOR_NAME_COLUMN, book.getAuthor());
        values.put(SAVED_AUTHOR_USERNAME_COLUMN, book.getIsbn());
        values.put(SAVED_AUTHOR_AVATAR_URL_COLUMN, book.getPageCount());
        db.insert(SAVED_BOOKS_TABLE, null, values);

        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the working block table, the cache table and the language table, seeds the
        // languages, then creates the three saved-book tables, so a fresh install at version 10
        // gets every table in one pass.
        String CREATE_BOOK_CHAPTERS_TABLE = "CREATE TABLE " + CHAPTERS_BLOCKS_TABLE + "(" +
                BLOCK_ID_COLUMN + " " + "TEXT," +
                BLOCK_CHAPTER_ID_COLUMN + " TEXT," +
                BLOCK_CONTENT_COLUMN + " TEXT," +
                BLOCK_SORT_COLUMN + " TEXT)";
        db.execSQL(CREATE_BOOK_CHAPTERS_TABLE);

        createCacheTable(db);

        String CREATE_LANGUAGES_TABLE = "CREATE TABLE " + LANGUAGES_TABLE + "(" +
                LANGUAGE_ID_COLUMN + " " + "TEXT," +
                LANGUAGE_NAME_COLUMN + " TEXT," +
                LANGUAGE_ISO_COLUMN + " TEXT)";
        db.execSQL(CREATE_LANGUAGES_TABLE);

        // Language ids are stored as text and are not consecutive numbers.
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('1', 'English', 'en');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('94', 'Русский', 'ru');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('126', 'Українська', 'uk');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('11', 'Беларускі', 'be');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('20', 'Česky', 'cs');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('23', 'Deutsch', 'de');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('27', 'Español', 'es');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('34', 'Français', 'fr');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('44', 'Hungarian', 'hu');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('89', 'Português', 'pt');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('122', 'Türkçe', 'tr');");
        db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('6', 'العربية', 'ar');");

        createSavedBooksTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With DATABASE_VERSION at 10, newVersion is always 10 here, so this first test never
        // matches and every upgrade takes the next branch, which only adds the cache table; an
        // install going from 8 to 10 gets no row inserted by this method.
        if(oldVersion == 8 && newVersion == 9) {
            db.execSQL("INSERT INTO apps_languages (id, name, iso) VALUES ('6', 'العربية', 'ar');");
        } else if(newVersion == 10) {
            createCacheTable(db);
        } else {
            // Drops five tables and rebuilds them through onCreate, which discards all saved
            // books, chapters and blocks along with the working blocks and languages.
            db.execSQL("DROP TABLE IF EXISTS " + CHAPTERS_BLOCKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + LANGUAGES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SAVED_BOOKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SAVED_CHAPTERS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CHAPTERS_BLOCKS_SAVED_BOOKS_TABLE);

            onCreate(db);
        }
    }

    public void putInCache(String key, String value) {
        // The existence test goes through getFromCache, which returns "" both for a missing key
        // and for a stored empty value. An empty stored value therefore routes to insert, which
        // then replaces the existing row for that key.
        boolean isKeyExists = !getFromCache(key).isEmpty();
        // getFromCache has already opened and closed the database, so this call opens it again for
        // writing.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CACHE_COLUMN, key);
        values.put(VALUE_CACHE_COLUMN, value);
        if (!isKeyExists) {
            // этого ключа нет в БД, можно сохранить
            Log.e("saveToCache", key + " нет такого ключа");
            // insertWithOnConflict returns the new row id or -1, and update returns the number of
            // rows changed; the "|qq" suffix only tags these numbers in the log.
            String r = db.insertWithOnConflict(CACHE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) + "|qq";
            Log.e("insert", r);
        } else {
            // такой ключ уже есть, можно затереть
            String r = db.update(CACHE_TABLE, values,KEY_CACHE_COLUMN + " = ?", new String[] { key } ) + "|qq";
            Log.e("update", r);
            Log.e("saveUserToCache", key + " есть");
        }
        db.close();
    }
}
