/*
 * Holds app-wide static values: the server base address, sign-in and ad identifiers, image size
 * limits, preference file names and keys, notification type strings, saved-comment key prefixes
 * and list view-type tags. Most are final compile-time constants. smallImageSize and maxImageSize
 * are plain static ints, so a write anywhere changes them for every later reader in the process.
 */
package com.bravilia.android.support;

public class Constants {

    /**
     * It ends with a slash, so callers append a relative path with no leading slash, as with
     * "api/comment_delete.php".
     */
    public final static String baseUrl = "https://www.readerapp.example/";

    /**
     * Client identifier used for signing in with Google.
     */
    public final static String googleClientId =
            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The ad values identify the app and three separate ad units.
     */
    public final static String admobAppId =
            "YOUR_ADMOB_APP_ID";
    public final static String admobAdUnitIdOne =
            "YOUR_ADMOB_AD_UNIT_ID_1";
    public final static String admobAdUnitIdTwo =
            "YOUR_ADMOB_AD_UNIT_ID_2";
    public final static String admobAdUnitIdThree =
            "YOUR_ADMOB_AD_UNIT_ID_3";

    /**
     * These two are not final and can be reassigned at runtime.
     */
    public static int smallImageSize = 720;
    public static int maxImageSize = 1280;

    public final static int smallSizeLimit = 250;

    /**
     * 60 * 6 gives 360 minutes, that is six hours.
     */
    public final static int sixHourMinutes = 60 * 6;

    /**
     * Name of the SharedPreferences file opened with MODE_PRIVATE; the comment listener reads
     * isLoginKey, userIdKey and userId2Key from it.
     */
    public final static String settingsPrefsName = "settings";
    public final static String blogFileSettingsName = "blog_file_settings";
    public final static String savePoemUrlKey = "save_poem_url";
    public final static String savePoemTitleKey = "save_poem_title";
    public final static String savePoemTextKey = "save_poem_text";
    public final static String isSavePoemKey = "is_save_poem";
    public final static String saveMessengerTextKey = "save_messenger_text";
    public final static String poemTypeKey = "poem_type";
    public final static String blogTypeKey = "blog_type";
    public final static String bookTypeKey = "book_type";
    /**
     * Boolean flag; when it is absent, reads default to false, which the comment listener treats
     * as logged out.
     */
    public final static String isLoginKey = "is_login";
    public final static String tokenKey = "token";
    /**
     * The value stored under "id" is compared with comment author ids and sent as the "id" form
     * field, and the value under "id2" is sent as "id2".
     */
    public final static String userIdKey = "id";
    public final static String userId2Key = "id2";
    public final static String userId3Key = "id3";
    public final static String nameKey = "name";
    public final static String tokenFcmKey = "token_fcm";
    public final static String languagesContentKey = "languages_content";
    public final static String fontSizeKey = "font_size";
    public final static String fontTypeKey = "font_type";
    public final static String fontTypeRobotoValue = "font_type_roboto";
    public final static String fontTypeGeorgiaValue = "font_type_georgia";
    public final static String fontTypeRobotoSlabValue = "font_type_roboto_slab";
    public final static String isOnNightModeKey = "is_on_night_mode";
    public final static String messengerDialogUserIdKey = "messenger_in_dialog_user_id";
    /**
     * Prefix values end with an underscore, so appending an id gives keys such as "book_id_42".
     */
    public final static String commentNotificationIdPrefix = "cm_from_notification_id_";
    public final static String textMessageNotificationIdPrefix = "t_msg_from_notification_id_";
    public final static String lightPushKey = "light_push";
    public final static String vibrationPushKey = "vibration_push";
    public final static String soundPushKey = "sound_push";
    public final static String positionInBooksKey = "position_in_books";
    public final static String timeInBookKey = "time_in_book";
    public final static String blogIsSetKey = "blog_is_set";
    public final static String blogTextKey = "blog_text";
    public final static String blogImageKey = "blog_image";
    public final static String counterNotificationKey = "counter_notification";
    public final static String counterMessagesKey = "counter_messages";
    public final static String bookIdPrefix = "book_id_";
    public final static String poemSettingsKey = "settings_poem";
    public final static String messengerSettingsKey = "settings_messenger";
    public final static String chapterIdPrefix = "chapter_id_";
    public final static String loginIsEditorKey = "login_is_editor";
    public final static String loginIsModeratorKey = "login_is_moderator";
    public final static String loginUsernameKey = "login_username";
    public final static String loginAvatarUrlKey = "login_avatar_url";
    public final static String loginBirthdayKey = "login_birthday";
    public final static String loginProfitKey = "login_profit";
    public final static String loginProfitDateKey = "login_profit_date";
    public final static String loginBannedKey = "login_banned";
    public final static String loginNeedInfoUserKey = "login_need_info_user";
    public final static String loginNeedVerificationEmailKey = "login_need_verification_email";
    public final static String blogImageRulesKey = "blog_image_rules";
    public final static String bookImageRulesKey = "book_image_rules";
    public final static String pricesMonthlyUahKey = "prices_m_uah";
    public final static String pricesYearlyUahKey = "prices_y_uah";
    public final static String pricesMonthlyUsdKey = "prices_m_usd";
    public final static String pricesYearlyUsdKey = "prices_y_usd";
    public final static String giftProDaysKey = "gift_pro_days";
    public final static String userPoemsNeedReloadKey = "user_poems_need_reload";
    public final static String userBlogsNeedReloadKey = "user_blogs_need_reload";
    public final static String userBooksNeedReloadKey = "user_books_need_reload";
    public final static String poemPublishRulesKey = "poem_publish_rules";
    public final static String bookPublishRulesKey = "book_publish_rules";
    public final static String blogPublishRulesKey = "blog_publish_rules";

    /**
     * Type strings are compared by exact value, so "new_comment" and "poem_new_comment" are
     * distinct and a misspelling matches nothing.
     */
    public final static String poemAnsweredCommentType = "poem_answered_comment";
    public final static String poemNewType = "poem_new";
    public final static String poemLikeCommentType = "poem_like_comment";
    public final static String poemNewCommentType = "poem_new_comment";
    public final static String blogLikeCommentType = "blog_like_comment";
    public final static String blogAnsweredCommentType = "blog_answered_comment";
    public final static String promoModerationConfirmType = "promo_moderation_confirm";
    public final static String blogNewType = "blog_new";
    public final static String promoModerationRejectType = "promo_moderation_reject";
    public final static String blogNewCommentType = "blog_new_comment";
    public final static String chapterClapType = "chapter_clap";
    public final static String newChapterType = "new_chapter";
    public final static String bookLikeCommentType = "book_like_comment";
    public final static String newCommentType = "new_comment";
    public final static String newBookType = "new_book";
    public final static String answeredCommentType = "answered_comment";
    public final static String subscribeType = "subscribe";
    public final static String blogLikeType = "blog_like";
    public final static String newMessageType = "new_message";
    public final static String poemLikeType = "poem_like";
    public final static String likeType = "like";
    public final static String otherType = "other";

    /**
     * Key and per-content prefixes for saving comments, one prefix each for poem, book and blog
     * ids.
     */
    public final static String savedCommentsKey = "saved_comments";
    public final static String savedCommentPoemIdPrefix = "sc_poem_id_";
    public final static String savedCommentBookIdPrefix = "sc_book_id_";
    public final static String savedCommentBlogIdPrefix = "sc_blog_id_";

    /**
     * View-type tags share the "TYPES_LIST_ADAPTER_" prefix and come in separator and content
     * pairs for the usual, pro and promotion groups.
     */
    public final static String usualSeparatorViewType = "TYPES_LIST_ADAPTER_USUAL_SEPARATOR";
    public final static String usualContentViewType = "TYPES_LIST_ADAPTER_USUAL_CONTENT";
    public final static String proSeparatorViewType = "TYPES_LIST_ADAPTER_PRO_SEPARATOR";
    public final static String proContentViewType = "TYPES_LIST_ADAPTER_PRO_CONTENT";
    public final static String promotionSeparatorViewType = "TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR";
    public final static String promotionContentViewType = "TYPES_LIST_ADAPTER_PROMOTION_CONTENT";
}
