/*
 * Holds a user profile parsed from Gson JSON and exposes it to data-binding layouts through
 * BaseObservable. Both constructors call parseFields. It fills only the id, full name, username,
 * avatar URL, follower counts, reading time and last login, and keeps the raw JSON. The other
 * social and profile fields stay null unless their setters are called. Only the two follower-count
 * setters notify observers, so changing any other field after binding sends no change notice.
 */
package com.bravilia.android.objects;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.GlobalApplication;

public class UserProfile2 extends BaseObservable
{
    private String youtube;

    private String gender;

    private String languages;

    private String last_login;

    private String twitter;

    private String last_name;

    private String bio;

    private String google;

    private String instagram;

    private String avatar;

    private String verifed;

    private String cover;
    
    private String site;

    private String full_name;

    private String avatar_url;

    private String vk;

    private String id;

    private String facebook;

    private String first_name;

    private String avatar_full;

    private String email;

    private String username;

    private String followers_records_count;


    private String is_follower_count;

    private String sum_time_read_book;

    /**
     * Derived from sum_time_read_book by setSumTimeReadBook, so the two stay in step only when the
     * raw value is set through that setter.
     */
    private String formatted_read_time;

    private String json;
    
    public UserProfile2(JsonObject obj){
        parseFields(obj);
    }

    /**
     * A null object leaves every field null, including json. id, full_name, username and
     * avatar_url must be present and non-null, or get and getAsString throw and construction
     * fails.
     */
    private void parseFields(JsonObject obj) {
        if (obj != null) {
            setId(obj.get("id").getAsString());
            setFullName(obj.get("full_name").getAsString());
            setUsername(obj.get("username").getAsString());
            setAvatarUrl(obj.get("avatar_url").getAsString());
            // These keys are optional, but when present their values must be non-null, since
            // getAsString on a JSON null throws.
            if (obj.has("followers_records_count")) setFollowersRecordsCount(obj.get("followers_records_count").getAsString());
            if (obj.has("is_follower_count")) setIsFollowerCount(obj.get("is_follower_count").getAsString());
            if (obj.has("sum_time_read_book")) setSumTimeReadBook(obj.get("sum_time_read_book").getAsString());
            // last_login is read only when CacheCleaner.hasValue accepts the key, unlike the plain
            // has checks above.
            if (CacheCleaner.hasValue(obj, "last_login")) setLastLogin(obj.get("last_login").getAsString());
            
            setJson(obj.toString());
        }
    }

    public UserProfile2(String json){
        
        // Throws if the text is not valid JSON or its top level is not an object.
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        parseFields(obj);
    }

    public String getVk (){
        return vk;
    }

    public String getYoutube (){
        return youtube;
    }

    public void setAvatar (String avatar){
        this.avatar = avatar;
    }

    public void setAvatarFull (String avatarFull){
        this.avatar_full = avatarFull;
    }

    public void setAvatarUrl (String avatarUrl){
        this.avatar_url = avatarUrl;
    }

    public void setBio (String bio){
        this.bio = bio;
    }

    public void setCover (String cover){
        this.cover = cover;
    }

    public void setEmail (String email){
        this.email = email;
    }

    public void setFacebook (String facebook){
        this.facebook = facebook;
    }

    public void setFirstName (String firstName){
        this.first_name = firstName;
    }

    @Bindable
    public String getFollowersRecordsCount(){
        return followers_records_count;
    }

    /**
     * Unlike the plain setters, this calls notifyPropertyChanged after storing, so observers
     * registered on this object are told the value changed.
     */
    public void setFollowersRecordsCount(String followersRecordsCount){
        this.followers_records_count = followersRecordsCount;
        notifyPropertyChanged(10);
    }

    public void setFullName (String fullName){
        this.full_name = fullName;
    }

    public void setGender (String gender){
        this.gender = gender;
    }

    public void setGoogle (String google){
        this.google = google;
    }

    public void setId (String id){
        this.id = id;
    }

    public void setInstagram (String instagram){
        this.instagram = instagram;
    }

    @Bindable
    public String getIsFollowerCount(){ return is_follower_count; }

    /**
     * Follows the same store-then-notify order as setFollowersRecordsCount, with its own property
     * id.
     */
    public void setIsFollowerCount(String isFollowerCount){
        this.is_follower_count = isFollowerCount;
        notifyPropertyChanged(12);
    }


    public void setJson (String json)
    {
        this.json = json;
    }

    public void setLanguages (String languages){
        this.languages = languages;
    }

    public void setLastLogin (String lastLogin){
        this.last_login = lastLogin;
    }

    public void setLastName (String lastName){
        this.last_name = lastName;
    }

    public void setSite (String site){
    	this.site = site;
    }
    
    /**
     * Also rebuilds formatted_read_time through DateFormatter with the application context.
     * String.valueOf turns a null argument into the text "null" before it is formatted.
     */
    public void setSumTimeReadBook(String sum_time_read_book) {
        this.sum_time_read_book = sum_time_read_book;
        setFormattedReadTime(DateFormatter.getInstance().formatReadingTime(String.valueOf(sum_time_read_book), GlobalApplication.getAppContext()));
    }

    public void setFormattedReadTime(String formatted_read_time) {
        this.formatted_read_time = formatted_read_time;
    }

    public void setTwitter (String twitter){
        this.twitter = twitter;
    }

    public void setUsername (String username){
        this.username = username;
    }

    public void setVerified (String verifed){
        this.verifed = verifed;
    }

    public void setVk (String vk){
        this.vk = vk;
    }

    public void setYoutube (String youtube){
        this.youtube = youtube;
    }

    public String getAvatar (){
        return avatar;
    }

    public String getAvatarFull (){return avatar_full;}
    
    public String getAvatarUrl (){
        return avatar_url;
    }

    public String getBio (){
        return bio;
    }

    public String getCover (){
        return cover;
    }
    
    public String getEmail (){
        return email;
    }

    public String getFacebook (){
        return facebook;
    }

    public String getFirstName (){
        return first_name;
    }

    public String getFullName(){
        return full_name;
    }

    /**
     * Returns full_name, the same value as getFullName.
     */
    public String getName() {
        return full_name;
    }

    public String getGender (){
        return gender;
    }

    public String getGoogle (){
        return google;
    }

    public String getId (){
        return id;
    }

    public String getInstagram(){
        return instagram;
    }

    public String getJson ()
    {
        return json;
    }

    public String getLanguages (){
        return languages;
    }

    public String getLastLogin (){
        return last_login;
    }

    public String getLastName(){
        return last_name;
    }
    
    public String getSite () {
    	return site;
    }

    public String getSumTimeReadBook() {
        return sum_time_read_book;
    }

    public String getFormattedReadTime() {
        return formatted_read_time;
    }

    public String getTwitter (){
        return twitter;
    }

    public String getUsername (){
        return username;
    }

    public String getVerified (){
        return verifed;
    }

    @Override
    public String toString(){
        // Omits the follower counts, reading time and raw JSON.
        return "ClassPojo [youtube = "+youtube+", gender = "+gender+", languages = "+languages+", last_login = "+last_login+", twi = "+twitter+", last_name = "+last_name+", bio = "+bio+", google = "+google+", instagram = "+instagram+", avatar = "+avatar+", verifed = "+verifed+", cover = "+cover+", site = "+site+", full_name = "+full_name+", avatar_url = "+avatar_url+", vk = "+vk+", id = "+id+", fb = "+facebook+", first_name = "+first_name+", avatar_full = "+avatar_full+", email = "+email+", username = "+username+"]";
    }

}
