/*
 * Shows a flat list of menu items in a RecyclerView and lets the user add items to the order or
 * remove them. A category header and separator appear before the first item of each run of equal
 * category ids. Each bound row looks up its item's category to choose the addon list that applies:
 * the item's own addons when it flags them, otherwise the category's addons. A plus tap either
 * opens the fragment's addon dialog, passing this adapter and the holder, or adds one plain unit
 * through addMenuItemToOrder. Order state lives in the item beans and in the fragment's ordered-id
 * collection, and each change ends by asking the fragment to show or hide its place-order button.
 */
package com.jalnetro.jalnetro.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter to display menu items list and listen/process user taps
 */
public class CategoriesListAdapter extends RecyclerView.Adapter<CategoriesListAdapter.ViewHolder> {

    /**
     * Log tag; the click handlers append a suffix to it.
     */
    private static final String TAG = "CategoriesAdapter";
    private Context mContext;
    private int mResource;
    /**
     * Searched by id to find an item's category, its addons and its header title; never indexed by
     * position.
     */
    private ArrayList<MenuCategoryBean> mMenuCategories;
    /**
     * Backing list: adapter positions index straight into it, and items of one category must be
     * adjacent for each header to appear only once.
     */
    private ArrayList<MenuItemBean> mRestaurantMenu;
    /**
     * Supplies the ordered-id collection, the addon dialog and the place-order button that this
     * adapter drives.
     */
    private SelectDishesFragment mFragment;

    //highlighting words in items name
    private final TextAppearanceSpan mTextAppearenceBlack;
    /**
     * Gray span for the description that follows the title.
     */
    private TextAppearanceSpan mTextAppearenceGray;

    /**
     * default constructor
     *
     * @param context        - context
     * @param resource       - layout id
     * @param menuItems      - list of data items -> list of menu items in this case
     * @param menuCategories - menu categories list
     */
    public CategoriesListAdapter(Context context, int resource, ArrayList<MenuItemBean> menuItems,
                                 ArrayList<MenuCategoryBean> menuCategories, SelectDishesFragment fragment) {
        // The lists are stored by reference, so later changes to them by the caller show up after
        // a notify.
        mContext = context;
        mResource = resource;
        mRestaurantMenu = menuItems;
        mMenuCategories = menuCategories;
        mFragment = fragment;
        //for menu items name
        mTextAppearenceBlack = new TextAppearanceSpan(mContext, R.style.TextAppearanceBlack);
        // Both spans are created once here and reused for every row's title text in
        // onBindViewHolder.
        mTextAppearenceGray = new TextAppearanceSpan(mContext, R.style.TextAppearanceGray);
        IWLogs.d(TAG, "constructed");
    }

    //using view holder in recycler view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is cast to Activity to reach its inflater, so the adapter must be
        // constructed with an Activity context or this throws ClassCastException.
        LayoutInflater inflater = ((Activity) mContext)
                .getLayoutInflater();
        // attachToRoot is false because RecyclerView attaches the row itself.
        View row = inflater.inflate(this.mResource, parent,
                false);

        // Views are looked up once per holder here, so binding only has to set values.
        final ViewHolder holder = new ViewHolder(row);
        holder.mMenuCategoryTitleTv = (TextView) row
                .findViewById(R.id.menu_category_header_tv);
        holder.mGreySeparator = row.findViewById(R.id.grey_separator);
        holder.mMenuItemName = (TextView) row
                .findViewById(R.id.menu_item_tv);
        holder.mMenuItemPrice = (TextView) row
                .findViewById(R.id.menu_item_price_tv);

        holder.mPlusBtn = (ImageView) row.findViewById(R.id.menu_item_plus_btn);
        // The icon tint does not depend on the item, so it is applied once at creation rather than
        // on every bind.
        holder.mPlusBtn.setColorFilter(mContext.getResources().getColor(R.color.iwaiter_theme_color_3));

        holder.mMinusBtn = (ImageView) row.findViewById(R.id.menu_item_minus_btn);
        holder.mMinusBtn.setColorFilter(mContext.getResources().getColor(R.color.iwaiter_theme_color_3));

        holder.mQuantityTv = (TextView) row.findViewById(R.id.menu_item_quantity_tv);

        holder.mMenuCategoryTitleTv.setTypeface(IWaiterFonts.get(mContext)
                .getDaxCompactRegular());
        holder.mMenuItemName.setTypeface(IWaiterFonts.get(mContext)
                .getDaxCompactMedium());
        holder.mMenuItemPrice.setTypeface(IWaiterFonts.get(mContext)
                .getDaxCompactMedium());
        holder.mQuantityTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The category search below is a linear scan of mMenuCategories on every bind.
        final MenuItemBean mMenuItem = mRestaurantMenu.get(position);
        MenuCategoryBean category = null;
        for (MenuCategoryBean c : mMenuCategories) { //find category to which the selected item belongs
            if (c.getId() == mMenuItem.getRestaurantMenuCategoryId()) { //all category addons are applicable for items from that category
                category = c;
                break;
            }
        }

        // Null when no category id matched or the category has no addon list.
        final List<MenuAddonBean> addonsCategory;
        if (category != null) {
            addonsCategory = category.getMenuAddonBeans();
        } else {
            addonsCategory = null;
        }
        final List<MenuAddonBean> addonsItem = mMenuItem.getAddons();
        //additional options for item ? selection of which, changes price. this means that there will be 2 prices in the item
        boolean isPriceLvlOne = false;
        // Item addons count only when the item flags its own addons; otherwise the category's
        // addons apply. If any applicable addon is price level one, the price comes from
        // getPrice(0) instead of getPrice(-1).
        if (mMenuItem.isHasOwnAddons() && addonsItem != null && !addonsItem.isEmpty()) {
            for (int i = 0; i < addonsItem.size(); i++) {
                if (addonsItem.get(i).isPriceLevelOne()) {
                    isPriceLvlOne = true;
                    break; //no need to check the rest, since there is a case when a priceLevelOne true
                }
            }
        } else if (!mMenuItem.isHasOwnAddons() && addonsCategory != null && !addonsCategory.isEmpty()) {
            for (int i = 0; i < addonsCategory.size(); i++) {
                if (addonsCategory.get(i).isPriceLevelOne()) {
                    isPriceLvlOne = true;
                    break; //no need to check the rest, since there is a case when a priceLevelOne true
                }
            }
        }
        //set up item title text
        final SpannableString titleDescr = new SpannableString(mMenuItem.getTitle() + " " + mMenuItem.getDescription());
        // The gray span starts at the title length, so the joining space is gray. For title "Soup"
        // (4 chars) and description "hot", the text "Soup hot" gets chars 0-3 black and 4-7 gray.
        titleDescr.setSpan(mTextAppearenceBlack, 0, mMenuItem.getTitle().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        titleDescr.setSpan(mTextAppearenceGray, mMenuItem.getTitle().length(), titleDescr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMenuItemName.setText(titleDescr);
        // The price text is the restaurant currency, a space, then the formatted price.
        if (isPriceLvlOne) {
            holder.mMenuItemPrice.setText(IWaiterApplication.getInstance().getRestaurantBean().getCurrency() + " " + Util.priceToString(mMenuItem.getPrice(0)));
        } else {
            holder.mMenuItemPrice.setText(IWaiterApplication.getInstance().getRestaurantBean().getCurrency() + " " + Util.priceToString(mMenuItem.getPrice(-1)));
        }

        // The header shows only on the first row of a category run. It is set to GONE otherwise so
        // that a recycled view that showed a header before does not keep it.
        if (isCategoryIdChanged(position)) {
            holder.mMenuCategoryTitleTv.setVisibility(View.VISIBLE);
            holder.mGreySeparator.setVisibility(View.VISIBLE);
            holder.mMenuCategoryTitleTv.setText(getCategoryNameById(mMenuItem.getRestaurantMenuCategoryId()));
        } else {
            holder.mMenuCategoryTitleTv.setVisibility(View.GONE);
            holder.mGreySeparator.setVisibility(View.GONE);
        }

        // Holders are reused across items, so the minus button and quantity are refreshed from the
        // item state on every bind.
        AdapterTools.showMinusAndQuantity(mMenuItem, holder.mMinusBtn, holder.mQuantityTv, mFragment.getOrderedIds(), null, true);

        //enable or disable the place order button
        setBtnVisibility();

        // Listeners are set again on each bind and capture this bind's item, holder and addon
        // lists.
        holder.mPlusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IWLogs.d(TAG + ".mPlus", String.valueOf(mMenuItem.getTitle()));
                // Resets the application-wide spinner selection and price-level-one flag before
                // any dialog or add.
                IWaiterApplication.getInstance().mSpinnerSelected = new ArrayList<>();
                IWaiterApplication.getInstance().setPriceLvlOneSpinnedShowed(false);
                // The dialog opens only when the chosen list has at least one addon with items;
                // otherwise one unit is added with no addons.
                if (mMenuItem.isHasOwnAddons() && !isAddonsListEmpty(addonsItem)) {
                    mFragment.showAddonsSelectionDialog(CategoriesListAdapter.this,
                            mMenuItem, holder, addonsItem, -1);
                } else if (!mMenuItem.isHasOwnAddons() && !isAddonsListEmpty(addonsCategory)) {
                    mFragment.showAddonsSelectionDialog(CategoriesListAdapter.this,
                            mMenuItem, holder, addonsCategory, -1);
                } else {
                    // A missing category is only logged; the item is still added below.
                    if (addonsCategory == null) {
                        IWLogs.e(TAG, "could not find category for item" + mMenuItem.toString());
                    }
                    addMenuItemToOrder(mMenuItem, holder, null);
                }
            }
        });
        holder.mMinusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IWLogs.d(TAG + ".Minus", String.valueOf(mMenuItem.getTitle()));
                // Removes one unit without addons. The minus button is hidden first, then
                // showMinusAndQuantity redraws it from the new state.
                mMenuItem.decreaseItemQuantity(null);
                holder.mMinusBtn.setVisibility(View.INVISIBLE);
                AdapterTools.showMinusAndQuantity(mMenuItem, holder.mMinusBtn, holder.mQuantityTv, mFragment.getOrderedIds(), null, true);
                setBtnVisibility();
            }
        });
    }

    //add the selected item to the order
    public void addMenuItemToOrder(MenuItemBean mMenuItem, CategoriesListAdapter.ViewHolder holder, List<MenuAddonBean.MenuAddonItem> addons) {
        // Adds one unit with the given addons (null means none). With a holder, the row is
        // refreshed between hiding and showing the plus button. Without one, the fragment's
        // ordered ids are updated directly: the item id is added when its quantity is above zero
        // and removed otherwise.
        mMenuItem.addItemWithAddon(1, addons);
        if (holder != null) {
            holder.mPlusBtn.setVisibility(View.INVISIBLE);
            AdapterTools.showMinusAndQuantity(mMenuItem, holder.mMinusBtn, holder.mQuantityTv, mFragment.getOrderedIds(), addons, true);
            holder.mPlusBtn.setVisibility(View.VISIBLE);
        } else {
            if (mFragment.getOrderedIds() != null) {
                mMenuItem.getQuantityForOrderedAddons(addons);
            } else {
                mMenuItem.getQuantity();
            }
            if (mFragment.getOrderedIds() != null) {
                if (mMenuItem.getQuantity() > 0) {
                    mFragment.getOrderedIds().add(mMenuItem.getRestaurantMenuItemId());
                } else {
                    mFragment.getOrderedIds().remove(mMenuItem.getRestaurantMenuItemId());
                }
            }
        }
        // Runs in both branches so the place-order button follows the current ordered ids.
        setBtnVisibility();
    }

    /**
     * The list counts as empty when none of its addons has items. A null or empty list counts as
     * empty.
     */
    private boolean isAddonsListEmpty(List<MenuAddonBean> addons) {
        boolean isEmpty = true;
        if (addons != null && !addons.isEmpty()) {
            for (MenuAddonBean menuAddonBean : addons) {
                // Stays true only while every addon reports no items. For addons [no items, has
                // items]: true && true gives true, then true && false gives false.
                isEmpty = isEmpty && menuAddonBean.isRestaurantMenuAddonItemsEmpty();
            }
        }
        return isEmpty;
    }

    @Override
    public int getItemCount() {
        // One row per menu item; headers live inside rows, not as separate positions.
        return mRestaurantMenu.size();
    }

    private void setBtnVisibility() {
        // Calls isEmpty on the fragment's ordered ids, so that collection must exist whenever a
        // row is bound or changed.
        mFragment.showPlaceOrderButton(!mFragment.getOrderedIds().isEmpty());
    }

    //check if there are ordered items with quantity more than zero
    public boolean isItemsListEmpty() {
        // Scans each category bean's own item list, not mRestaurantMenu, and returns false when
        // the category list is null.
        if (mMenuCategories != null) {
            for (MenuCategoryBean cat : mMenuCategories) {
                for (MenuItemBean item : cat.getMenuItems()) {
                    if (item.getQuantity() > 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void selectDishes() {
        // The category is declared outside the loop and cleared for each item, so an item whose
        // category is not found gets none.
        MenuCategoryBean category = null;
        for (int i = 0; i < mRestaurantMenu.size(); i++) {
            // Stops once the shared selected-dish counter reaches its maximum. The counter is
            // raised only for items added directly here, not for those sent to the addon dialog.
            if (DemoUtils.SELECTED_DISHES_NUMBER >= DemoUtils.SELECTED_DISHES_MAX_NUMBER) {
                break;
            }
            final MenuItemBean mMenuItem = mRestaurantMenu.get(i);
            category = null;
            for (MenuCategoryBean c : mMenuCategories) { //find category to which the selected item belongs
                if (c.getId() == mMenuItem.getRestaurantMenuCategoryId()) { //all category addons are applicable for items from that category
                    category = c;
                    break;
                }
            }

            List<MenuAddonBean> addons = category != null ? category.getMenuAddonBeans() : null;
            final List<MenuAddonBean> addonsItem = mMenuItem.getAddons();
            // Unlike the plus handler, the item's own addon list is used whenever it is non-empty,
            // without checking the own-addons flag.
            if (addonsItem != null && !addonsItem.isEmpty()) {
                // No holder is passed because no row is bound for this item here.
                mFragment.showAddonsSelectionDialog(this, mMenuItem,
                        null, addonsItem, -1);
            } else if (category != null && addons != null && !addons.isEmpty()) {
                mFragment.showAddonsSelectionDialog(this, mMenuItem,
                        null, addons, -1);
            } else {
                mRestaurantMenu.get(i).addItemWithAddon(1, null);
                DemoUtils.SELECTED_DISHES_NUMBER++;
            }
        }
        // Rebinds all rows so that quantities and minus buttons show the added units.
        notifyDataSetChanged();
    }

    //find the title of the category with a given categoryId
    private String getCategoryNameById(long categoryId) {
        // Returns the first matching title, or null when none matches, which leaves the header
        // text null.
        for (final MenuCategoryBean menuCategory : mMenuCategories) {
            if (menuCategory.getId() == categoryId) {
                return menuCategory.getTitle();
            }
        }
        return null;
    }

    //at the beginning of each category the categoryId changes
    private boolean isCategoryIdChanged(int position) {
        // Position 0 always starts a category. For category ids [3, 3, 5], positions 0 to 2 give
        // true, false, true.
        return position <= 0
                || mRestaurantMenu.get(position).getRestaurantMenuCategoryId() != mRestaurantMenu.get(
                position - 1).getRestaurantMenuCategoryId();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mMenuCategoryTitleTv;
        public View mGreySeparator;
        public TextView mMenuItemName;
        public TextView mMenuItemPrice;
        public ImageView mPlusBtn;
        public ImageView mMinusBtn;
        public TextView mQuantityTv;

        public ViewHolder(View v) {
            super(v);
        }
    }
}
