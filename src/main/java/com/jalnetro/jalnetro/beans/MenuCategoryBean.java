package com.jalnetro.jalnetro.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu category, filled from the menu JSON via the serialized names, or by hand from the
 * favourites and the order history.
 */
public class MenuCategoryBean implements Comparable<MenuCategoryBean> {

    @SerializedName("restaurantMenuCategoryId")
    private long mId;
    @SerializedName("title")
    private String mTitle;
    /**
     * Percent taken off every item of the category. The JSON may give a fraction, which
     * getDiscount drops.
     */
    @SerializedName("discount")
    private double mDiscount;
    @SerializedName("orderBy")
    private int mOrderBy;
    /**
     * No serialized name; set by hand.
     */
    private long mRestaurantId;
    @SerializedName("restaurantMenuItems")
    private ArrayList<MenuItemBean> mMenuItems = new ArrayList<MenuItemBean>();
    /**
     * Addon groups for every item of the category that has no addons of its own.
     */
    @SerializedName("restaurantMenuAddons")
    private ArrayList<MenuAddonBean> mMenuAddonBeans = new ArrayList<MenuAddonBean>();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getDiscount() {
        // The cast cuts off the fraction, e.g. 12.7 gives 12.
        return (int) mDiscount;
    }

    public void setDiscount(int discount) {
        mDiscount = discount;
    }

    public void setOrderBy(int orderBy) {
        mOrderBy = orderBy;
    }

    public void setRestaurantId(long restaurantId) {
        mRestaurantId = restaurantId;
    }

    /**
     * The live list, never null, so sorting it sticks.
     */
    public ArrayList<MenuItemBean> getMenuItems() {
        if (mMenuItems == null) {
            mMenuItems = new ArrayList<MenuItemBean>();
        }
        return mMenuItems;
    }

    /**
     * Stored as given; a null list is replaced by the getter.
     */
    public void setMenuItems(ArrayList<MenuItemBean> menuItems) {
        mMenuItems = menuItems;
    }

    /**
     * The live list, never null, so sorting its items and setting their price positions stick.
     */
    public List<MenuAddonBean> getMenuAddonBeans() {
        if (mMenuAddonBeans == null) {
            mMenuAddonBeans = new ArrayList<MenuAddonBean>();
        }
        return mMenuAddonBeans;
    }

    /**
     * Every item of every addon group of the category, in a new list.
     */
    public List<MenuAddonBean.MenuAddonItem> getAllAddonItems() {
        List<MenuAddonBean.MenuAddonItem> res = new ArrayList<MenuAddonBean.MenuAddonItem>();
        for (MenuAddonBean addon : getMenuAddonBeans()) {
            // Group order, then item order. The same item objects are listed, so pricing them
            // changes the groups too.
            res.addAll(addon.getMenuAddonItems());
        }
        return res;
    }

    @Override
    public int compareTo(MenuCategoryBean another) {
        // Ascending by orderBy; equal values compare as 0.
        return mOrderBy < another.mOrderBy ? -1 : (mOrderBy == another.mOrderBy ? 0 : 1);
    }
}
