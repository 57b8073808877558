/*
 * Builds one notification record from an org.json object in a single constructor. That constructor
 * reads every key in a fixed order, composes a display name for the sender, tidies and trims the
 * blog text, localizes the blog genre codes through the given Resources, and turns stored file
 * names into upload URLs. Everything runs inside one try block, so the first failure stops all
 * later steps and leaves the remaining fields null. The no-argument constructor leaves every field
 * null.
 */
package com.bravilia.android.objects;

import android.content.res.Resources;

import org.json.JSONObject;

import unnamed.GenreResolver;

public class Notification2 {

    /**
     * Values are the strings returned by org.json getString. On Android a JSON null comes back as
     * the literal text "null", which is why later steps compare against "null".
     */
    private String notificationId, type, fromUserId, toUserId, commentId, chapterId, bookId, fromUserAvatar, fromUserName, fromUserUsername, fromUserFirstName, fromUserLastName, toBookCover, toBookTitle, toBookAuthorId, toBookDescription, toBookGenres, chapterTitle, chapterClap, doUserFollowThis, commentText;
    private String poemId, toPoemAuthorId, toPoemTitle, toPoemText, toPoemCover, poemCommentText;
    private String giftMsg, giftProd, giftAmount;
    private String promoContentId, promoStatus, promoExpireAt, promoAlias, promoName, promoComment;

    private String blogId, blogAuthorId, blogTitle, blogText, blogCommentText, blogGenres, blogSrc;

    public Notification2() {
    }

    public void setBlogAuthorId(String blogAuthorId) {
        this.blogAuthorId = blogAuthorId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public void setBlogSrc(String blogSrc) {
        this.blogSrc = blogSrc;
    }

    public void setBlogText(String blogText) {
        this.blogText = blogText;
    }

    public void setBlogTitle(String blogTitle) {
        this.blogTitle = blogTitle;
    }

    public void setBlogCommentText(String blogCommentText) {
        this.blogCommentText = blogCommentText;
    }

    public void setBlogGenres(String blogGenres) {
        this.blogGenres = blogGenres;
    }

    public String getBlogAuthorId() {
        return blogAuthorId;
    }

    public String getBlogCommentText() {
        return blogCommentText;
    }

    public String getBlogGenres() {
        return blogGenres;
    }

    public String getBlogId() {
        return blogId;
    }

    public String getBlogSrc() {
        return blogSrc;
    }

    public String getBlogText() {
        return blogText;
    }

    public String getBlogTitle() {
        return blogTitle;
    }

    // Public methods
    public String getNotificationId() {

        return notificationId;
    }

    public String getType() {

        return type;
    }

    public String getFromUserId() {

        return fromUserId;
    }

    public String getToUserId() {

        return toUserId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getBookId() {

        return bookId;
    }

    public String getFromUserAvatar() {

        return fromUserAvatar;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromUserUsername() {
        return fromUserUsername;
    }

    public String getFromUserFirstName() {
        return fromUserFirstName;
    }

    public String getFromUserLastName() {

        return fromUserLastName;
    }

    public String getToBookCover() {

        return toBookCover;
    }

    public String getToBookTitle() {

        return toBookTitle;
    }

    public String getToBookAuthorId() {

        return toBookAuthorId;
    }

    public String getToBookDescription() {

        return toBookDescription;
    }

    public String getToBookGenres() {

        return toBookGenres;
    }

    public String getChapterTitle() {

        return chapterTitle;
    }

    public String getChapterClap() {

        return chapterClap;
    }

    public String getDoUserFollowThis() {

        return doUserFollowThis;
    }

    public String getCommentText() {

        return commentText;
    }

    public String getPoemId() {
        return poemId;
    }

    public String getToPoemAuthorId() {
        return toPoemAuthorId;
    }

    public String getGiftMsg() {
        return giftMsg;
    }

    public String getGiftProd() {
        return giftProd;
    }

    public String getGiftAmount() {
        return giftAmount;
    }

    public String getToPoemTitle() {
        return toPoemTitle;
    }

    public String getToPoemText() {
        return toPoemText;
    }

    public String getPoemCommentText() {
        return poemCommentText;
    }

    public String getToPoemCover() {
        return toPoemCover;
    }

    public String getPromoContentId() {
        return promoContentId;
    }

    public String getPromoStatus() {
        return promoStatus;
    }

    public String getPromoExpireAt() {
        return promoExpireAt;
    }

    public String getPromoAlias() {
        return promoAlias;
    }

    public String getPromoName() {
        return promoName;
    }

    public String getPromoComment() {
        return promoComment;
    }

    /**
     * getString throws JSONException for a missing key. Because of the single try, one missing
     * key, for example "gift_msg", leaves that field and every field read after it null. Later
     * steps depend on this order: URLs use author ids and the avatar uses fromUserId, all of which
     * are read before the URLs are built.
     */
    public Notification2(JSONObject notification, Resources res) {

        try {

            // Setting up all private fields

            setNotificationId(notification.getString("id"));
            setType(notification.getString("type_notification"));
            setFromUserId(notification.getString("from_user_id"));
            setToUserId(notification.getString("to_user_id"));
            setCommentId(notification.getString("comment_id"));
            setChapterId(notification.getString("chapter_id"));
            setBookId(notification.getString("book_id"));
            setFromUserAvatar(notification.getString("from_user_avatar"));
            setFromUserUsername(notification.getString("from_user_username"));
            setFromUserFirstName(notification.getString("from_user_first_name"));
            setFromUserLastName(notification.getString("from_user_last_name"));

            // Builds the display name from the first and last name, skipping any part that is the
            // text "null".
            if ((notification.has("from_user_first_name")) && (notification.has("from_user_last_name"))) {

                // Setting user full name (performing required checks)

                setFromUserName("");

                // First "Ann" and last "Lee" give "Ann " then "Ann Lee". First "null" skips this
                // step and leaves "". First "Ann" with last "null" leaves "Ann " with its trailing
                // space.
                if (!notification.getString("from_user_first_name").equals("null"))
                    setFromUserName(notification.getString("from_user_first_name").trim() + " ");

                // Appends the trimmed last name to whatever was built so far. First "null" and
                // last "Lee" give "Lee".
                if (!notification.getString("from_user_last_name").equals("null"))
                    setFromUserName(getFromUserName() + notification.getString("from_user_last_name").trim());

                // Falls back to the username when both parts were "null" (giving ""), or when the
                // first name was blank and the last was "null" (trim gives "", plus the space
                // gives " ").
                if (getFromUserName().equals(" ") || getFromUserName().isEmpty())
                    setFromUserName(getFromUserUsername());
            }

            setToBookCover(notification.getString("to_book_cover"));
            setToBookTitle(notification.getString("to_book_title"));
            setToBookAuthorId(notification.getString("to_book_author_id"));
            setToBookDescription(notification.getString("to_book_description"));
            setToBookGenres(notification.getString("to_book_genres"));
            setChapterTitle(notification.getString("chapter_title"));
            setChapterClap(notification.getString("chapter_clap"));
            setDoUserFollowThis(notification.getString("do_user_follow_this"));
            setCommentText(notification.getString("comment_text"));

            setPoemId(notification.getString("poem_id"));
            setToPoemAuthorId(notification.getString("to_poem_author_id"));
            setToPoemTitle(notification.getString("to_poem_title"));
            setToPoemText(notification.getString("to_poem_text"));
            setPoemCommentText(notification.getString("poem_comment_text"));
            setToPoemCover(notification.getString("to_poem_cover"));

            // Set Gift data
            setGiftMsg(notification.getString("gift_msg"));
            setGiftProd(notification.getString("gift_prod"));
            setGiftAmount(notification.getString("gift_amount"));

            // Set promo data
            setPromoContentId(notification.getString("promo_content_id"));
            setPromoStatus(notification.getString("promo_status"));
            setPromoExpireAt(notification.getString("promo_expire_at"));
            setPromoAlias(notification.getString("promo_alias"));
            setPromoName(notification.getString("promo_name"));
            setPromoComment(notification.getString("promo_comment"));

            // Blog data
            setBlogId(notification.getString("blog_id"));
            setBlogAuthorId(notification.getString("to_blog_author_id"));
            setBlogTitle(notification.getString("to_blog_title"));
            setBlogText(notification.getString("to_blog_text"));
            setBlogText(notification.getString("to_blog_text"));

            // Collapses any run of three or more newlines to exactly two, so "a\n\n\n\nb" becomes
            // "a\n\nb" and paragraph breaks are kept. This runs before the 120-character cut
            // below.
            setBlogText(getBlogText().replaceAll("\n\n\n+", "\n\n"));

            // Blog comment
            setBlogCommentText(notification.getString("blog_comment_text"));

            // Blog genres
            setBlogGenres(notification.getString("to_blog_genres"));

            // Blog source
            setBlogSrc(notification.getString("to_blog_src"));

            // An empty or "null" source becomes "". Otherwise the file name becomes a thumbnail
            // URL under the blog author's upload folder with "_thumb" appended, so blogAuthorId
            // must already be set.
            if ((getBlogSrc().isEmpty()) || (getBlogSrc().equals("null")))
                setBlogSrc("");

            else
                setBlogSrc("https://www.storyshelf.example/uploads/user_" + getBlogAuthorId() + "/attach/" + getBlogSrc() + "_thumb");

            // Localize blog genres

            String[] genres = getBlogGenres().split(";");

            // The raw list is split before the loop, so overwriting blogGenres does not disturb
            // iteration. For ";4;9", i=1 replaces the raw text with name(4) and i=2 appends ",
            // name(9)". With fewer than two pieces the raw string is kept. After this, blog text
            // over 120 characters is cut to its first 120 plus "...", and the sender avatar
            // becomes an avatar URL under fromUserId.
            for (int i = 1; i < genres.length; i++) {

                // Define genre appearance

                if (i == 1)
                    setBlogGenres(res.getString(GenreResolver.getInstance().resolve(genres[i])));

                else
                    setBlogGenres(getBlogGenres() + ", " + res.getString(GenreResolver.getInstance().resolve(genres[i])));
            }

            // Shorten long blog text

            if (getBlogText().length() > 120)
                setBlogText(getBlogText().substring(0, 120) + "...");

            // Performing URL checks

            if (!getFromUserAvatar().equals("null"))
                setFromUserAvatar("https://www.storyshelf.example/uploads/user_" + getFromUserId() + "/avatar/" + getFromUserAvatar());


            // Only the literal "null" is skipped here, so an empty book cover still receives the
            // covers-folder prefix, whereas the poem cover below also skips "".
            if (!getToBookCover().equals("null"))
                setToBookCover("https://www.storyshelf.example/uploads/user_" + getToBookAuthorId() + "/covers/" + getToBookCover());


            // The poem cover URL uses toPoemAuthorId, and both "null" and "" leave the value
            // unchanged.
            if (!getToPoemCover().equals("null") && !getToPoemCover().isEmpty())
                setToPoemCover("https://www.storyshelf.example/uploads/user_" + getToPoemAuthorId() + "/covers/" + getToPoemCover());

        } catch (Exception e) {

            // Any exception, including a JSONException or a NullPointerException, is printed and
            // swallowed. The object survives half-filled and the caller cannot tell.
            e.printStackTrace();
        }
    }

    // Setters

    public void setNotificationId(String notificationId) {

        this.notificationId = notificationId;
    }

    public void setType(String type) {

        this.type = type;
    }

    public void setFromUserId(String fromUserId) {

        this.fromUserId = fromUserId;
    }

    public void setToUserId(String toUserId) {

        this.toUserId = toUserId;
    }

    public void setCommentId(String commentId) {

        this.commentId = commentId;
    }

    public void setChapterId(String chapterId) {

        this.chapterId = chapterId;
    }

    public void setBookId(String bookId) {

        this.bookId = bookId;
    }

    public void setFromUserAvatar(String fromUserAvatar) {

        this.fromUserAvatar = fromUserAvatar;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public void setFromUserUsername(String fromUserUsername) {
        this.fromUserUsername = fromUserUsername;
    }

    public void setFromUserFirstName(String fromUserFirstName) {
        this.fromUserFirstName = fromUserFirstName;
    }

    public void setFromUserLastName(String fromUserLastName) {

        this.fromUserLastName = fromUserLastName;
    }

    public void setToBookCover(String toBookCover) {

        this.toBookCover = toBookCover;
    }

    public void setToBookTitle(String toBookTitle) {

        this.toBookTitle = toBookTitle;
    }

    public void setToBookAuthorId(String toBookAuthorId) {

        this.toBookAuthorId = toBookAuthorId;
    }

    public void setToBookDescription(String toBookDescription) {

        this.toBookDescription = toBookDescription;
    }

    public void setToBookGenres(String toBookGenres) {

        this.toBookGenres = toBookGenres;
    }

    public void setChapterTitle(String chapterTitle) {

        this.chapterTitle = chapterTitle;
    }

    public void setChapterClap(String chapterClap) {

        this.chapterClap = chapterClap;
    }

    public void setDoUserFollowThis(String doUserFollowThis) {

        this.doUserFollowThis = doUserFollowThis;
    }

    public void setCommentText(String commentText) {

        this.commentText = commentText;
    }

    public void setPoemId(String poemId) {

        this.poemId = poemId;
    }

    public void setToPoemAuthorId(String toPoemAuthorId) {

        this.toPoemAuthorId = toPoemAuthorId;
    }

    public void setPoemCommentText(String poemCommentText) {

        this.poemCommentText = poemCommentText;
    }

    public void setToPoemText(String toPoemText) {

        this.toPoemText = toPoemText;
    }

    public void setToPoemTitle(String toPoemTitle) {

        this.toPoemTitle = toPoemTitle;
    }

    public void setToPoemCover(String toPoemCover) {

        this.toPoemCover = toPoemCover;
    }

    public void setGiftMsg(String gft) {
        this.giftMsg = gft;
    }

    public void setGiftProd(String gftP) {
        this.giftProd = gftP;
    }

    public void setGiftAmount(String gftA) {
        this.giftAmount = gftA;
    }

    public void setPromoContentId(String pcid) {
        this.promoContentId = pcid;
    }

    public void setPromoStatus(String pst) {
        this.promoStatus = pst;
    }

    public void setPromoExpireAt(String puat) {
        this.promoExpireAt = puat;
    }

    public void setPromoAlias(String pal) {
        this.promoAlias = pal;
    }

    public void setPromoName(String pan) {
        this.promoName = pan;
    }

    public void setPromoComment(String pco) {
        this.promoComment = pco;
    }
}
