package com.jalnetro.jalnetro.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;

import java.util.HashSet;
import java.util.List;

/**
 * Helpers shared by the menu list and the order overview rows.
 */
public final class AdapterTools {

    private AdapterTools() {
    }

    /**
     * Shows the minus button and the quantity ("2x") while the row's quantity is above 0, and
     * hides both otherwise (invisible in the menu list, gone in the overview). The menu list
     * shows the dish's overall quantity, the overview the quantity of the row's addon set. The
     * dish's id is kept in orderedIds while any of it is ordered.
     */
    public static void showMinusAndQuantity(MenuItemBean item, ImageView minusBtn, TextView quantityTv,
                                            HashSet<Long> orderedIds, List<MenuAddonBean.MenuAddonItem> addons,
                                            boolean isMenuList) {
        int quantity = isMenuList ? item.getQuantity() : item.getQuantityForOrderedAddons(addons);
        if (quantity > 0) {
            minusBtn.setVisibility(View.VISIBLE);
            quantityTv.setVisibility(View.VISIBLE);
            quantityTv.setText(quantity + "x");
        } else {
            // INVISIBLE keeps the space so menu rows do not shift. GONE collapses it in the
            // overview.
            int hidden = isMenuList ? View.INVISIBLE : View.GONE;
            minusBtn.setVisibility(hidden);
            quantityTv.setVisibility(hidden);
        }
        // A null set skips the id tracking.
        if (orderedIds != null) {
            // This uses the dish's overall quantity, so an overview row at 0 keeps the id while
            // other sets of the dish remain ordered.
            if (item.getQuantity() > 0) {
                orderedIds.add(item.getRestaurantMenuItemId());
            } else {
                orderedIds.remove(item.getRestaurantMenuItemId());
            }
        }
    }
}
