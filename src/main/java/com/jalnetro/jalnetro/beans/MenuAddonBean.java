package com.jalnetro.jalnetro.beans;

import com.google.gson.annotations.SerializedName;
import com.jalnetro.jalnetro.other.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One addon group of a menu category or dish, filled from the menu JSON via the serialized names.
 * When the group is price level one, its items are the dish's price levels (e.g. sizes).
 */
public class MenuAddonBean {

    @SerializedName("title")
    private String mTitle;
    @SerializedName("isPriceLevelOne")
    private boolean mIsPriceLevelOne;
    @SerializedName("restaurantMenuAddonItems")
    private ArrayList<MenuAddonItem> mMenuAddonItems = new ArrayList<MenuAddonItem>();

    public String getTitle() {
        return mTitle;
    }

    public boolean isPriceLevelOne() {
        return mIsPriceLevelOne;
    }

    /**
     * The live item list, never null, so sorting it and setting price positions stick.
     */
    public List<MenuAddonItem> getMenuAddonItems() {
        // A JSON null leaves the field null, so it is replaced here on first read.
        if (mMenuAddonItems == null) {
            mMenuAddonItems = new ArrayList<MenuAddonItem>();
        }
        return mMenuAddonItems;
    }

    public boolean isRestaurantMenuAddonItemsEmpty() {
        // Unlike the getter, this never creates the list.
        return mMenuAddonItems == null || mMenuAddonItems.isEmpty();
    }

    /**
     * An item that knows only its id, as favourites send it: no title, price 0.
     */
    public MenuAddonItem newItemInstanse(int id) {
        MenuAddonItem item = new MenuAddonItem();
        item.mId = id;
        return item;
    }

    /**
     * An item as the order history sends it.
     */
    public MenuAddonItem newItemInstanse(int id, String title, float price) {
        MenuAddonItem item = newItemInstanse(id);
        item.mTitle = title;
        item.mPrice = price;
        return item;
    }

    /**
     * One choice of an addon group. Two items are equal when their ids are, so ordered addon sets
     * can be looked up by list equality whatever prices were set on them since.
     */
    public static class MenuAddonItem implements Comparable<MenuAddonItem> {

        @SerializedName("restaurantMenuAddonItemId")
        private Integer mId;
        @SerializedName("title")
        private String mTitle;
        /**
         * The current price; setPrice overwrites it, e.g. with the dish's price for a size.
         */
        @SerializedName("price")
        private float mPrice;
        /**
         * The price per dish price level; optional, absent levels fall back to the current price.
         */
        @SerializedName("prices")
        private ArrayList<Float> mPrices;
        @SerializedName("orderBy")
        private int mOrderBy;
        /**
         * 0 for items of a price-level-one group, -1 for all others. Not part of the JSON.
         */
        private transient int mPricePosition = -1;

        public MenuAddonItem() {
        }

        /**
         * A copy, so an ordered addon set keeps its prices when the shared menu items are repriced.
         */
        MenuAddonItem(MenuAddonItem other) {
            mId = other.mId;
            mTitle = other.mTitle;
            mPrice = other.mPrice;
            // The price list is shared with the original, not duplicated; only the single fields
            // are independent.
            mPrices = other.mPrices;
            mOrderBy = other.mOrderBy;
            mPricePosition = other.mPricePosition;
        }

        public Integer getRestaurantMenuAddonItemId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * -1 gives the current price; k >= 0 gives the price at the dish's price level k, or the
         * current price when the item has no price for that level.
         */
        public float getPrice(int pricePosition) {
            // Short lists and null entries fall back: with prices [4.0, null], level 1 gives the
            // current price.
            if (pricePosition >= 0 && mPrices != null && pricePosition < mPrices.size()
                    && mPrices.get(pricePosition) != null) {
                return mPrices.get(pricePosition);
            }
            return mPrice;
        }

        public void setPrice(float price) {
            mPrice = price;
        }

        public int getPricePosition() {
            return mPricePosition;
        }

        public void setPricePosition(int pricePosition) {
            mPricePosition = pricePosition;
        }

        public int getOrderBy() {
            return mOrderBy;
        }

        /**
         * The addon of an order line, in the shape the order history gives back.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", mId);
            json.put("title", mTitle);
            // Passed through cents, so the price carries no finer part than a cent.
            json.put("price", Util.centsToDouble(Util.doubleToCents(getPrice(-1))));
            return json;
        }

        @Override
        public int compareTo(MenuAddonItem another) {
            // Ascending by orderBy, compared without subtracting so large values cannot overflow.
            return mOrderBy < another.mOrderBy ? -1 : (mOrderBy == another.mOrderBy ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MenuAddonItem)) {
                return false;
            }
            Integer otherId = ((MenuAddonItem) o).mId;
            // Two items without an id are equal; hashCode gives 0 for them to match.
            return mId == null ? otherId == null : mId.equals(otherId);
        }

        @Override
        public int hashCode() {
            return mId == null ? 0 : mId.hashCode();
        }
    }
}
