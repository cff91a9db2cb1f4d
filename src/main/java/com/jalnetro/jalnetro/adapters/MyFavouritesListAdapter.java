/*
 * Builds one row per favourite dish, in the favourites' category order, by matching each
 * favourite's id to a dish of the current menu and its addon ids to that dish's addon items.
 * Binding and the plus button first reprice those shared menu addon items for the row. Then they
 * show or add the dish with the favourite's addons. Plus and minus change quantities on the menu
 * beans themselves, and checkOrderedItems then scans the whole menu and reports to the listener
 * set with setListener.
 */
package com.jalnetro.jalnetro.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The user's favourite dishes, one row each with its addons. Favourites arrive as separate beans
 * that know only ids, so each row is matched to the dish and addon items of the current menu,
 * and plus and minus order those menu beans: the order is built from the menu.
 */
public class MyFavouritesListAdapter extends RecyclerView.Adapter<MyFavouritesListAdapter.ViewHolder> {

    /**
     * Receives every menu category holding at least one ordered dish, each once, in menu order.
     */
    public interface OnDishOrderedListener {
        void onIfAtLeastOneDishOrdered(ArrayList<MenuCategoryBean> orderedList);

        /**
         * Called instead when no dish of the menu is ordered.
         */
        void onNothingOrdered();
    }

    private static final String TAG = "MyFavouritesListAdapter";
    private final Context mContext;
    private final int mResource;
    private final ArrayList<MenuCategoryBean> mMenu;
    private final ArrayList<FavouriteRow> mRows = new ArrayList<>();
    /**
     * May stay null; checkOrderedItems then tells no one.
     */
    private OnDishOrderedListener mListener;

    /**
     * One favourite dish: its favourites category (for the header), the favourite bean, and the
     * matching menu dish (null when it is no longer on the menu) with its addon groups and the
     * favourite's addon items taken from those groups.
     */
    private static class FavouriteRow {
        MenuCategoryBean mCategory;
        MenuItemBean mFavourite;
        MenuItemBean mMenuItem;
        List<MenuAddonBean> mAddonGroups = new ArrayList<>();
        List<MenuAddonBean.MenuAddonItem> mAddons = new ArrayList<>();
    }

    /**
     * A null favourites list gives no rows; a null menu leaves every row unmatched and so not
     * orderable.
     */
    public MyFavouritesListAdapter(Context context, int resource, ArrayList<MenuCategoryBean> favourites,
                                   ArrayList<MenuCategoryBean> menu) {
        mContext = context;
        mResource = resource;
        mMenu = menu;
        if (favourites != null) {
            for (MenuCategoryBean category : favourites) {
                for (MenuItemBean favourite : category.getMenuItems()) {
                    mRows.add(buildRow(category, favourite));
                }
            }
        }
        IWLogs.d(TAG, "constructed, favourites = " + mRows.size());
    }

    public void setListener(OnDishOrderedListener listener) {
        mListener = listener;
    }

    /**
     * The first dish in menu order with the favourite's id wins; without one, the row keeps empty
     * addon lists.
     */
    private FavouriteRow buildRow(MenuCategoryBean category, MenuItemBean favourite) {
        FavouriteRow row = new FavouriteRow();
        row.mCategory = category;
        row.mFavourite = favourite;
        if (mMenu == null) {
            return row;
        }
        for (MenuCategoryBean menuCategory : mMenu) {
            for (MenuItemBean item : menuCategory.getMenuItems()) {
                if (item.getRestaurantMenuItemId() == favourite.getRestaurantMenuItemId()) {
                    row.mMenuItem = item;
                    // The same rule as the menu list: own groups, or else the category's.
                    row.mAddonGroups = item.isHasOwnAddons() ? item.getAddons() : menuCategory.getMenuAddonBeans();
                    break;
                }
            }
            if (row.mMenuItem != null) {
                break;
            }
        }
        if (row.mMenuItem == null) {
            IWLogs.w(TAG, "Favourite is not on the menu: " + favourite.getTitle());
            return row;
        }
        // Group order, then item order, as the addons panel lists a choice, so both give the
        // same order line.
        List<MenuAddonBean.MenuAddonItem> favouriteAddons = favourite.getFirstAddons();
        for (MenuAddonBean group : row.mAddonGroups) {
            for (MenuAddonBean.MenuAddonItem item : group.getMenuAddonItems()) {
                // Items are equal by id, so the favourite's id-only items find the menu's items,
                // and the row keeps the menu items, which carry titles and prices.
                if (favouriteAddons.contains(item)) {
                    row.mAddons.add(item);
                }
            }
        }
        return row;
    }

    /**
     * Prices the row's addon items as the addons panel does: price-level-one items carry the
     * dish's price for their level, the others their price at the chosen level. The menu's addon
     * items are shared by dishes, so this runs before each use.
     */
    private void updatePrices(FavouriteRow row) {
        // The level of the first price-level-one item the favourite chose, or -1 when it chose
        // none.
        int pricePosition = -1;
        for (MenuAddonBean group : row.mAddonGroups) {
            List<MenuAddonBean.MenuAddonItem> items = group.getMenuAddonItems();
            for (int i = 0; i < items.size(); i++) {
                if (group.isPriceLevelOne()) {
                    // E.g. a dish priced 50, 60 and 70 for sizes S, M and L gives those items 50,
                    // 60 and 70; with M chosen, pricePosition is 1.
                    items.get(i).setPrice((float) row.mMenuItem.getPrice(i));
                    // Marks level items so the name shows them indented, without "+", and the loop
                    // below leaves their price alone.
                    items.get(i).setPricePosition(0);
                    if (pricePosition == -1 && row.mAddons.contains(items.get(i))) {
                        pricePosition = i;
                    }
                } else {
                    items.get(i).setPricePosition(-1);
                }
            }
        }
        // With M chosen, an optional extra with prices 5, 8 and 10 is set to 8; with pricePosition
        // -1, getPrice(-1) leaves the current price as it is.
        for (MenuAddonBean.MenuAddonItem addon : row.mAddons) {
            if (addon.getPricePosition() == -1) {
                addon.setPrice(addon.getPrice(pricePosition));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context must be an Activity.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View row = inflater.inflate(mResource, parent, false);

        ViewHolder holder = new ViewHolder(row);
        holder.mCategoryTitleTv = (TextView) row.findViewById(R.id.menu_category_header_tv);
        holder.mGreySeparator = row.findViewById(R.id.grey_separator);
        holder.mNameTv = (TextView) row.findViewById(R.id.menu_item_tv);
        holder.mPriceTv = (TextView) row.findViewById(R.id.menu_item_price_tv);
        holder.mPlusBtn = (ImageView) row.findViewById(R.id.menu_item_plus_btn);
        holder.mPlusBtn.setColorFilter(mContext.getResources().getColor(R.color.iwaiter_theme_color_3));
        holder.mMinusBtn = (ImageView) row.findViewById(R.id.menu_item_minus_btn);
        holder.mMinusBtn.setColorFilter(mContext.getResources().getColor(R.color.iwaiter_theme_color_3));
        holder.mQuantityTv = (TextView) row.findViewById(R.id.menu_item_quantity_tv);

        holder.mCategoryTitleTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactRegular());
        holder.mNameTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        holder.mPriceTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        holder.mQuantityTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FavouriteRow row = mRows.get(position);

        // Headers compare categories by reference; a category's rows are contiguous, since the
        // constructor adds them category by category.
        if (position == 0 || mRows.get(position - 1).mCategory != row.mCategory) {
            holder.mCategoryTitleTv.setVisibility(View.VISIBLE);
            holder.mGreySeparator.setVisibility(View.VISIBLE);
            holder.mCategoryTitleTv.setText(row.mCategory.getTitle());
        } else {
            holder.mCategoryTitleTv.setVisibility(View.GONE);
            holder.mGreySeparator.setVisibility(View.GONE);
        }

        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();
        // INVISIBLE keeps the buttons' space, so these rows line up with orderable ones.
        if (row.mMenuItem == null) {
            // Not on the menu any more: shown, but it cannot be ordered.
            holder.mNameTv.setText(row.mFavourite.getTitle());
            holder.mPriceTv.setText(currency + " " + Util.priceToString(row.mFavourite.getPrice(-1)));
            holder.mPlusBtn.setVisibility(View.INVISIBLE);
            holder.mMinusBtn.setVisibility(View.INVISIBLE);
            holder.mQuantityTv.setVisibility(View.INVISIBLE);
            return;
        }

        // Other rows or the addons panel may have repriced the shared items since, so the name and
        // total read fresh prices.
        updatePrices(row);
        StringBuilder name = new StringBuilder(row.mMenuItem.getTitle());
        for (MenuAddonBean.MenuAddonItem addon : row.mAddons) {
            // A "+" marks optional addons; price levels, such as a size, are only indented.
            name.append(addon.getPricePosition() == -1 ? "\n+ " : "\n   ").append(addon.getTitle());
        }
        holder.mNameTv.setText(name.toString());
        // The total comes from the menu dish in cents, with the row's addons, then goes back to a
        // price for display.
        holder.mPriceTv.setText(currency + " " + Util.priceToString(
                Util.centsToDouble(row.mMenuItem.getPriceWithAddonWithoutDiscountCents(row.mAddons))));
        holder.mPlusBtn.setVisibility(View.VISIBLE);
        AdapterTools.showMinusAndQuantity(row.mMenuItem, holder.mMinusBtn, holder.mQuantityTv,
                getOrderedIds(), row.mAddons, false);

        holder.mPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWLogs.d(TAG + ".mPlus", String.valueOf(row.mMenuItem.getTitle()));
                // Repriced again, because binding another row between this bind and the click can
                // change the shared items' prices.
                updatePrices(row);
                row.mMenuItem.addItemWithAddon(1, row.mAddons);
                AdapterTools.showMinusAndQuantity(row.mMenuItem, holder.mMinusBtn, holder.mQuantityTv,
                        getOrderedIds(), row.mAddons, false);
                // Runs after each change, so the listener always sees the state of the whole menu.
                checkOrderedItems();
            }
        });
        holder.mMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWLogs.d(TAG + ".Minus", String.valueOf(row.mMenuItem.getTitle()));
                // The minus button works on the same menu dish and addon list the plus button
                // added to.
                row.mMenuItem.decreaseItemQuantity(row.mAddons);
                AdapterTools.showMinusAndQuantity(row.mMenuItem, holder.mMinusBtn, holder.mQuantityTv,
                        getOrderedIds(), row.mAddons, false);
                checkOrderedItems();
            }
        });
    }

    /**
     * The Activity's application must be an IWaiterApplication.
     */
    private HashSet<Long> getOrderedIds() {
        return ((IWaiterApplication) ((Activity) mContext).getApplication()).getOrderedIds();
    }

    /**
     * Tells the listener which menu categories hold ordered dishes, or that nothing is ordered.
     * It looks at the whole menu, since the order is built from it.
     */
    public void checkOrderedItems() {
        // A category goes in once, at its first ordered dish, because of the break below.
        ArrayList<MenuCategoryBean> orderedCategories = new ArrayList<>();
        if (mMenu != null) {
            for (MenuCategoryBean category : mMenu) {
                for (MenuItemBean item : category.getMenuItems()) {
                    if (item.isOrdered()) {
                        orderedCategories.add(category);
                        break;
                    }
                }
            }
        }
        // Without a listener, the scan above has no effect.
        if (mListener == null) {
            return;
        }
        if (orderedCategories.isEmpty()) {
            mListener.onNothingOrdered();
        } else {
            mListener.onIfAtLeastOneDishOrdered(orderedCategories);
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mCategoryTitleTv;
        public View mGreySeparator;
        public TextView mNameTv;
        public TextView mPriceTv;
        public ImageView mPlusBtn;
        public ImageView mMinusBtn;
        public TextView mQuantityTv;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
