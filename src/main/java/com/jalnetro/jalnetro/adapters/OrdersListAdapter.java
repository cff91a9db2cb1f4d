/*
 * Shows a list of orders in a RecyclerView, each row listing its dish categories and dishes, and
 * rebuilds a past order into the current menu selection when its reorder button is tapped. Because
 * getItemViewType returns the position, onCreateViewHolder receives the row's position as its view
 * type, and createSubList builds exactly as many category and dish views as that order has.
 * onBindViewHolder then fills the row's fixed fields, and fillSubList writes texts into those
 * views by index. The reorder path runs from onReorder through getOriginItem and getOriginAddons,
 * which match ordered items and add-ons by id against the restaurant menu held by the application
 * and reprice the add-ons using the price-level fields set by updatePriceByMenuItem. Items or
 * add-ons with no match go to the application's missing lists, with flags that request a dialog.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.ViewHolder> {
    private static final String TAG = "OrdersListAdapter";
    private Context mContext;
    private MainActivity mActivity;
    private int mResource;
    private ArrayList<OrderBean> mOrders;
    private int mSmallPadding;
    /**
     * Id of the order whose pickup-time text is drawn red; the starting -1 marks no order unless
     * some order's id is -1.
     */
    private int mDelayedOrderID = -1;

    /**
     * Set by updatePriceByMenuItem when it meets a price-level-one add-on group; getOriginAddons
     * reads it to choose how matched add-ons are priced.
     */
    private boolean mIsPriceLvlOne;
    /**
     * Items of the last price-level-one group seen by updatePriceByMenuItem; isAddonPriceLvl tests
     * membership in it. It is assigned together with mIsPriceLvlOne, so it is non-null whenever
     * that flag is true.
     */
    private ArrayList<MenuAddonBean.MenuAddonItem> mAddonsPriceLvlOne;

    public OrdersListAdapter(Context context, MainActivity activity, int resource, ArrayList<OrderBean> orders) {
        this.mContext = context;
        this.mActivity = activity;
        this.mResource = resource;
        this.mOrders = orders;
        // Top padding for each category title, read once in pixels from the dimension resource.
        mSmallPadding = (int) activity.getResources().getDimension(R.dimen.small_padding);

    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so a holder is reused only for the same position.
        // The category and dish views built for that order in onCreateViewHolder therefore match
        // the order's shape when the row is rebound; a list of 20 orders yields 20 view types.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView orderNum;
        public TextView tableNum;
        public TextView orderDate;
        public TextView orderTotal;
        public TextView orderStatus;
        public TextView orderStatusCanceled;
        public TextView orderDeliveryType;
        public TextView reorderBtn;
        public TextView orderComment;
        public TextView orderCommentTitle;
        public LinearLayout orderContent;
        TextView orderRefundStatus;

        /**
         * Views of one category block: dishNames and dishCounts are parallel lists whose index j
         * matches the category's menu item j.
         */
        public static class DishCategory {
            TextView categoryName;
            List<TextView> dishNames = new ArrayList<>();
            List<TextView> dishCounts = new ArrayList<>();
        }

        /**
         * One entry per category of the row's order, in the order's category order; fillSubList
         * indexes it with the same i as order.getCategories().
         */
        public List<DishCategory> categories = new ArrayList<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns the adapter's own list reference, so changes made through it change what the adapter
     * shows.
     */
    public ArrayList<OrderBean> getOrders() {
        return mOrders;
    }

    /**
     * Create dish category views for a single order
     * Each position has its own view type, so the views match this order
     *
     * @param holder parent row holder
     */
    private void createSubList(ViewHolder holder, int position, ViewGroup parent, LayoutInflater inflater, LinearLayout orderContent) {
        // position is the view type, which getItemViewType makes equal to the adapter position.
        OrderBean order = mOrders.get(position);
        for (MenuCategoryBean category :
                order.getCategories()) {
            ViewHolder.DishCategory dishCategory = new ViewHolder.DishCategory();

            TextView categoryName = new TextView(mActivity);
            categoryName.setTextColor(mActivity.getResources().getColor(R.color.iwaiter_grey));
            categoryName.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactRegular());
            categoryName.setPadding(0, mSmallPadding, 0, 0);
            // The category title goes straight into orderContent, followed by its dish rows, so
            // blocks appear in the order's category and item order.
            orderContent.addView(categoryName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dishCategory.categoryName = categoryName;
            holder.categories.add(dishCategory);

            // Only the number of menu items matters here: one dish row is inflated per item, and
            // its texts are set later in fillSubList.
            for (MenuItemBean ignored : category.getMenuItems()) {
                // Inflated with parent only for layout params and not attached, then added to
                // orderContent below.
                View dishRow = inflater.inflate(R.layout.my_orders_dish_item_with_quentity_layout, parent, false);
                TextView dishCount = (TextView) dishRow.findViewById(R.id.my_orders_item_dish_count);
                TextView dishName = (TextView) dishRow.findViewById(R.id.my_orders_item_dish_name);
                dishCount.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactMedium());
                dishName.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactMedium());
                dishName.setTextColor(mActivity.getResources().getColor(R.color.iwaiter_black));
                dishCount.setTextColor(mActivity.getResources().getColor(R.color.iwaiter_grey));

                dishCategory.dishNames.add(dishName);
                dishCategory.dishCounts.add(dishCount);
                orderContent.addView(dishRow);
            }

        }
    }

    /**
     * Fill dish category list depending on a single order
     *
     * @param holder parent row holder
     */
    private void fillSubList(ViewHolder holder) {
        // Reads the order at the holder's current position. The loops assume holder.categories and
        // the dish lists were built by createSubList from this same order; otherwise get(i) or
        // get(j) can go out of range.
        OrderBean order = mOrders.get(holder.getPosition());
        for (int i = 0; i < order.getCategories().size(); i++) {
            ViewHolder.DishCategory dishCategory = holder.categories.get(i);
            MenuCategoryBean category = order.getCategories().get(i);
            dishCategory.categoryName.setText(category.getTitle());

            for (int j = 0; j < category.getMenuItems().size(); j++) {
                MenuItemBean dish = category.getMenuItems().get(j);
                TextView dishCount = dishCategory.dishCounts.get(j);
                TextView dishName = dishCategory.dishNames.get(j);
                StringBuilder nameBuilder = new StringBuilder(dish.getTitle());

                // Each ordered add-on is appended below the dish title, one line per add-on: title
                // Burger with add-ons Cheese and Bacon gives the lines 'Burger', '+ Cheese' and '+
                // Bacon'.
                for (List<MenuAddonBean.MenuAddonItem> addons : dish.getOrderedAddonsSet()) {
                    for (MenuAddonBean.MenuAddonItem addon : addons) {
                        nameBuilder.append("\n+ ").append(addon.getTitle());
                    }
                }

                // A quantity of 2 shows as '2x'.
                dishCount.setText(dish.getQuantity() + "x");
                dishName.setText(nameBuilder.toString());
            }
        }
    }

    /**
     * Turns the creation timestamp into text of the form day.abbreviated-month year, or returns an
     * empty string when the input is null or matches neither pattern. The last character is
     * dropped before parsing, as for a trailing 'Z'; the pattern with milliseconds is tried first
     * and the one without milliseconds second.
     */
    private String getFormattedDate(String date) {
        if (date == null)
            return "";

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",  Locale.ENGLISH);
        SimpleDateFormat anotherFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        Date newDate;
        try {
            newDate = formatter.parse(date.substring(0, date.length() - 1));
        } catch (ParseException e) {
            try {
                newDate = anotherFormatter.parse(date.substring(0, date.length() - 1));
            } catch (ParseException e1) {
                IWLogs.e("OrdersAdapter", "Error while parsing Date = " + date);
                return "";
            }
        }

        // The output uses English month abbreviations whatever the device locale.
        SimpleDateFormat FORMATTER = new SimpleDateFormat("dd.MMM yyyy", Locale.ENGLISH);
        return FORMATTER.format(newDate);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is the resource id passed to the constructor.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View row = inflater.inflate(mResource, parent, false);
        ViewHolder holder = new ViewHolder(row);

        holder.orderContent = row.findViewById(R.id.my_orders_item_content);
        holder.orderNum = row.findViewById(R.id.my_orders_row_order_num);
        holder.tableNum = row.findViewById(R.id.my_orders_row_order_table_num);
        holder.orderDate = row.findViewById(R.id.my_orders_row_order_date);
        holder.orderTotal = row.findViewById(R.id.my_orders_total);
        holder.orderStatus = row.findViewById(R.id.order_row_bill_paid);
        holder.orderDeliveryType = row.findViewById(R.id.my_orders_delivery_type);
        holder.orderStatusCanceled = row.findViewById(R.id.my_orders_canceled);
        holder.reorderBtn = row.findViewById(R.id.my_orders_reorder);
        holder.orderComment = row.findViewById(R.id.comments_tv);
        holder.orderCommentTitle = row.findViewById(R.id.comments_title);
        holder.orderRefundStatus = row.findViewById(R.id.my_order_item_refund_status);

        // viewType is the row's position (see getItemViewType), so the dish views built here
        // belong to that order.
        createSubList(holder, viewType, parent, inflater, holder.orderContent);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Currency is read from the application's current restaurant and reused for the refund
        // line.
        String currency = IWaiterApplication.getInstance().
                getRestaurantBean().getCurrency();
        final OrderBean order = mOrders.get(position);
        holder.orderStatus.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactMedium());
        holder.orderDeliveryType.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactMedium());

        // The total always has two decimals and at least one integer digit: 7.5 gives '7.50' and
        // 0.4 gives '0.40', each followed by a space and the currency.
        DecimalFormat df = new DecimalFormat("##0.00");
        holder.orderTotal.setText(df.format(order.getOrderTotal()) +
                " " + IWaiterApplication.getInstance().getRestaurantBean().getCurrency());

        //Mark delayed orders with red; others keep the layout's colour, as the order number does
        if (order.getOrderId() == mDelayedOrderID)
            holder.tableNum.setTextColor(Color.RED);
        else
            holder.tableNum.setTextColor(holder.orderNum.getTextColors());

        // A cash payment shows the cash label; any other value shows the total label.
        if (order.getPaymentType() == PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE) {
            holder.orderStatus.setText(mActivity.getString(R.string.my_orders_row_cash));
        } else {
            holder.orderStatus.setText(mActivity.getString(R.string.my_orders_row_Total));
        }

        // Canceled orders show the fixed text and leave the refund view untouched; other orders
        // hide the cancel label and show or hide the refund line.
        if (order.isCancel()) {
            holder.orderStatusCanceled.setText("Canceled");
            holder.orderStatusCanceled.setVisibility(View.VISIBLE);
        } else {
            holder.orderStatusCanceled.setVisibility(View.GONE);
            setRefundStatus(order.getRefund(), holder.orderRefundStatus, currency);
        }

        holder.orderDeliveryType.setText(
                order.isDelivery() ? mActivity.getString(R.string.my_orders_row_delivery) : mActivity.getString(R.string.my_orders_row_takeaway)
        );
        // Shows the order label, a '#' and the id, so id 42 gives '<label> #42'.
        holder.orderNum.setText(mActivity.getString(R.string.orders_adapter_order) + " #" + order.getOrderId());

        String notFormattedDate = order.getCreationDate();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        try {
            Date date = format.parse(notFormattedDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            String formattedDate = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The table-number view holds the pickup time, which is also the text drawn red for the
        // delayed order.
        holder.tableNum.setText(order.getPickupTime());

        // The comment title is made visible only for customized orders; otherwise these views keep
        // whatever state they already have.
        if (order.isCustomizeOrder()) {
            holder.orderCommentTitle.setVisibility(View.VISIBLE);
            holder.orderComment.setText(order.getCustomizeMassage());
        }

        Typeface mDaxCompactBold = IWaiterFonts.get(mActivity).getDaxCompactBold();
        Typeface mDaxCompactMedium = IWaiterFonts.get(mActivity).getDaxCompactMedium();

        holder.orderNum.setTypeface(mDaxCompactBold);
        holder.tableNum.setTypeface(mDaxCompactMedium);
        holder.orderDate.setTypeface(mDaxCompactBold);
        holder.reorderBtn.setTypeface(mDaxCompactBold);
        holder.orderTotal.setTypeface(IWaiterFonts.get(mActivity).getDaxCompactMedium());
        holder.orderCommentTitle.setTypeface(mDaxCompactMedium);
        holder.orderComment.setTypeface(mDaxCompactMedium);

        // Formatted by getFormattedDate and shown in capitals, so the month abbreviation appears
        // upper case.
        holder.orderDate.setText(getFormattedDate(order.getCreationDate()));
        holder.orderDate.setAllCaps(true);

        // Fills the dish views that onCreateViewHolder built for this position.
        fillSubList(holder);

        // The listener keeps the bound order, so a tap reorders the order this row showed when it
        // was last bound.
        holder.reorderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReorder(order);
            }
        });
    }

    /**
     * Shows the refund line only for a positive amount: the refund label, a space, the amount with
     * two decimals, then the currency with no space. For example, 3.5 with currency 'EUR' gives
     * '<label> 3.50EUR'; zero or a negative amount hides the line.
     */
    private void setRefundStatus(double refund, TextView orderRefundStatus, String currency) {
        if(refund > 0) {
            orderRefundStatus.setVisibility(View.VISIBLE);
            orderRefundStatus.setText(String.format("%s %.2f%s", mContext.getString(R.string.refund), refund, currency));
        }
        else orderRefundStatus.setVisibility(View.GONE);
    }

    /**
     * Copies each dish of a past order into the current menu's items, then opens the new-order
     * screen. Each item is matched by menu item id against the application's restaurant menu; a
     * match receives the ordered quantity with its first add-on set remapped to current menu
     * add-ons. An item with no match is added to the application's missing-item list, and the flag
     * that requests the missing-item dialog is set.
     */
    private void onReorder(OrderBean order) {
        for (final MenuCategoryBean cat : order.getCategories()) {
            for (final MenuItemBean item : cat.getMenuItems()) {
                MenuItemBean originItem = getOriginItem(item);
                if (originItem != null) {
                    List<MenuAddonBean.MenuAddonItem> originAddons = getOriginAddons(originItem, item.getFirstAddons());
                    originItem.addItemWithAddon(item.getQuantity(), originAddons);
                    // Additional info is rewritten for each matched item, so it ends as either the
                    // order's customize message or an empty string.
                    if (order.isCustomizeOrder()) {
                        ((IWaiterApplication)mActivity.getApplication()).setAdditionalInfo(order.getCustomizeMassage());
                    } else {
                        ((IWaiterApplication)mActivity.getApplication()).setAdditionalInfo("");
                    }
                }
                else {
                    IWaiterApplication.getInstance().getMissingOrderedItem().add(item);
                    IWaiterApplication.getInstance().setNeedShowDialogMissingItem(true);

                    IWLogs.e(TAG, "Could not find origin item: " + item.toString());
                }
            }
        }

        // Runs after all items are processed, whether or not any matched, so the new-order screen
        // opens even when every dish was missing.
        mActivity.showIWaiterBar();
        ((IWaiterApplication)mActivity.getApplication())
                .setMyOrdersDishesSelected(true);
        mActivity.showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

    /**
     * Walks every add-on group of the menu item. Items of a price-level-one group get the menu
     * item's price at the same index (item i gets bean.getPrice(i)) and price position 0, and
     * mIsPriceLvlOne is set. Items of other groups get price position -1. If several groups are
     * price-level-one, the last one fills mAddonsPriceLvlOne.
     */
    private void updatePriceByMenuItem(List<MenuAddonBean> menuAddonBeen, MenuItemBean bean) {
        for (MenuAddonBean addonBean : menuAddonBeen) {
            List<MenuAddonBean.MenuAddonItem> items = addonBean.getMenuAddonItems();
            for (int i = 0; i < items.size(); ++i) {
                if (addonBean.isPriceLevelOne()) {
                    mIsPriceLvlOne = true;
                    // Recreated for each item of the group, ending as a copy of that group's item
                    // list.
                    mAddonsPriceLvlOne = new ArrayList<>();
                    mAddonsPriceLvlOne.addAll(addonBean.getMenuAddonItems());
                    items.get(i).setPrice((float)bean.getPrice(i));
                    items.get(i).setPricePosition(0);
                }
                else {
                    items.get(i).setPricePosition(-1);
                }
            }
        }
    }

    /**
     * Maps the add-ons saved in an order to the matching add-on objects of the current menu and
     * sets their prices. Returns null when the item's category is not in the menu. Price-level
     * data comes from updatePriceByMenuItem, which runs on the item's own add-on groups or, when
     * it has none, on its category's groups.
     */
    private List<MenuAddonBean.MenuAddonItem> getOriginAddons(MenuItemBean originItem, List<MenuAddonBean.MenuAddonItem> addons) {
        MenuCategoryBean originCategory = getOriginCategory(originItem.getRestaurantMenuCategoryId());
        if (originCategory == null) {
            IWLogs.e(TAG, "Could not find category with id:"
                    + originItem.getRestaurantMenuCategoryId());

            return null;
        }
        List<MenuAddonBean> addonBeen;
        if (!originItem.getAddons().isEmpty()) {
            addonBeen = originItem.getAddons();
        } else addonBeen = originCategory.getMenuAddonBeans();
        updatePriceByMenuItem(addonBeen, originItem);

        List<MenuAddonBean.MenuAddonItem> originAddonsFromCategory = originCategory.getAllAddonItems();
        List<MenuAddonBean.MenuAddonItem> originAddonsFromItem = originItem.getAllAddonItems();
        // The pool searched by id holds category add-ons first, then item add-ons; an id present
        // in both yields two matches.
        List<MenuAddonBean.MenuAddonItem> allOriginAddonsForItem = new ArrayList<>();
        allOriginAddonsForItem.addAll(originAddonsFromCategory);
        allOriginAddonsForItem.addAll(originAddonsFromItem);

        List<MenuAddonBean.MenuAddonItem> newAddons = new ArrayList<>();
        // Carries across ordered add-ons: it is set from the orderBy of a price-level-one match
        // and used for later non-level add-ons, so the level add-on must come earlier in the
        // order's list. A level add-on with orderBy 2 makes a later add-on priced with
        // getPrice(1); before any level match the value is 0, giving getPrice(-1).
        int pricePosition = 0;
        for (MenuAddonBean.MenuAddonItem orderAddonItem : addons) {
            boolean itemFound = false;
            // With an empty pool the loop ends at once, and no ordered add-on is reported as
            // missing.
            if (allOriginAddonsForItem.isEmpty()) {
                    break;
            }

            for (int ind = 0; ind < allOriginAddonsForItem.size(); ++ind) {
                // Ids are compared with equals, and the scan does not stop, so every pool entry
                // with the id is matched and added, not only the first.
                if (orderAddonItem.getRestaurantMenuAddonItemId().equals(allOriginAddonsForItem.get(ind).getRestaurantMenuAddonItemId())) {
                    MenuAddonBean.MenuAddonItem addonItemNew = allOriginAddonsForItem.get(ind);
                    if (mIsPriceLvlOne) {
                        if (isAddonPriceLvl(addonItemNew)) {
                            addonItemNew.setPrice(allOriginAddonsForItem.get(ind).getPrice(-1));
                            pricePosition = addonItemNew.getOrderBy();
                        } else {
                            addonItemNew.setPrice(allOriginAddonsForItem.get(ind).getPrice(pricePosition - 1));
                        }
                    }
                    else {
                        addonItemNew.setPrice(allOriginAddonsForItem.get(ind).getPrice(-1));
                    }
                    newAddons.add(addonItemNew);
                    itemFound = true;
                }
            }

            // Unmatched add-ons go to the application's missing list, and the flag for the
            // missing-add-on dialog is set.
            if(!itemFound) {
                IWaiterApplication.getInstance().getMissingOrderedAddons().add(orderAddonItem);
                IWaiterApplication.getInstance().setNeedShowDialogMissingAddon(true);
            }
        }

        return newAddons;
    }

    /**
     * Linear scan of the restaurant menu; returns the first category whose id matches, or null.
     */
    private MenuCategoryBean getOriginCategory(long restaurantMenuCategoryId) {
        for (MenuCategoryBean bean : getRestaurantMenu()) {
            if (bean.getId() == restaurantMenuCategoryId)
                return bean;
        }

        return null;
    }

    /**
     * Membership test with equals against the last price-level-one group; only called while
     * mIsPriceLvlOne is true, when the list has been assigned.
     */
    private boolean isAddonPriceLvl(MenuAddonBean.MenuAddonItem addonItem) {
        for (MenuAddonBean.MenuAddonItem bean : mAddonsPriceLvlOne) {
            if (bean.equals(addonItem))
                return true;
        }
        return false;
    }

    /**
     * The menu is held by the application object; both lookup methods read it on every call.
     */
    private ArrayList<MenuCategoryBean> getRestaurantMenu() {
        return ((IWaiterApplication) mActivity.getApplication()).getRestaurantMenu();
    }

    /**
     * Scans every menu category and returns the first item whose menu item id equals the ordered
     * one, or null. The returned item is the menu's own object, to which onReorder adds the
     * quantity.
     */
    private MenuItemBean getOriginItem(MenuItemBean orderItem) {
        for (MenuCategoryBean cat : getRestaurantMenu()) {
            for (MenuItemBean item : cat.getMenuItems()) {
                if (orderItem.getRestaurantMenuItemId() == item.getRestaurantMenuItemId())
                    return item;
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }

    /**
     * Takes effect for rows bound after the call; rows already bound keep their colour until they
     * are rebound.
     */
    public void setDelayedOrderID(int delayedOrderID) {
        this.mDelayedOrderID = delayedOrderID;
    }
}
