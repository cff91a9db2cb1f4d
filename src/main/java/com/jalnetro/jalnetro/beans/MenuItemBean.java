package com.jalnetro.jalnetro.beans;

import com.google.gson.annotations.SerializedName;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dish of the menu, filled from the menu JSON via the serialized names, together with what the
 * user ordered of it: a quantity per addon set, in the order the sets were first added.
 */
public class MenuItemBean implements Comparable<MenuItemBean> {

    /**
     * Gson fills the serialized fields by name. Orders live only in mOrdered, which is transient,
     * so Gson neither reads nor writes them.
     */
    @SerializedName("restaurantMenuItemId")
    private long mRestaurantMenuItemId;
    @SerializedName("restaurantMenuCategoryId")
    private long mRestaurantMenuCategoryId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("price")
    private float mPrice;
    /**
     * The dish's price per price level (e.g. per size); optional, absent levels use mPrice.
     */
    @SerializedName("prices")
    private ArrayList<Float> mPrices;
    @SerializedName("orderBy")
    private int mOrderBy;
    @SerializedName("hasOwnAddons")
    private boolean mHasOwnAddons;
    @SerializedName("restaurantMenuAddons")
    private ArrayList<MenuAddonBean> mAddons = new ArrayList<MenuAddonBean>();

    /**
     * Ordered quantity per addon set. A key is a copy of the chosen addons, so later repricing of
     * the shared menu addons does not change what was ordered; no addons is the empty list.
     */
    private final transient LinkedHashMap<List<MenuAddonBean.MenuAddonItem>, Integer> mOrdered =
            new LinkedHashMap<List<MenuAddonBean.MenuAddonItem>, Integer>();

    public long getRestaurantMenuItemId() {
        return mRestaurantMenuItemId;
    }

    public void setRestaurantMenuItemId(long restaurantMenuItemId) {
        mRestaurantMenuItemId = restaurantMenuItemId;
    }

    public long getRestaurantMenuCategoryId() {
        return mRestaurantMenuCategoryId;
    }

    public void setRestaurantMenuCategoryId(long restaurantMenuCategoryId) {
        mRestaurantMenuCategoryId = restaurantMenuCategoryId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Never null; a dish without a description gives "".
     */
    public String getDescription() {
        return mDescription == null ? "" : mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * -1 gives the base price; k >= 0 gives the price at price level k, i.e. for the k-th item of
     * the dish's price-level-one addon group, or the base price when there is none for that level.
     */
    public double getPrice(int pricePosition) {
        // A null entry or a list shorter than the level also falls back to mPrice, so the prices
        // list may be sparse.
        if (pricePosition >= 0 && mPrices != null && pricePosition < mPrices.size()
                && mPrices.get(pricePosition) != null) {
            return mPrices.get(pricePosition);
        }
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public void setOrderBy(int orderBy) {
        mOrderBy = orderBy;
    }

    /**
     * When true, only the dish's own addon groups apply; otherwise those of its category.
     */
    public boolean isHasOwnAddons() {
        return mHasOwnAddons;
    }

    /**
     * The dish's own addon groups; the live list, never null.
     */
    public List<MenuAddonBean> getAddons() {
        // A JSON null overwrites the initial list, so it is put back here.
        if (mAddons == null) {
            mAddons = new ArrayList<MenuAddonBean>();
        }
        return mAddons;
    }

    /**
     * Every item of the dish's own addon groups, in a new list.
     */
    public List<MenuAddonBean.MenuAddonItem> getAllAddonItems() {
        List<MenuAddonBean.MenuAddonItem> res = new ArrayList<MenuAddonBean.MenuAddonItem>();
        for (MenuAddonBean addon : getAddons()) {
            res.addAll(addon.getMenuAddonItems());
        }
        return res;
    }

    /**
     * Adds qty units with exactly this addon set; null is the same as no addons.
     */
    public void addItemWithAddon(int qty, List<MenuAddonBean.MenuAddonItem> addons) {
        if (qty <= 0) {
            return;
        }
        // List keys compare element by element with equals, in order. The same addons in another
        // order form a separate set.
        List<MenuAddonBean.MenuAddonItem> key = toKey(addons);
        Integer current = mOrdered.get(key);
        if (current == null) {
            // A key must not change while it is in the map, or its hash no longer finds it. The
            // copies and the unmodifiable wrapper keep it fixed.
            List<MenuAddonBean.MenuAddonItem> copy = new ArrayList<MenuAddonBean.MenuAddonItem>();
            for (MenuAddonBean.MenuAddonItem addon : key) {
                copy.add(new MenuAddonBean.MenuAddonItem(addon));
            }
            mOrdered.put(Collections.unmodifiableList(copy), qty);
        } else {
            // Replacing the value of an existing key keeps its place in the LinkedHashMap's order.
            mOrdered.put(key, current + qty);
        }
    }

    /**
     * Removes one unit of this addon set, and the set itself when it reaches 0. With null (the
     * menu row's minus, which knows no addons) the unit comes from the set without addons if it
     * was ordered, else from the last ordered set.
     */
    public void decreaseItemQuantity(List<MenuAddonBean.MenuAddonItem> addons) {
        List<MenuAddonBean.MenuAddonItem> key = toKey(addons);
        // LinkedHashMap offers no last key, so the loop walks to it. With nothing ordered the key
        // stays null and nothing changes.
        if (addons == null && !mOrdered.containsKey(key)) {
            key = null;
            for (List<MenuAddonBean.MenuAddonItem> ordered : mOrdered.keySet()) {
                key = ordered;
            }
        }
        Integer current = key == null ? null : mOrdered.get(key);
        if (current == null) {
            return;
        }
        // The entry is removed at 1, so no set is ever kept with 0 units.
        if (current > 1) {
            mOrdered.put(key, current - 1);
        } else {
            mOrdered.remove(key);
        }
    }

    /**
     * Units ordered with exactly this addon set, 0 if none; null is the same as no addons.
     */
    public int getQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
        Integer quantity = mOrdered.get(toKey(addons));
        return quantity == null ? 0 : quantity;
    }

    /**
     * Units ordered over all addon sets.
     */
    public int getQuantity() {
        int quantity = 0;
        for (Integer q : mOrdered.values()) {
            quantity += q;
        }
        return quantity;
    }

    public boolean isOrdered() {
        return getQuantity() > 0;
    }

    /**
     * The ordered addon sets, in the order they were first added; a copy, so it can be iterated
     * while quantities change.
     */
    public Set<List<MenuAddonBean.MenuAddonItem>> getOrderedAddonsSet() {
        return new LinkedHashSet<List<MenuAddonBean.MenuAddonItem>>(mOrdered.keySet());
    }

    /**
     * The first ordered addon set, or an empty list when nothing is ordered.
     */
    public List<MenuAddonBean.MenuAddonItem> getFirstAddons() {
        // Returns the stored, unmodifiable key itself.
        for (List<MenuAddonBean.MenuAddonItem> addons : mOrdered.keySet()) {
            return addons;
        }
        return Collections.emptyList();
    }

    public void clearOrdered() {
        mOrdered.clear();
    }

    /**
     * Cents of one unit with this addon set, before the category discount. A price-level-one addon
     * (price position other than -1, e.g. a size) carries the dish's price for that level and
     * replaces the base price; every other addon adds its price.
     */
    public float getPriceWithAddonWithoutDiscountCents(List<MenuAddonBean.MenuAddonItem> addons) {
        float cents = 0;
        boolean hasPriceLevel = false;
        if (addons != null) {
            for (MenuAddonBean.MenuAddonItem addon : addons) {
                // A price-level addon carries the full price. E.g. a size at 1000 cents plus
                // cheese at 100 gives 1100, while cheese alone on an 850-cent dish gives 950.
                if (addon.getPricePosition() != -1) {
                    hasPriceLevel = true;
                }
                cents += Util.doubleToCents(addon.getPrice(-1));
            }
        }
        if (!hasPriceLevel) {
            cents += Util.doubleToCents((float) getPrice(-1));
        }
        return cents;
    }

    /**
     * Cents of everything ordered of this dish, less discountPercent; not rounded.
     */
    public float getTotalPriceCents(int discountPercent) {
        float total = 0;
        for (Map.Entry<List<MenuAddonBean.MenuAddonItem>, Integer> entry : mOrdered.entrySet()) {
            total += getPriceWithAddonWithoutDiscountCents(entry.getKey()) * entry.getValue();
        }
        // E.g. 2 units at 950 cents with 10 gives 1900 * 90 / 100 = 1710. 0 leaves the total
        // unchanged.
        return total * (100 - discountPercent) / 100f;
    }

    @Override
    public int compareTo(MenuItemBean another) {
        // Equal mOrderBy values give 0 for different dishes, so this order does not agree with
        // equals.
        return mOrderBy < another.mOrderBy ? -1 : (mOrderBy == another.mOrderBy ? 0 : 1);
    }

    @Override
    public String toString() {
        return "MenuItemBean{id=" + mRestaurantMenuItemId + ", categoryId=" + mRestaurantMenuCategoryId
                + ", title=" + mTitle + ", price=" + mPrice + ", quantity=" + getQuantity() + "}";
    }

    private static List<MenuAddonBean.MenuAddonItem> toKey(List<MenuAddonBean.MenuAddonItem> addons) {
        // Null and "no addons" share the immutable empty list as one key.
        return addons == null ? Collections.<MenuAddonBean.MenuAddonItem>emptyList() : addons;
    }
}
