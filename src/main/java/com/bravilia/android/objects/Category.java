/*
 * Builds category records from server JSON, keeping the alias, name, id, an optional localized
 * name and the raw JSON text. The raw text lets the String constructor parse the same fields again
 * later. Both constructors go through parseFields. Created and updated times are never filled from
 * JSON and stay null unless their setters are called.
 */
package com.bravilia.android.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import unnamed.LocalizedNameParser;

public class Category{
	
	private String updated_at;

	private String name;

	private String alias;

	private String created_at;

	private String id;
	
	private String localizedName;
	
	private String json;
	
	/**
	 * Every element must be a JSON object, or getAsJsonObject throws. An empty array gives an
	 * empty list.
	 */
	public static ArrayList<Category> fromJsonArray(JsonArray cats){
		
		ArrayList<Category> categories = new ArrayList<>();
		for (int i = 0; i < cats.size(); i++) {
			JsonObject obj = cats.get(i).getAsJsonObject();
			categories.add(new Category(obj));
		}
		
		return categories;
	}

	public Category(JsonObject obj) {
		parseFields(obj);
	}

	/**
	 * alias, name and id must be present and non-null. A missing key makes get return null, and a
	 * JSON null cannot give a string, so either case throws and no Category is built.
	 */
	private void parseFields(JsonObject obj) {
		setAlias(obj.get("alias").getAsString());
		setName(obj.get("name").getAsString());
		setId(obj.get("id").getAsString());

		// name_lang_json is optional. When it is absent or null, localizedName stays null and
		// getDisplayName falls back to name.
		if (obj.has("name_lang_json")) {
			if (!obj.get("name_lang_json").isJsonNull()) {
				setLocalizedName(obj.get("name_lang_json").getAsString());
			}
		}

		// Keeps the whole object's text so getJson can be passed to the String constructor to
		// parse the same fields again.
		setJson(obj.toString());
	}

	public Category(String json) {
		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(json).getAsJsonObject();
		parseFields(obj);
	}

	public String getAlias() {
		return alias;
	}

	public String getCreatedAt() {
		return created_at;
	}

	public String getId() {
		return id;
	}

	public String getJson () {
		return json;
	}

	/**
	 * Localized name when available, otherwise the plain name.
	 */
	public String getDisplayName(){
		return (localizedName == null ? name : localizedName);
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public String getUpdatedAt ()
	{
		return updated_at;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJson (String json) {
		this.json = json;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocalizedName(String localizedName) {
		this.localizedName = new LocalizedNameParser().parse(localizedName);
	}

	public void setUpdatedAt(String updated_at) {
		this.updated_at = updated_at;
	}

	@Override
	public String toString() {
		// Leaves out the localized name and the raw JSON.
		return "ClassPojo [updated_at = " + updated_at + ", name = " + name + ", alias = " + alias + ", created_at = " + created_at + ", id = " + id + "]";
	}
}
