/*
 * Parses promotion offers from Gson JSON, from either an object or raw text. populate reads the
 * required keys unconditionally and the logo, active count, places and localized name only when
 * present. parseAll turns an array into promotions, and parseActive also drops those whose active
 * count is "0". getDisplayName prefers the localized name over the plain name.
 */
package com.bravilia.android.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.LocalizedNameParser;

public class Promotion implements Serializable {
    /**
     * Prices, days and flags are stored as strings as received. updatedAt and createdAt are never
     * read from JSON, so they stay null unless set.
     */
    private String updatedAt, priceUsd, priceUah, name, active, days, alias, id, createdAt;
    private String logo = "", logoUrl = "";
    private boolean hasLogo;
    private String rawJson;
    private String activeUserPromotionCount;
    private String localizedName;
    private ArrayList<Category> places;

    public Promotion(JsonObject jsonPromo) {
        populate(jsonPromo);
    }

    public Promotion(String promoJson) {
        JsonObject jsonPromo = new JsonParser().parse(promoJson).getAsJsonObject();
        populate(jsonPromo);
    }

    /**
     * Required keys have no guard: a missing key makes get return null and a JSON null makes
     * getAsString throw, so the promotion cannot be built.
     */
    private void populate(JsonObject jsonPromo) {
        setPriceUah(jsonPromo.get("price_uah").getAsString());
        setPriceUsd(jsonPromo.get("price_usd").getAsString());
        setDays(jsonPromo.get("days").getAsString());
        setAlias(jsonPromo.get("alias").getAsString());
        setActive(jsonPromo.get("active").getAsString());
        setName(jsonPromo.get("name").getAsString());
        setId(jsonPromo.get("id").getAsString());
        setRawJson(jsonPromo.toString());

        // Only the value "1" counts as having a logo; an absent key leaves hasLogo false.
        if (jsonPromo.has("has_logo")) {
            setHasLogo(jsonPromo.get("has_logo").getAsString().equals("1"));
        }

        // The logo fields are read only when hasLogo is true; otherwise they keep their ""
        // defaults, so getIconUrl returns "".
        if (isHasLogo()) {
            if (jsonPromo.has("logo") && !jsonPromo.get("logo").isJsonNull()) {
                setLogo(jsonPromo.get("logo").getAsString());
            }
            if (jsonPromo.has("logo_url") && !jsonPromo.get("logo_url").isJsonNull()) {
                setLogoUrl(jsonPromo.get("logo_url").getAsString());
            }
        }

        // Tested only for presence; without this key the count stays null.
        if (jsonPromo.has("active_user_promotion_count")) {
            setActiveUserPromotionCount(jsonPromo.get("active_user_promotion_count").getAsString());
        }

        // Places are read only when the key exists and is not JSON null; otherwise getPlaces
        // returns null.
        if (jsonPromo.has("promotion_places") && !jsonPromo.get("promotion_places").isJsonNull()) {
            setPlaces(Category.fromJsonArray(jsonPromo.getAsJsonArray("promotion_places")));
        }

        // The language-keyed name text is converted by LocalizedNameParser when set, and its
        // result replaces the plain name in getDisplayName whenever it is non-null.
        if (jsonPromo.has("name_lang_json") && !jsonPromo.get("name_lang_json").isJsonNull()) {
            setLocalizedName(jsonPromo.get("name_lang_json").getAsString());
        }
    }

    /**
     * Each element must carry active_user_promotion_count; otherwise the count is null and the
     * equals call below throws.
     */
    public static ArrayList<Promotion> parseActive(JsonArray promotionsJsonArray) {
        ArrayList<Promotion> promos = new ArrayList<>();

        for (int i = 0; i < promotionsJsonArray.size(); i++) {
            Promotion promotion = new Promotion(promotionsJsonArray.get(i).getAsJsonObject());
            // Compares text, not numbers: counts "0" and "2" keep only the second promotion, and
            // "00" would be kept.
            if (!promotion.getActiveUserPromotionCount().equals("0")) {
                promos.add(promotion);
            }
        }
        return promos;
    }

    /**
     * Keeps every element regardless of its active count; each element must be a JSON object.
     */
    public static ArrayList<Promotion> parseAll(JsonArray promotionsJsonArray) {
        ArrayList<Promotion> promos = new ArrayList<>();

        for (int i = 0; i < promotionsJsonArray.size(); i++) {
            promos.add(new Promotion(promotionsJsonArray.get(i).getAsJsonObject()));
        }
        return promos;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocalizedName(String nameLangJson) {
        this.localizedName = new LocalizedNameParser().parse(nameLangJson);
    }

    public void setPriceUah(String priceUah) {
        this.priceUah = priceUah;
    }

    public void setPriceUsd(String priceUsd) {
        this.priceUsd = priceUsd;
    }

    public void setPlaces(ArrayList<Category> places) {
        this.places = places;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getActive() {
        return active;
    }

    public String getActiveUserPromotionCount() {
        return activeUserPromotionCount;
    }

    public String getAlias() {
        return alias;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDays() {
        return days;
    }

    public String getId() {
        return id;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Falls back to the plain name when no localized name was set or the parser gave null.
     */
    public String getDisplayName() {
        return localizedName == null ? name : localizedName;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getPriceUah() {
        return priceUah;
    }

    public String getPriceUsd() {
        return priceUsd;
    }

    public ArrayList<Category> getPlaces() {
        return places;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isHasLogo() {
        return hasLogo;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setActiveUserPromotionCount(String activeUserPromotionCount) {
        this.activeUserPromotionCount = activeUserPromotionCount;
    }

    @Override
    public String toString() {
        return "ClassPojo [price_usd = " + priceUsd + ", updated_at = " + updatedAt + ", price_uah = " + priceUah + ", name = " + name + ", alias = " + alias + ", days = " + days + ", active = " + active + ", created_at = " + createdAt + ", id = " + id + "]";
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setHasLogo(boolean hasLogo) {
        this.hasLogo = hasLogo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    // Other names the promotion screens use: the logo, the shown name and the kind (alias).
    public String getIconUrl() {
        // These alias getters return the same values as getLogoUrl, getDisplayName and getAlias.
        return logoUrl;
    }

    public String getTitle() {
        return getDisplayName();
    }

    public String getType() {
        return alias;
    }
}
