/*
 * Holds the app-wide state of one ordering session in a single Application object: the chosen
 * restaurant and its menus, the order total and ordered ids, pickup time, delivery details, and
 * screen-flow flags that screens set and read through plain getters and setters. onCreate stores
 * the instance in a static field so other code can reach it through getInstance, then starts crash
 * reporting and the payment SDKs. The fee methods join the order total, the restaurant's
 * free-delivery threshold and the stored delivery price, so a restaurant bean must be set before
 * they are called.
 */
package com.jalnetro.jalnetro.other;

import android.app.Application;
import android.os.Bundle;

import com.braintreegateway.encryption.Braintree;
import com.crashlytics.android.Crashlytics;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.SpinnerSelected;

import dk.danskebank.mobilepay.sdk.MobilePay;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashSet;

public class IWaiterApplication extends Application {
	/**
	 * Starts at 0 until setOrderId stores a value.
	 */
	private int mOrderId = 0;
	private boolean isWaiterOnHisWay;
	/**
	 * Public and mutable, so callers can change this list directly as well as through other
	 * members.
	 */
	public ArrayList<SpinnerSelected> mSpinnerSelected = new ArrayList<>();
	private int mNextFragmentId;
	/**
	 * Null until setOrderList or setRestaurantList is called; the getters then return the same
	 * list object, not a copy.
	 */
	private ArrayList<OrderBean> mOrderList;
	private ArrayList<RestaurantBean> mRestaurantList;
	/**
	 * A set, so adding an id already present leaves it unchanged; setOrderedIds swaps in a new set
	 * rather than merging.
	 */
	private HashSet<Long> mOrderedIds = new HashSet<>();
	private double mTotalOrderSum;
	/**
	 * Both start at -1, a value no clock hour or minute takes, until a setter stores one.
	 */
	private int mPickUpHour = -1;
	private int mPickUpMinute = -1;
	private boolean mWantDelivery;
	/**
	 * A fresh session defaults to takeaway, not delivery.
	 */
	private boolean mWantTakeaway = true;
	private int mTable = 0;
	private String mDeliveryTelephone;
	private String mDeliveryPostcode;
	private String mDeliveryAddress;
	/**
	 * Starts empty, and getAdditionalInfo also maps a stored null to an empty string.
	 */
	private String mAdditionalInfo = "";
	private ArrayList<MenuCategoryBean> mMyFavouritesDishesList = new ArrayList<>();	// List with saved favourites dishes
	private boolean mFavouritesDishesSelected;		// Tells us that user selected favourites dishes
	private boolean mMyOrdersDishesSelected;		// Tells us that user selected my orders dishes
	private boolean mNeedShowPopUp = false;
	private Bundle mOrderDelayedBundle;
	private int mPreviousFragmentId;
	private boolean mIsBackNeed = false;
	private boolean mNextDayOrder;
	/**
	 * Set only in onCreate; getInstance returns null before that.
	 */
	private static IWaiterApplication mInstance;
	private boolean mCurrentTimeLessOpenTime = false;
	private boolean mShowRestInfoSolo = false;
	private boolean mNeedUpdate = false;
	private boolean mNeedForceUpdate = false;
	/**
	 * The only update flag that starts true; the other update flags start false.
	 */
	private boolean mNeedMakeUpdateRequest = true;
	private boolean mNeedShowDialogMissingItem;
	private boolean mNeedShowDialogMissingAddon;
	/**
	 * These two lists have getters but no setters, so callers fill and clear them in place.
	 */
	private ArrayList<MenuItemBean> mMissingOrderedItem = new ArrayList<>();
	private ArrayList<MenuAddonBean.MenuAddonItem> mMissingOrderedAddons = new ArrayList<>();
	private String deliveryPriceForText;
	private float mDeliveryPrice;
	private boolean mPriceLvlOneSpinnedShowed;
	private boolean mUserPressChooseTimeButton;
	private boolean mUserPressAssapButton;
	private boolean mNeedShowOverviewScreen;

	private ServerResponse mGetRestaurantMenuResponse;
	public ServerResponse getGetRestaurantMenuResponse() {
		return mGetRestaurantMenuResponse;
	}
	public void setGetRestaurantMenuResponse(ServerResponse mGetRestaurantMenuResponse) {
		this.mGetRestaurantMenuResponse = mGetRestaurantMenuResponse;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored right after super.onCreate, before the SDK setup, so getInstance is non-null from
		// here on.
		mInstance = this;
		Fabric.with(this, new Crashlytics());
		MobilePay.getInstance().init("YOUR_MOBILEPAY_MERCHANT_ID");

		// Braintree client-side encryption key differs between test and live servers
		if (IWaiterRequest.isLive() == false) {
			mBraintree = new Braintree("YOUR_BRAINTREE_SANDBOX_ENCRYPTION_KEY");
		} else {
			mBraintree = new Braintree("YOUR_BRAINTREE_PRODUCTION_ENCRYPTION_KEY");
		}
	}

	private ArrayList<MenuCategoryBean> mOrderedMenu;
	private ArrayList<MenuCategoryBean> mRestaurantMenu;
	public ArrayList<MenuCategoryBean> getOrderedMenu() {
		return mOrderedMenu;
	}
	public void setOrderedMenu(ArrayList<MenuCategoryBean> mOrderedMenu) {
		this.mOrderedMenu = mOrderedMenu;
	}

	public ArrayList<MenuCategoryBean> getRestaurantMenu() {
		return mRestaurantMenu;
	}
	public void setRestaurantMenu(ArrayList<MenuCategoryBean> mRestaurantMenu) {
		this.mRestaurantMenu = mRestaurantMenu;
	}

	/**
	 * Resets the ordered quantities by calling clearOrdered on every item of the restaurant menu
	 * and of the favourites list; a null or empty list is skipped, but each category's
	 * getMenuItems must not return null. mOrderedMenu, mOrderedIds and mTotalOrderSum are left
	 * unchanged, so callers reset those separately.
	 */
	public void setZeroQuantityInMenu(){
		if (mRestaurantMenu != null && mRestaurantMenu.isEmpty() == false) {
			for (MenuCategoryBean menuCategoryBean : mRestaurantMenu) {
				for (MenuItemBean menuItemBean : menuCategoryBean.getMenuItems()) {
					menuItemBean.clearOrdered();
				}
			}
		}
		if (mMyFavouritesDishesList != null && mMyFavouritesDishesList.isEmpty() == false) {
			for (MenuCategoryBean menuCategoryBean : mMyFavouritesDishesList) {
				for (MenuItemBean menuItemBean : menuCategoryBean.getMenuItems()) {
					menuItemBean.clearOrdered();
				}
			}
		}
	}

	private RestaurantBean mRestaurantBean;
	public void setRestaurantBean(RestaurantBean rb) {
		mRestaurantBean = rb;
	}
	public RestaurantBean getRestaurantBean() {
		return mRestaurantBean;
	}

	/**
	 * Both previous-fragment accessors log each read and write.
	 */
	public int getPreviousFragmentId() {
		IWLogs.d("IWaiterApplication", "GET previous fragment id = " + mPreviousFragmentId);
		return mPreviousFragmentId;
	}
	public void setPreviousFragmentId(int previousFragmentId) {
		IWLogs.d("IWaiterApplication", "SET previous fragment id = " + previousFragmentId);
		this.mPreviousFragmentId = previousFragmentId;
	}
	public int getOrderId() {
		return mOrderId;
	}
	public void setOrderId(int mOrderId) {
		this.mOrderId = mOrderId;
	}
	public boolean isWaiterOnHisWay() {
		return isWaiterOnHisWay;
	}
	public void setWaiterOnHisWay(boolean isWaiterOnHisWay) {
		this.isWaiterOnHisWay = isWaiterOnHisWay;
	}
	public String getAdditionalInfo() {
		return mAdditionalInfo == null ? "" : mAdditionalInfo;
	}
	public void setAdditionalInfo(String mAdditionalInfo) {
		this.mAdditionalInfo = mAdditionalInfo;
	}
	/**
	 * The next-fragment accessors also log each read and write.
	 */
	public int getNextFragmentId() {
		IWLogs.e("IWaiterApplication", "GET next fragment id = " + mNextFragmentId);
		return mNextFragmentId;
	}
	public void setNextFragmentId(int mNextFragmentId) {
		IWLogs.e("IWaiterApplication", "SET next fragment id = " + mNextFragmentId);
		this.mNextFragmentId = mNextFragmentId;
	}
	public ArrayList<OrderBean> getOrderList() {
		return mOrderList;
	}
	public void setOrderList(ArrayList<OrderBean> mOrderList) {
		this.mOrderList = mOrderList;
	}
	public ArrayList<RestaurantBean> getRestaurantList() {
		return mRestaurantList;
	}
	public void setRestaurantList(ArrayList<RestaurantBean> mRestaurantList) {
		this.mRestaurantList = mRestaurantList;
	}
	public boolean isShowMenuFromTop() {
		return mShowMenuFromTop;
	}
	public void setShowMenuFromTop(boolean mShowMenuFromTop) {
		this.mShowMenuFromTop = mShowMenuFromTop;
	}

	/**
	 * Declared here among the accessors; it starts false.
	 */
	private boolean mShowMenuFromTop = false;
	public HashSet<Long> getOrderedIds() {
		return mOrderedIds;
	}
	public void setOrderedIds(HashSet<Long> mOrderedIds) {
		this.mOrderedIds = mOrderedIds;
	}
	public double getTotalOrderSum() {
		return mTotalOrderSum;
	}
	public void setTotalOrderSum(double mTotalOrderSum) {
		this.mTotalOrderSum = mTotalOrderSum;
	}

	/**
	 * Assigned only in onCreate, so getBraintree returns null before then.
	 */
	private Braintree mBraintree;
	public Braintree getBraintree() {
		return mBraintree;
	}

	public int getPickUpHour() {
		return mPickUpHour;
	}
	public void setPickUpHour(int pickUpHour) {
		this.mPickUpHour = pickUpHour;
	}
	public int getPickUpMinute() {
		return mPickUpMinute;
	}
	public void setPickUpMinute(int pickUpMinute) {
		this.mPickUpMinute = pickUpMinute;
	}
	public boolean isWantDelivery() {
		return mWantDelivery;
	}
	public void setWantDelivery(boolean wantDelivery) {
		this.mWantDelivery = wantDelivery;
	}
	public boolean isWantTakeaway() {
		return mWantTakeaway;
	}
	public void setWantTakeaway(boolean wantTakeaway) {
		this.mWantTakeaway = wantTakeaway;
	}
	public int getTable() {
		return mTable;
	}
	public void setTable(int table) {
		this.mTable = table;
	}
	public String getDeliveryTelephone() {
		return mDeliveryTelephone;
	}
	public void setDeliveryTelephone(String deliveryTelephone) {
		this.mDeliveryTelephone = deliveryTelephone;
	}
	public String getDeliveryAddress() {
		return mDeliveryAddress;
	}
	public void setDeliveryAddress(String deliveryAddress) {
		this.mDeliveryAddress = deliveryAddress;
	}
	public String getDeliveryPostcode() {
		return mDeliveryPostcode;
	}
	public void setDeliveryPostcode(String deliveryPostcode) {
		this.mDeliveryPostcode = deliveryPostcode;
	}
	public ArrayList<MenuCategoryBean> getMyFavouritesDishesList() {
		return mMyFavouritesDishesList;
	}
	public void setMyFavouritesDishesList(ArrayList<MenuCategoryBean> myFavouritesDishesList) {
		this.mMyFavouritesDishesList = myFavouritesDishesList;
	}
	public boolean isFavouritesDishesSelected() {
		return mFavouritesDishesSelected;
	}
	public void setMyFavouritesDishesSelected(boolean favouritesDishesSelected) {
		this.mFavouritesDishesSelected = favouritesDishesSelected;
	}
	public boolean isMyOrdersDishesSelected() {
		return mMyOrdersDishesSelected;
	}
	public void setMyOrdersDishesSelected(boolean myOrdersDishesSelected) {
		this.mMyOrdersDishesSelected = myOrdersDishesSelected;
	}
	public Bundle getOrderDelayedBundle() {
		return mOrderDelayedBundle;
	}
	public void setOrderDelayedBundle(Bundle orderDelayedBundle) {
		this.mOrderDelayedBundle = orderDelayedBundle;
	}

	/**
	 * Adds the delivery price only when delivery is chosen and the total is under the restaurant's
	 * free-delivery amount. With a threshold of 100 and a price of 25, a total of 80 gives 105 and
	 * a total of 120 gives 120. If delivery is not chosen, the check stops early and the
	 * restaurant bean is not read, so it may be null here; otherwise it must be set.
	 */
	public double getTotalOrderSumWithFees() {
		if (isWantDelivery() && getTotalOrderSum() < getRestaurantBean().getFreeDeliveryAmount()) {
			return getTotalOrderSum() + getDeliveryPrice();
		} else {
			return getTotalOrderSum();
		}
	}

	/**
	 * Returns the plain item total; no delivery price is added here.
	 */
	public double getTotalOrderSumWithFeesForDelivery(){
		return getTotalOrderSum();
	}

	public void setDeliveryPrice(float deliveryPrice) {
		mDeliveryPrice = deliveryPrice;
	}

	/**
	 * Returns the stored price only while the total is strictly below the free-delivery amount:
	 * with a threshold of 100 and a price of 25, a total of 99.99 gives 25 and a total of exactly
	 * 100 gives 0. Unlike getTotalOrderSumWithFees it ignores mWantDelivery and always reads the
	 * restaurant bean, so that bean must be set.
	 */
	public float getDeliveryPrice() {
		if (getTotalOrderSum() < getRestaurantBean().getFreeDeliveryAmount()) {
			return mDeliveryPrice;
		} else {
			return 0;
		}
	}
	/**
	 * Uses the same threshold test as getDeliveryPrice, but takes the fee from the restaurant bean
	 * instead of from mDeliveryPrice, so the two can differ.
	 */
	public double getDeliveryFee() {
		if (getTotalOrderSum() < getRestaurantBean().getFreeDeliveryAmount()) {
			return mRestaurantBean.getDeliveryFee();
		} else {
			return 0;
		}
	}
	public boolean isBackNeed() {
		return mIsBackNeed;
	}
	public void setIsBackNeed(boolean mIsBackNeed) {
		this.mIsBackNeed = mIsBackNeed;
	}
	public boolean isNextDayOrder() {
		return mNextDayOrder;
	}
	public void setNextDayOrder(boolean nextDayOrder) {
		this.mNextDayOrder = nextDayOrder;
	}
	public static IWaiterApplication getInstance() {
		return mInstance;
	}
	public boolean isNeedShowPopUp() {
		return mNeedShowPopUp;
	}
	public void setNeedShowPopUp(boolean needShowPopUp) {
		this.mNeedShowPopUp = needShowPopUp;
	}
	public boolean isCurrentTimeLessOpenTime() {
		return mCurrentTimeLessOpenTime;
	}
	public void setCurrentTimeLessOpenTime(boolean currentTimeLessOpenTime) {
		this.mCurrentTimeLessOpenTime = currentTimeLessOpenTime;
	}
	public boolean isShowRestInfoSolo() {
		return mShowRestInfoSolo;
	}
	public void setShowRestInfoSolo(boolean showRestInfoSolo) {
		this.mShowRestInfoSolo = showRestInfoSolo;
	}
	public boolean isNeedUpdate() {
		return mNeedUpdate;
	}
	public void setNeedUpdate(boolean needUpdate) {
		this.mNeedUpdate = needUpdate;
	}
	public boolean isNeedForceUpdate() {
		return mNeedForceUpdate;
	}
	public void setNeedForceUpdate(boolean needForceUpdate) {
		this.mNeedForceUpdate = needForceUpdate;
	}
	public boolean isNeedMakeUpdateRequest() {
		return mNeedMakeUpdateRequest;
	}
	public void setNeedMakeUpdateRequest(boolean needMakeUpdateRequest) {
		this.mNeedMakeUpdateRequest = needMakeUpdateRequest;
	}
	public boolean isNeedShowDialogMissingItem() {
		return mNeedShowDialogMissingItem;
	}
	public void setNeedShowDialogMissingItem(boolean needShowDialogMissingItem) {
		this.mNeedShowDialogMissingItem = needShowDialogMissingItem;
	}
	public boolean isNeedShowDialogMissingAddon() {
		return mNeedShowDialogMissingAddon;
	}
	public void setNeedShowDialogMissingAddon(boolean needShowDialogMissingAddon) {
		this.mNeedShowDialogMissingAddon = needShowDialogMissingAddon;
	}
	public ArrayList<MenuItemBean> getMissingOrderedItem() {
		return mMissingOrderedItem;
	}
	public ArrayList<MenuAddonBean.MenuAddonItem> getMissingOrderedAddons() {
		return mMissingOrderedAddons;
	}
	/**
	 * Kept apart from mDeliveryPrice; setting one does not update the other.
	 */
	public String getDeliveryPriceForText() {
		return deliveryPriceForText;
	}
	public void setDeliveryPriceForText(String deliveryPriceForText) {
		this.deliveryPriceForText = deliveryPriceForText;
	}
	public boolean isPriceLvlOneSpinnedShowed() {
		return mPriceLvlOneSpinnedShowed;
	}
	public void setPriceLvlOneSpinnedShowed(boolean priceLvlOneSpinnedShowed) {
		this.mPriceLvlOneSpinnedShowed = priceLvlOneSpinnedShowed;
	}
	/**
	 * These one-line accessors store and return their flags with no checks.
	 */
	public boolean isUserPressChooseTimeButton() { return mUserPressChooseTimeButton; }
	public void setUserPressChooseTimeButton(boolean userPressChooseTimeButton) { this.mUserPressChooseTimeButton = userPressChooseTimeButton; }
	public boolean isUserPressAssapButton() { return mUserPressAssapButton; }
	public void setUserPressAssapButton(boolean userPressAssapButton) { this.mUserPressAssapButton = userPressAssapButton; }
	public boolean isNeedShowOverviewScreen() { return mNeedShowOverviewScreen; }
	public void setNeedShowOverviewScreen(boolean needShowOverviewScreen) { this.mNeedShowOverviewScreen = needShowOverviewScreen; }
}
