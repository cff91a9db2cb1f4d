/*
 * Builds the user's favourite dishes for one restaurant from an array of menu categories. Each
 * category holds its menu items, and each item holds its chosen addon ids. Every category is
 * stamped with the restaurant id given to the constructor. String replies are only logged, and
 * object replies are ignored.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoritesResponse extends ServerResponse {

	private final String TAG = "GetFavoritesResponse";
	private ArrayList<MenuCategoryBean> mMyFavouriteDishesList;
	private long mRestaurantId;

	/**
	 * Returns the list that parse fills in place, so it is empty until an array reply has been
	 * parsed.
	 */
	public ArrayList<MenuCategoryBean> getMyFavouritesDishesList()
	{
		return mMyFavouriteDishesList;
	}
	
	/**
	 * @param restaurantId the restaurant whose favourites were asked for
	 */
	public GetFavoritesResponse(long restaurantId){
		mMyFavouriteDishesList = new ArrayList<MenuCategoryBean>();
		mRestaurantId = restaurantId;
	}	

	@Override
	public void parse(String body) {
		IWLogs.i(TAG, "Respond = String. JSONObject is expected, nothing to do.");	
	}

	@Override
	public void parse(JSONArray respond) {
		// One MenuAddonBean serves as the factory for every addon item in this reply.
		MenuAddonBean addonBean = new MenuAddonBean();
		IWLogs.i(TAG, "Respond = JSONArray");	
		for (int i = 0; i < respond.length(); ++i) {
			// The try is per category: a JSONException in any of its items or addons drops that
			// whole category, while the other categories are still added.
			try {
				JSONObject jsonObject = respond.getJSONObject(i);
				MenuCategoryBean mCategory = new MenuCategoryBean();
				mCategory.setId(jsonObject.getLong("restaurantMenuCategoryId"));				
				mCategory.setTitle(jsonObject.getString("title"));
				// The discount is cast from double to int, which truncates, so 12.7 becomes 12.
				mCategory.setDiscount((int)jsonObject.getDouble("discount"));
				mCategory.setOrderBy(jsonObject.getInt("orderBy"));
				// The reply names no restaurant: it is the one the favourites were asked for.
				mCategory.setRestaurantId(mRestaurantId);
				//------------------------------------MENU ITEM----------------------------------  
				ArrayList<MenuItemBean> mMenuItems = new ArrayList<MenuItemBean>();
				JSONArray jsonMenuItems = jsonObject.getJSONArray("restaurantMenuItems");
				for (int j = 0; j < jsonMenuItems.length(); ++j){
					JSONObject mJsonMenuItem = jsonMenuItems.getJSONObject(j);
					MenuItemBean mMenuItem = new MenuItemBean();					
					mMenuItem.setRestaurantMenuItemId(mJsonMenuItem.getLong("restaurantMenuItemId"));
					mMenuItem.setTitle(mJsonMenuItem.getString("title"));
					// A description that reads as "null" is stored as an empty string, so the text
					// "null" never appears.
					if (mJsonMenuItem.getString("description").equals("null"))
						mMenuItem.setDescription("");
					else
					mMenuItem.setDescription(mJsonMenuItem.getString("description"));
					mMenuItem.setPrice((float)mJsonMenuItem.getDouble("price"));
					mMenuItem.setOrderBy(mJsonMenuItem.getInt("orderBy")); 
					mMenuItem.setRestaurantMenuCategoryId(mJsonMenuItem.getLong("restaurantMenuCategoryId"));
					//------------------------------------------MENU ADDON-------------------------
					JSONArray jsonAddons = mJsonMenuItem.getJSONArray("favoriteAddons");
					List<MenuAddonBean.MenuAddonItem> addons = new ArrayList<MenuAddonBean.MenuAddonItem>();
					if (jsonAddons != null) {         
						for (int addonIndex = 0; addonIndex< jsonAddons.length(); addonIndex++){
							// Each addon entry is a bare integer id, which newItemInstanse turns
							// into an addon item.
							int addonID=jsonAddons.getInt(addonIndex);
							MenuAddonBean.MenuAddonItem addon = addonBean.newItemInstanse(addonID);
							addons.add(addon);
						}
					}
					// The addon list is attached even when it is empty, so every favourite item
					// gets one entry with its addons.
					mMenuItem.addItemWithAddon(1, addons);
					//-----------------------------------------MENU ADDON---------------------------------------
					mMenuItems.add(mMenuItem);
				}
				mCategory.setMenuItems(mMenuItems);
				//------------------------------------MENU ITEM----------------------------------
				mMyFavouriteDishesList.add(mCategory);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * An object reply is not parsed, so mMyFavouriteDishesList stays empty.
	 */
	@Override
	public void parse(JSONObject respond) {

	}

}
