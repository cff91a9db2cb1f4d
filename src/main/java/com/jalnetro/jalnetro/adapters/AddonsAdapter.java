package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.SpinnerSelected;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The addons panel of a dish: one row per addon group, each with a spinner to pick one item.
 * The price-level-one group (e.g. the size) always has an item picked, and picking another one
 * asks the listener to rebuild the panel for that price level. Every other group is optional: its
 * spinner starts on a "no addon" entry.
 */
public class AddonsAdapter extends RecyclerView.Adapter<AddonsAdapter.ViewHolder> {

    /**
     * Called with the newly chosen price level so the listener can rebuild the panel at that
     * level.
     */
    public interface AddonInterface {
        void updateAddons(int pricePosition);
    }

    private static final String TAG = "AddonsAdapter";
    private final Context mContext;
    private final List<MenuAddonBean> mAddons;
    private final AddonInterface mListener;
    // Index of the group whose items are the dish's price levels, or -1 when there is none.
    private final int mPriceLvlOneGroup;
    // The chosen price level (index in that group's items), or -1 without such a group.
    private final int mPricePosition;
    // The spinner entry chosen in each group. In optional groups entry 0 is "no addon" and entry
    // k + 1 is item k; in price-level-one groups entry k is item k.
    private final int[] mSelected;

    public AddonsAdapter(Context context, List<MenuAddonBean> addons, AddonInterface listener, int pricePosition) {
        mContext = context;
        mAddons = addons;
        mListener = listener;
        mSelected = new int[addons.size()];

        int priceLvlOneGroup = -1;
        // Only the first price-level-one group that has items counts; an empty one gets no "no
        // addon" entry and no choice either.
        for (int i = 0; i < addons.size(); i++) {
            if (addons.get(i).isPriceLevelOne() && !addons.get(i).isRestaurantMenuAddonItemsEmpty()) {
                priceLvlOneGroup = i;
                break;
            }
        }
        mPriceLvlOneGroup = priceLvlOneGroup;

        // The panel first opens with position -1; it then shows the first price level.
        if (mPriceLvlOneGroup == -1) {
            mPricePosition = -1;
        } else if (pricePosition >= 0
                && pricePosition < addons.get(mPriceLvlOneGroup).getMenuAddonItems().size()) {
            mPricePosition = pricePosition;
        } else {
            mPricePosition = 0;
        }

        restoreSelections();
        IWLogs.d(TAG, "constructed, price position = " + mPricePosition);
    }

    /**
     * Takes back the choices made before the panel was rebuilt for another price level. The list
     * is emptied each time a dish's panel opens, so a fresh panel keeps the defaults.
     */
    private void restoreSelections() {
        for (SpinnerSelected selected : IWaiterApplication.getInstance().mSpinnerSelected) {
            int group = selected.getAddonIndex();
            // Saved choices from another panel may point past this one's groups or entries, so
            // those are skipped rather than indexed.
            if (group >= 0 && group < mSelected.length
                    && selected.getSelectedPosition() < getEntriesCount(group)) {
                mSelected[group] = selected.getSelectedPosition();
            }
        }
        if (mPriceLvlOneGroup != -1) {
            // The price level always comes from the constructor argument, never from a saved
            // choice.
            mSelected[mPriceLvlOneGroup] = mPricePosition;
        }
    }

    private void saveSelection(int group, int entry) {
        ArrayList<SpinnerSelected> saved = IWaiterApplication.getInstance().mSpinnerSelected;
        // At most one saved choice per group: the old one is dropped first, so the latest wins.
        for (int i = 0; i < saved.size(); i++) {
            if (saved.get(i).getAddonIndex() == group) {
                saved.remove(i);
                break;
            }
        }
        saved.add(new SpinnerSelected(group, entry));
    }

    private boolean hasNoAddonEntry(int group) {
        return !mAddons.get(group).isPriceLevelOne();
    }

    private int getEntriesCount(int group) {
        int count = mAddons.get(group).getMenuAddonItems().size();
        // E.g. an optional group with 3 items has 4 entries.
        return hasNoAddonEntry(group) ? count + 1 : count;
    }

    /**
     * The item behind a spinner entry, or null for the "no addon" entry.
     */
    private MenuAddonBean.MenuAddonItem getItem(int group, int entry) {
        // E.g. entry 2 of an optional group is item 1; entry 0 gives index -1 and so null.
        int index = hasNoAddonEntry(group) ? entry - 1 : entry;
        List<MenuAddonBean.MenuAddonItem> items = mAddons.get(group).getMenuAddonItems();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * Items of price-level-one groups carry the dish's price for their level (set before the panel
     * is built); every other item costs its price at the chosen level.
     */
    private float getItemPrice(MenuAddonBean.MenuAddonItem item) {
        return item.getPricePosition() == -1 ? item.getPrice(mPricePosition) : item.getPrice(-1);
    }

    private List<String> getEntries(int group) {
        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();
        List<String> entries = new ArrayList<>();
        if (hasNoAddonEntry(group)) {
            entries.add(mContext.getString(R.string.addons_no_addon));
        }
        for (MenuAddonBean.MenuAddonItem item : mAddons.get(group).getMenuAddonItems()) {
            // The "+ " marks a cost on top of the dish; price levels show the whole dish price.
            String prefix = item.getPricePosition() == -1 ? "+ " : "";
            entries.add(item.getTitle() + "  " + prefix + currency + " " + Util.priceToString(getItemPrice(item)));
        }
        return entries;
    }

    public List<MenuAddonBean> getAddons() {
        return mAddons;
    }

    /**
     * The chosen items, in group order, in a new list. Optional items get their price at the
     * chosen level set, so the order line keeps the price the spinner showed.
     */
    public List<MenuAddonBean.MenuAddonItem> getSelectedAddons() {
        List<MenuAddonBean.MenuAddonItem> result = new ArrayList<>();
        for (int group = 0; group < mSelected.length; group++) {
            MenuAddonBean.MenuAddonItem item = getItem(group, mSelected[group]);
            if (item != null) {
                if (item.getPricePosition() == -1) {
                    // This writes to the item object itself, so its current price is the level
                    // price from then on.
                    item.setPrice(getItemPrice(item));
                }
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.addons_list_row_layout, parent, false);
        ViewHolder holder = new ViewHolder(row);
        holder.mTitleTv = (TextView) row.findViewById(R.id.addons_row_title_tv);
        holder.mTitleTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        holder.mSpinner = (Spinner) row.findViewById(R.id.addons_row_spinner);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTitleTv.setText(mAddons.get(position).getTitle());

        ArrayAdapter<String> entries = new ArrayAdapter<>(mContext, R.layout.delivery_price_spinner_item,
                getEntries(position));
        entries.setDropDownViewResource(R.layout.delivery_price_spinner_dropdown_item);
        // A recycled row still holds the listener of its former group, and setAdapter or
        // setSelection must not report to it.
        holder.mSpinner.setOnItemSelectedListener(null);
        holder.mSpinner.setAdapter(entries);
        holder.mSpinner.setSelection(mSelected[position], false);
        holder.mSpinner.setOnItemSelectedListener(new OnAddonSelectedListener(position));
    }

    @Override
    public int getItemCount() {
        return mAddons.size();
    }

    private void onPriceLevelSelected(int entry) {
        IWaiterApplication application = IWaiterApplication.getInstance();
        if (entry == mPricePosition) {
            // Once laid out, the spinner reports the level it was built with. That report is not
            // the user's choice, and rebuilding on it would never end.
            application.setPriceLvlOneSpinnedShowed(true);
            return;
        }
        IWLogs.d(TAG, "price level selected = " + entry);
        // Kept locally too, though the listener is expected to build a new adapter at this level.
        mSelected[mPriceLvlOneGroup] = entry;
        // The rebuilt panel's spinner has yet to report its own first selection.
        application.setPriceLvlOneSpinnedShowed(false);
        mListener.updateAddons(entry);
    }

    private class OnAddonSelectedListener implements AdapterView.OnItemSelectedListener {

        private final int mGroup;

        OnAddonSelectedListener(int group) {
            mGroup = group;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The price level is not saved with the others; it reaches the rebuilt panel through
            // updateAddons.
            if (mGroup == mPriceLvlOneGroup) {
                onPriceLevelSelected(position);
            } else {
                // Saved in the application as well, so the rebuilt panel restores it.
                mSelected[mGroup] = position;
                saveSelection(mGroup, position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitleTv;
        public Spinner mSpinner;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
