/*
 * Builds saved bank card records from server JSON and exposes them to Android data binding.
 * parseCards takes a whole response body, walks down to data.cards and hands that array to
 * parseList, which builds one card per element through the JsonObject constructor and parseJson.
 * parseJson copies each field it finds and keeps the raw object text in json, and isDefaultPay
 * turns the bindable defaultPay string into a boolean.
 */
package com.bravilia.android.objects;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.bravilia.android.support.CacheCleaner;

import java.util.ArrayList;
import java.util.List;

public class BankCard extends BaseObservable {

    private String id;
    private String userId;
    private String cardMask;
    private String paySystem;
    private String defaultPay;

    /**
     * Text form of the object the card was parsed from, kept alongside the parsed fields.
     */
    private String json;

    public BankCard(JsonObject bankCardObj){
        parseJson(bankCardObj);
    }

    /**
     * The text must parse to a JSON object; anything else makes getAsJsonObject throw.
     */
    public BankCard(String transactionJson){
        JsonParser jsonParser = new JsonParser();
        JsonObject transactionObj = jsonParser.parse(transactionJson).getAsJsonObject();

        parseJson(transactionObj);
    }

    /**
     * Every element must be a JSON object; cards come back in array order, and an empty array
     * gives an empty list.
     */
    public static List<BankCard> parseList(JsonArray transArray){
        List<BankCard> trans = new ArrayList<BankCard>();

        for(int i=0;i<transArray.size();i++){

            BankCard transaction = new BankCard(transArray.get(i).getAsJsonObject());

            trans.add(transaction);
        }

        return trans;
    }

    /**
     * Null or empty input, or a JsonSyntaxException, yields an empty list; a body missing data or
     * data.cards ends in a NullPointerException, which propagates to the caller.
     */
    public static List<BankCard> parseCards(String json){
        List<BankCard> bankCards = new ArrayList<BankCard>();

        if(json != null && !json.isEmpty()){
            JsonParser jsonParser = new JsonParser();

            try{
                JsonObject cardObject = jsonParser.parse(json).getAsJsonObject();
                JsonObject cardDataObject = cardObject.getAsJsonObject("data");
                JsonArray cardsArray = cardDataObject.getAsJsonArray("cards");
                bankCards = parseList(cardsArray);

            }catch(JsonSyntaxException e){
                e.printStackTrace();
            }
        }
        return bankCards;
    }

    private void parseJson(JsonObject cardObj){
        if(cardObj != null){
            // id is required, while user_id and card_mask only need to be checked for presence; a
            // JSON null under any of them makes getAsString throw.
            setId(cardObj.get("id").getAsString());

            if(cardObj.has("user_id"))
                setUserId(cardObj.get("user_id").getAsString());

            if(cardObj.has("card_mask"))
                setCardMask(cardObj.get("card_mask").getAsString());

            if(CacheCleaner.hasValue(cardObj,"pay_system"))
                setPaySystem(cardObj.get("pay_system").getAsString());

            // Without a default_pay value the card is stored as "0", so isDefaultPay reports
            // false.
            if(CacheCleaner.hasValue(cardObj,"default_pay"))
                setDefaultPay(cardObj.get("default_pay").getAsString());
            else
                setDefaultPay("0");

            setJson(cardObj.toString());
        }
    }

    public String getCardMask() {
        return cardMask;
    }

    @Bindable
    public String getDefaultPay() {
        return defaultPay;
    }

    public String getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    public String getPaySystem() {
        return paySystem;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDefaultPay() {
        // True only for the exact string "1"; "0" or "true" give false.
        return (CacheCleaner.valueOrNull(this.defaultPay) != null && this.defaultPay.equals("1"));
    }

    public void setCardMask(String cardMask) {
        this.cardMask = cardMask;
    }

    public void setDefaultPay(String defaultPay) {
        this.defaultPay = defaultPay;
        // Raises a data-binding property change after storing the new value.
        notifyPropertyChanged(8);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setPaySystem(String paySystem) {
        this.paySystem = paySystem;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString()
    {
        return "Card{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", cardMask='" + cardMask + '\'' +
                ", paySystem='" + paySystem + '\'' +
                ", defaultPay='" + defaultPay + '\'' +
                '}';
    }

    /**
     * Field-by-field copy, including json; it sends no binding notifications and starts with no
     * observers of its own.
     */
    public BankCard(BankCard card){
        this.id = card.getId();
        this.userId = card.getUserId();
        this.cardMask = card.getCardMask();
        this.paySystem = card.getPaySystem();
        this.defaultPay = card.getDefaultPay();
        this.json = card.getJson();
    }
}
