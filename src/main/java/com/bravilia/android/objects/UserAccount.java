/*
 * Holds a user's profile parsed from an org.json object and saves the session-related parts. The
 * JSON constructor fills fields key by key. save then copies them into the "settings" shared
 * preferences and into BadgeCounters, and redirectIfRestricted sends the signed-in user to the ban
 * or email-verification screen. Both methods return this, so they can be chained after
 * construction. String fields default to "" so emptiness checks need no null checks; id is the
 * exception and starts null.
 */
package com.bravilia.android.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.registration.VerificationEmail;
import com.bravilia.android.support.BadgeCounters;
import com.bravilia.android.support.GlobalApplication;

import java.io.Serializable;

import org.json.JSONObject;

public class UserAccount implements Serializable {

    private String name = "";
    private String username = "";
    private String avatar = "";
    private String status = "";
    private String lastName = "";
    private String bio = "";
    private String country = "";
    private String region = "";
    private String city = "";
    private String website = "";
    private String cover = "";
    private String followers = "";
    private String timeRead = "";
    private String doUserFollow = "";
    private String mute = "";
    private String createdAt = "";
    private String birthday = "";
    private String nickname = "";
    private String languages = "";
    /**
     * profit defaults to "0" rather than "", so save stores "0" when no profit was parsed.
     */
    private String profit = "0";
    private String lastLogin = "";
    private boolean active = false;

    private String token = "";
    /**
     * Unlike the other strings, id has no default and stays null until set. save calls isEmpty on
     * it, so it must be set before save runs.
     */
    private String id;
    private String email = "";
    private String countNotRead = "";

    private boolean banned = false;
    private boolean editor = false;
    private boolean moderator = false;
    private boolean needsEmailVerification = false;

    private String sumTimeReadMyBooks = "";

    public String getCountry() {
        return country;
    }

    public boolean isBanned() {
        return banned;
    }

    public boolean isEditor() {
        return editor;
    }

    public boolean isModerator() {
        return moderator;
    }

    public boolean needsEmailVerification() {
        return needsEmailVerification;
    }

    public boolean isActive(){
        return active;
    }

    /**
     * Each string is written only when it is non-empty, so a blank value leaves the previously
     * stored entry in place rather than clearing it, while the four flags are always written. For
     * example, an account parsed without a token keeps the token stored by an earlier save.
     */
    public UserAccount save(){

        Context c = GlobalApplication.getAppContext();
        SharedPreferences.Editor editor = c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

        if (!getId().isEmpty()) editor.putString("id", getId());
        // The email is stored under the key id3.
        if (!getEmail().isEmpty()) editor.putString("id3", getEmail());
        if (!getUsername().isEmpty()) editor.putString("login_username", getUsername());
        if (!getName().isEmpty()) editor.putString("name", getName());
        // The avatar goes to BadgeCounters, which keeps it as login_avatar_url.
        if (!getAvatar().isEmpty()) BadgeCounters.setAvatarUrl(getAvatar());
        if (!getBirthday().isEmpty()) editor.putString("login_birthday", getBirthday());
        if (!getLanguages().isEmpty()) editor.putString("languages_content", getLanguages());
        if (!getToken().isEmpty()) editor.putString("token", getToken());
        // Only null is skipped here, so an empty profit overwrites the stored one with "".
        if (getProfit() != null) editor.putString("login_profit", getProfit());

        editor.putBoolean("login_banned", isBanned());
        editor.putBoolean("login_is_editor", isEditor());
        editor.putBoolean("login_is_moderator", isModerator());
        editor.putBoolean("login_need_verification_email", needsEmailVerification()) ;

        // A non-empty count_not_read must be a whole number, or parseInt throws
        // NumberFormatException. The throw comes before apply, so none of the queued preference
        // edits are saved.
        if (countNotRead != null && !countNotRead.isEmpty()) BadgeCounters.setMessagesCount(Integer.parseInt(countNotRead));

        // apply commits all queued edits together: readers in this process see them at once, and
        // the disk write happens in the background.
        editor.apply();

        return this;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountNotRead(String countNotRead) {
        this.countNotRead = countNotRead;
    }

    public void setDoUserFollow(String doUserFollow) {
        this.doUserFollow = doUserFollow;
    }

    public void setEditor(boolean editor) {
        this.editor = editor;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /** The Facebook link is kept in bio, where the profile screens read it. */
    public void setFacebook(String facebook) {
        this.bio = facebook;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public void setTimeRead(String timeRead) {
        this.timeRead = timeRead;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Acts only when the stored session id equals this account's id, so viewing another user's
     * profile never redirects, and a null id never matches.
     */
    public UserAccount redirectIfRestricted() {
        /**
         * When profile belongs to me and I am banned or need verification, take me to banned/verification_email activity
         */

        Context c = GlobalApplication.getAppContext();

        if (c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "").equals(getId())) {

            // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
            // starts these screens. FLAG_ACTIVITY_CLEAR_TASK removes the existing task, so Back
            // cannot return to the screens that were open.
            if (isBanned()) c.startActivity(new Intent(c, Banned.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // The two checks are independent, so an account that is both banned and unverified
            // starts both activities.
            if (needsEmailVerification())
                c.startActivity(new Intent(c, VerificationEmail.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        }

        return this;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public String getRegion() {
        return region;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setNeedsEmailVerification(boolean needsEmailVerification) {
        this.needsEmailVerification = needsEmailVerification;
    }

    public String getWebsite() {
        return website;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCity() {
        return city;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCountNotRead() {
        return countNotRead;
    }

    public void setProfit(String profit) {
        this.profit = profit;
    }

    public String getDoUserFollow() {
        return doUserFollow;
    }

    public void setSumTimeReadMyBooks(String sumTimeReadMyBooks) {
        this.sumTimeReadMyBooks = sumTimeReadMyBooks;
    }

    public String getEmail() {
        return email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBio() {
        return bio;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMute() {
        return mute;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public String getFollowers() {
        return followers;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimeRead() {
        return timeRead;
    }

    public String getNickname() {
        return nickname;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLanguages() {
        return languages;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getStatus() {
        return status;
    }

    public String getProfit() {
        return profit;
    }

    public String getSumTimeReadMyBooks() {
        return sumTimeReadMyBooks;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public UserAccount(){}

    /**
     * Sets only these four fields, and every other field keeps its default. The avatar is taken as
     * given, not built into a URL.
     */
    public UserAccount(String id, String name, String username, String avatar){
        this.id = id;
        this.name = name;
        this.username = username;
        this.avatar = avatar;
    }

    /**
     * Reads only the keys that are present. Any exception is printed and swallowed, which leaves
     * fields set before the failure in place and the rest at their defaults.
     */
    public UserAccount(JSONObject json) {
        try {

            if (json.has("id")) setId(json.getString("id"));

            if (json.has("username")) setUsername(json.getString("username"));

            // org.json getString turns a JSON null into the text "null", hence the string
            // comparisons. The name is first name, a space, then last name: "Ann" and "null" give
            // "Ann ". Two "null" values give "", and a name that is empty or a single space falls
            // back to the username.
            if (json.has("first_name") && json.has("last_name")){

                setName("");

                if (!json.getString("first_name").equals("null")){
                    setName(json.getString("first_name").trim() + " ");
                }

                if (!json.getString("last_name").equals("null")){
                    setName(getName() + json.getString("last_name").trim());
                }

                if (getName().equals(" ") || getName().isEmpty()) setName(getUsername());

            }

            // The avatar URL uses the id read above, so id must be parsed first; without an id the
            // path contains the text "null".
            if (json.has("avatar") && !json.getString("avatar").isEmpty())
                setAvatar("https://www.library.example/uploads/user_" + getId() + "/avatar/" + json.getString("avatar"));

            if (json.has("last_login")) setLastLogin(json.getString("last_login"));

            if (json.has("followers")) setFollowers(json.getString("followers"));
            if (json.has("do_user_follow")) setDoUserFollow(json.getString("do_user_follow"));

            if (json.has("email")) setEmail(json.getString("email"));

            if (json.has("birthday")) setBirthday(json.getString("birthday"));
            if (json.has("languages")) setLanguages(json.getString("languages"));
            if (json.has("token")) setToken(json.getString("token"));

            if (json.has("profit")) setProfit(json.getString("profit"));

            // banned, editor and moderator are true only for the exact text "1"; any other value,
            // such as "true", gives false.
            if (json.has("banned")) setBanned(json.getString("banned").equals("1"));

            if (json.has("editor")) setEditor(json.getString("editor").equals("1"));

            if (json.has("moderator")) setModerator(json.getString("moderator").equals("1"));

            // Verification is required only when email_verified_at is exactly "0"; a timestamp or
            // the text "null" leaves the flag false.
            if (json.has("email_verified_at")) setNeedsEmailVerification(json.getString("email_verified_at").equals("0"));

            if (json.has("count_not_read")) setCountNotRead(json.getString("count_not_read"));

            if (json.has("sum_time_read_mybooks")) setSumTimeReadMyBooks(json.getString("sum_time_read_mybooks"));

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
