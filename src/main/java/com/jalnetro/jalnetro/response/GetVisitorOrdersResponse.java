/*
 * Turns the server's JSON array of a visitor's orders into OrderBean objects, each carrying its
 * categories, ordered items and their add-ons. The constructor reads the restaurant's
 * free-delivery threshold once, and the array overload of parse uses it to decide whether each
 * order keeps its delivery charge. Parsing walks orders, then categories, then items, then
 * add-ons, and appends each finished order to the list that getOrdersList returns. The string and
 * object overloads of parse only log, so the list fills only when the response is an array.
 */
package com.jalnetro.jalnetro.response;

import android.content.Context;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVisitorOrdersResponse extends ServerResponse {

    private final String TAG = "GetVisitorOrders";

    /**
     * Filled only by the array overload of parse, which appends and never clears, so parsing twice
     * with one instance doubles the entries.
     */
    ArrayList<OrderBean> mOrdersList = new ArrayList<OrderBean>();
    private final double mFreeDeliveryAmount;


    /**
     * The context must be the application object of type IWaiterApplication, or the cast fails;
     * the threshold is copied here, so later changes to the restaurant bean are not seen by this
     * response.
     */
    public GetVisitorOrdersResponse(Context applicationContext){
        mFreeDeliveryAmount = ((IWaiterApplication)applicationContext).getRestaurantBean().getFreeDeliveryAmount();
    }

    public ArrayList<OrderBean> getOrdersList() {
        return mOrdersList;
    }

    @Override
    public void parse(String string) {
        // Only logs; the order list stays as it was.
        IWLogs.i(TAG, "Respond = String. JSONArray is expected, nothing to do.");
    }

    @Override
    public void parse(JSONArray jsonArray) {
        // One add-on bean serves as the factory for every add-on item in every order.
        MenuAddonBean addonBean = new MenuAddonBean();
        IWLogs.i(TAG, "Respond = JSONArray. length = " + jsonArray.length());
        for(int i=0; i<jsonArray.length(); i++){
            // A JSONException anywhere in an order outside its categories drops that whole order,
            // and the loop goes on with the next one.
            try {
                OrderBean order= new OrderBean();
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                order.setOrderId(jsonObj.getInt("orderId"));
                order.setCreationDate(jsonObj.getString("creationDate"));
                order.setPickupTime(jsonObj.getString("pickupTime"));
                order.setIsDelivery(jsonObj.getBoolean("isDelivery"));
                order.setIsTakeAway(jsonObj.getBoolean("isTakeaway"));
                order.setCancel(jsonObj.getBoolean("isCanceled"));
                // Null and empty strings both count as no custom message, and only a non-empty one
                // turns the customize flag on.
                if (!jsonObj.isNull("customizeOrder") && ! jsonObj.getString("customizeOrder").equals("")){
                    order.setCustomizeMassage(jsonObj.getString("customizeOrder"));
                    order.setCustomizeOrder(true);
                }
                order.setRestaurantId(jsonObj.getInt("restaurantId"));


                double orderTotal =jsonObj.getDouble("totalAmount");

                // For a threshold of 50 and a deliveryAmount of 5, an order totalling 30 gets 5,
                // while one totalling 50 or more keeps OrderBean's default, as does an order whose
                // key is missing or null.
                if (jsonObj.has("deliveryAmount") && !jsonObj.isNull("deliveryAmount")) {
                    if (orderTotal < mFreeDeliveryAmount){//delivery is charged only below the free delivery amount
                        double deliveryAmount = jsonObj.getDouble("deliveryAmount");
                        order.setDeliveryAmount(deliveryAmount);
                    }
                }

                // A missing refund key gives 0.
                double refund = jsonObj.has("refund") ? jsonObj.getDouble("refund") : 0;
                order.setRefund(refund);
                order.setOrderTotal(orderTotal);


                // A null or missing paidBy gives payment type 0.
                if (!jsonObj.isNull("paidBy")){
                    order.setPaymentType(jsonObj.getInt("paidBy"));
                }
                else{
                    order.setPaymentType(0);
                }



                ///////////////////////////////////
                // categories (parsing food items)
                JSONArray category = jsonObj.getJSONArray("categories");
                ArrayList<MenuCategoryBean> orderCategories = new ArrayList<MenuCategoryBean>();
                for (int j=0; j<category.length(); j++){

                    // A malformed category is left out, but the order keeps its other categories
                    // and is still added to the list.
                    try {
                        JSONObject jsonObjCategory = category.getJSONObject(j);
                        MenuCategoryBean categoryBean = new MenuCategoryBean();
                        ArrayList<MenuItemBean> mMenuItems = new ArrayList<MenuItemBean>();
                        categoryBean.setId(jsonObjCategory.getLong("id"));
                        categoryBean.setTitle(jsonObjCategory.getString("title"));

                        // jsonMenuItems (parsing food in current category)
                        JSONArray jsonMenuItems = jsonObjCategory.getJSONArray("items");
                        for (int k=0; k<jsonMenuItems.length(); k++) {
                            JSONObject mJsonMenuItem = jsonMenuItems.getJSONObject(k);
                            MenuItemBean mMenuItem = new MenuItemBean();
                            mMenuItem.setRestaurantMenuItemId(mJsonMenuItem.getLong("id"));
                            mMenuItem.setTitle(mJsonMenuItem.getString("title"));
                            // Prices are narrowed from double to float here and for add-ons.
                            mMenuItem.setPrice((float) mJsonMenuItem.getDouble("price"));

                            // Parsing addons for this ordered food
                            JSONArray jsonAddons = mJsonMenuItem.getJSONArray("addons");
                            List<MenuAddonBean.MenuAddonItem> addons = new ArrayList<MenuAddonBean.MenuAddonItem>();
                            if (jsonAddons != null) {
                                for (int a=0;a<jsonAddons.length();a++){
                                    JSONObject jsonAddon = jsonAddons.getJSONObject(a);
                                    MenuAddonBean.MenuAddonItem addon = addonBean
                                            .newItemInstanse(jsonAddon.getInt("id"),
                                                    jsonAddon.getString("title"),
                                                    (float) jsonAddon.getDouble("price"));
                                    addons.add(addon);
                                }
                            }
                            // addons
                            mMenuItem.addItemWithAddon(mJsonMenuItem.getInt("qty"), addons);

                            mMenuItems.add(mMenuItem);
                        }
                        categoryBean.setMenuItems(mMenuItems);
                        orderCategories.add(categoryBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                order.setCategories(orderCategories);

                mOrdersList.add(order);
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

    }

    @Override
    public void parse(JSONObject jsonObject) {
        IWLogs.i(TAG, "Respond = JSONObject. JSONArray is expected, nothing to do.");
    }
}
