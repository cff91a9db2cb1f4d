/*
 * Turns the menu array reply into sorted categories and items using Gson. The same JSON text is
 * mapped twice, once onto MenuCategoryBean and once onto MenuItemBean. Every addon's item list is
 * then sorted and given a starting price position. String and object replies are only logged.
 */
package com.jalnetro.jalnetro.response;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMenuResponse extends ServerResponse {

	private final String TAG = "GetMenuResponse";
	private ArrayList<MenuCategoryBean> mMenuCategories;
	private ArrayList<MenuItemBean> mMenuItems;

	public GetMenuResponse() {
		mMenuCategories = new ArrayList<MenuCategoryBean>();
		mMenuItems = new ArrayList<MenuItemBean>();
	}

	@Override
	public void parse(String body) {
		IWLogs.i(TAG, "Respond = String. JSONArray is expected, nothing to do.");		
	}

	@Override
	public void parse(JSONArray respond) {
		IWLogs.i(TAG, "Respond = JSONArray");
			// Both mappings read the same elements, and Gson fills each type's fields from
			// matching JSON names. There is no try, so malformed JSON throws from here.
			MenuCategoryBean[] res = new Gson().fromJson(respond.toString(), MenuCategoryBean[].class);
			MenuItemBean[] items = new Gson().fromJson(respond.toString(), MenuItemBean[].class);
			// The lists are replaced, not appended to, so a second parse discards the first
			// result.
			mMenuCategories =  new ArrayList<MenuCategoryBean>(Arrays.asList(res));
			mMenuItems =  new ArrayList<MenuItemBean>(Arrays.asList(items));
			for (int i = 0; i < mMenuCategories.size(); i++) {
				MenuCategoryBean menuCategory = mMenuCategories.get(i);
				// Addon items are sorted first. Then each item gets price position 0 when its
				// addon is price level one, and -1 otherwise.
				for(MenuAddonBean addon : menuCategory.getMenuAddonBeans()) {
					List<MenuAddonBean.MenuAddonItem> list = addon.getMenuAddonItems();
					  Collections.sort(list);
					  for( int k = 0; k < list.size(); k++) {
						  if(addon.isPriceLevelOne()) {
							  list.get(k).setPricePosition(0);
						  } else {
							  list.get(k).setPricePosition(-1);
						  }
					  }
				}
				// Items are sorted within each category, and after the loop the categories
				// themselves are sorted, each using the beans' own ordering.
				Collections.sort(menuCategory.getMenuItems());
			}
			Collections.sort(mMenuCategories);


			// The same sorting and price-position pass runs on the item-typed copy, because its
			// addon objects are separate from those in the categories.
			for (int j = 0; j < mMenuItems.size(); j++) {
				MenuItemBean menuItem = mMenuItems.get(j);
				for(MenuAddonBean addon : menuItem.getAddons()) {
					List<MenuAddonBean.MenuAddonItem> list = addon.getMenuAddonItems();
					  Collections.sort(list);
					  for( int l = 0; l < list.size(); l++) {
						  if(addon.isPriceLevelOne()) {
							  list.get(l).setPricePosition(0);
						  } else {
							  list.get(l).setPricePosition(-1);
						  }
					  }
				}
			}
	}

	@Override
	public void parse(JSONObject respond) {
		IWLogs.i(TAG, "Respond = JSONObject. JSONArray is expected, nothing to do.");
	}
	
	public ArrayList<MenuCategoryBean> getmMenuCategories(){
		return mMenuCategories;
	}
	
}
