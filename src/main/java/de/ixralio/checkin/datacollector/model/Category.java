/*
 * Sugar ORM record for a category. Gson fills it from a sync response using the JSON keys
 * category_id and short, and it is looked up locally by its server-side id.
 */
package de.ixralio.checkin.datacollector.model;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.List;

public class Category extends SugarRecord {
    /**
     * The server-side id, separate from the row id that getId returns; queries use its column name
     * category_id.
     */
    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("short")
    private String shortName;

    private String name;

    public Category() { }

    public Category(int categoryId, String shortName, String name) {
        this.categoryId = categoryId;
        this.shortName = shortName;
        this.name = name;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matches on the server id, not the row id. The first row wins if several share it, and null
     * means none is stored.
     */
    public static Category getCategoryById(int category) {
        List<Category> categories = Category.find(Category.class, "category_id = ?", String.valueOf(category));
        if(!categories.isEmpty()) {
            return categories.get(0);
        }

        return null;
    }

    @Override
    public String toString() {
        return "id:" + this.getId() + ", categoryId: " + this.getCategoryId() + ", shortName: " + this.getShortName() + ", name: " + this.getName();
    }
}
