/*
 * Shows the loaded restaurant's menu as one flat, scrolling list of dishes built from the category
 * list held by the application object, with a jump-to-category list, a discount banner and an
 * add-ons panel. onCreateView wires every view and builds the flat list, and choosing a category
 * scrolls to the first dish whose category id matches. showAddonsSelectionDialog opens the add-ons
 * panel, mAddonFeedBack reopens it when the price position changes, and confirming hands the dish
 * and its chosen add-ons back to the categories adapter. Vertical swipes toggle the app bar and
 * banner, and a right swipe acts as back. In demo mode onResume selects dishes and moves on to the
 * new order screen by itself.
 */
package com.jalnetro.jalnetro.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.AddonsAdapter;
import com.jalnetro.jalnetro.adapters.CategoriesListAdapter;
import com.jalnetro.jalnetro.beans.DiscountMassageBean;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Back presses arrive through OnBackButtonPressedListener and swipes are routed to the same
 * handler; most state lives in view fields that exist only after onCreateView has built a view.
 */
public class SelectDishesFragment extends BaseFragment implements OnBackButtonPressedListener{

	private Context context;
	private View view;
	private RecyclerView mAddonsList;
	private ListView mCategoryLv;
	private Button mPlaceOrderButton;
	/**
	 * True while the banner is expanded; hideDiscountLayout and showDiscountLayout check it so
	 * that each animation runs only from the opposite state.
	 */
	private boolean mDiscountVisible;
	private RelativeLayout mDiscountMassageRl;
	/**
	 * True only when the restaurant has at least one discount message; a downward swipe can
	 * re-expand the banner only then.
	 */
	private boolean mNeedShowDiscount;
	private View mAddonsLt;
	private TextView mAddToOrderBtn;
	private AddonsAdapter mAddonsAdapter;
	/**
	 * Dish and row currently shown in the add-ons panel, kept so mAddonFeedBack can rebuild the
	 * panel for the same dish.
	 */
	MenuItemBean mMenuItem;
	private RestaurantBean mRestaurantBean;
	CategoriesListAdapter.ViewHolder mHolder;
	private CategoriesListAdapter mCategoriesAdapter;
	/**
	 * Every category's dishes concatenated in category order; an index here is a row position in
	 * mCategoriesListView.
	 */
	private ArrayList<MenuItemBean> mAdaptedMenu;
	private CategoryNameListAdapter mCategoryNameListAdapter;
	private ImageView mJumpToCategory;
	private View dividerView;
	private View bottomCategoryListViewDivider;
	private ArrayList<MenuCategoryBean> mMenuCategoryBeen;
	private RecyclerView mCategoriesListView;
	private LinearLayout mGridLayout;
	private static final String TAG = "SelectDishesFragment";

	/**
	 * On a new price position the whole panel is rebuilt with the same add-ons, dish and row, so
	 * updatePriceByMenuItem runs again and a new AddonsAdapter starts at that position.
	 */
	private AddonsAdapter.AddonInterface mAddonFeedBack = new AddonsAdapter.AddonInterface(){

		@Override
		public void updateAddons(int pricePosition) {
			showAddonsSelectionDialog(mCategoriesAdapter, mMenuItem,
					mHolder, mAddonsAdapter.getAddons(), pricePosition);
		}
	};

	private void showMenu() {
		// Clears the stored menu response before switching to the restaurant's main menu fragment.
		getApplication().setGetRestaurantMenuResponse(null);
		getMainActivity().showIWaiterBar();
		getMainActivity().showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
	}

	@Override
	public void onBackButtonPressed() {
		// A first back press only closes an open add-ons panel; the next one leaves for the main
		// menu.
		if (getView() != null && mAddonsLt.getVisibility() == View.VISIBLE) {
			mAddonsLt.setVisibility(View.GONE);
		} else {
			showMenu();
		}
	}

	/**
	 * The arguments bundle stays empty; all data is read from the application object in
	 * onCreateView.
	 */
	public static SelectDishesFragment newInstance() {
		SelectDishesFragment myFragment = new SelectDishesFragment();

		Bundle args = new Bundle();
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no view when no restaurant is loaded. The fields below then stay unset, so
		// onResume and the back action skip the steps that need this view.
		if (getApplication().getRestaurantBean() == null) return null;
		IWLogs.d(TAG, "onCreateView called");
		getApplication().setMyOrdersDishesSelected(false);
		view = inflater.inflate(R.layout.select_dishes_fragment_layout, container, false);
		dividerView = view.findViewById(R.id.surface_view_select_dishes_fragment);
		bottomCategoryListViewDivider = view.findViewById(R.id.bottom_category_list_view_divider);
		mCategoriesListView = (RecyclerView) view.findViewById(R.id.menu_categories_lv);

		mCategoriesListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mPlaceOrderButton = (Button) view.findViewById(R.id.menu_place_order_btn);
		mAddonsList = (RecyclerView) view.findViewById(R.id.menu_addons_lv);
		mAddonsLt = view.findViewById(R.id.select_dishes_addons_lt);
		mDiscountMassageRl = (RelativeLayout)view.findViewById(R.id.restaurant_menu_discount_message);
		mDiscountMassageRl.setVisibility(View.GONE);
		mCategoryLv = (ListView) view.findViewById(R.id.select_dishes_menu_category_lv);
		mJumpToCategory = (ImageView)view.findViewById(R.id.select_dishes_jump_to_category);
		mJumpToCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideCategories();
			}
		});

		mRestaurantBean = getApplication().getRestaurantBean();

		// Must run after mRestaurantBean and mDiscountMassageRl are set, since it reads both to
		// decide whether the banner is shown.
		setDiscountMassages();

		mAddToOrderBtn = (TextView) view.findViewById(R.id.menu_add_addons_btn);
		// The context is assigned here and read by the swipe listeners, onResume and the
		// dialogs, so they are only valid after this view has been created.
		context = getActivity();
		mPlaceOrderButton.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
		mAddToOrderBtn.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
		final TextView mMenuTv = (TextView) view.findViewById(R.id.menu_fm_menu_tv);
		mMenuTv.setTypeface(IWaiterFonts.get(context).getDaxCompactBold());
		mPlaceOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNewOrderFragment();

			}
		});

		// The same list feeds the category name list and the flat dish list, so a position in
		// mCategoryLv indexes this list.
		mMenuCategoryBeen = getApplication().getRestaurantMenu();
		mCategoryNameListAdapter = new CategoryNameListAdapter(mMenuCategoryBeen,getActivity());
		mCategoryLv.setAdapter(mCategoryNameListAdapter);
		mCategoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Takes the first dish of the chosen category. With A holding three dishes and B
				// two, choosing B matches at i = 3, so the list scrolls there, the banner
				// collapses and the category list closes. A category with no dishes matches
				// nothing and the list stays open.
				for (int i=0;i<mAdaptedMenu.size();i++) {
					if (mMenuCategoryBeen.get(position).getId() == mAdaptedMenu.get(i).getRestaurantMenuCategoryId()) {
						hideDiscountLayout();
						mCategoriesListView.smoothScrollToPosition(i);
						showOrHideCategories();
						break;
					}
				}
			}
		});

		showRestaurantMenu(mMenuCategoryBeen);


		mAddonsList.setLayoutManager(new LinearLayoutManager(getActivity()));

		// On the dish list an upward swipe hides both the app bar and the banner, and a downward
		// swipe shows both again.
		mCategoriesListView.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public void onSwipeRight() {
				onBackButtonPressed();
			}

			@Override
			public void onSwipeTop() {
				((MainActivity)context).hideIWaiterBar(null);
				hideDiscountLayout();
			}

			@Override
			public void onSwipeBottom() {
				((MainActivity)context).showIWaiterBar(null);
				showDiscountLayout();
			}
		});
		View root = view.findViewById(R.id.select_dishes_root);
		// Swipes on the root only toggle the app bar; the banner is left as it is.
		root.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public void onSwipeRight() {
				onBackButtonPressed();
			}

			@Override
			public void onSwipeTop() {
				((MainActivity)context).hideIWaiterBar();
			}

			@Override
			public void onSwipeBottom() {
				((MainActivity)context).showIWaiterBar();
			}
		});
		return view;
    }
	/**
	 * Rows show only each category's title, and the item id is just the row position.
	 */
	private class CategoryNameListAdapter extends BaseAdapter{
		private ArrayList<MenuCategoryBean> menuCategory;
		private Context context;
		public CategoryNameListAdapter(ArrayList<MenuCategoryBean> menuCategory, Context context){
			this.menuCategory = menuCategory;
			this.context = context;
		}
		@Override
		public int getCount() {
			return menuCategory.size();
		}

		@Override
		public Object getItem(int position) {
			return menuCategory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryNameListViewHolder viewHolder;
			// Inflates a row only when none is recycled; a recycled row keeps its holder in its
			// tag, so findViewById runs once per row.
			if (convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_category,parent,false);
				viewHolder = new CategoryNameListViewHolder(convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (CategoryNameListViewHolder) convertView.getTag();
			}
			viewHolder.categoryName.setText(menuCategory.get(position).getTitle());
			return convertView;
		}
	}
	private class CategoryNameListViewHolder{
		private TextView categoryName;
		public CategoryNameListViewHolder(View view){
			categoryName = (TextView)view.findViewById(R.id.category_name);
		}
	}
	/**
	 * With more than three categories the list height is capped at three and a half rows, measured
	 * from the first row: rows of 40 px give 140 px, and the half row hints that it scrolls.
	 */
	private void resizeCategoryListView(){
		if (mCategoryNameListAdapter.getCount()>3) {
			View item = mCategoryNameListAdapter.getView(0, null, mCategoryLv);
			// Zero measure specs mean UNSPECIFIED in both directions, so the row reports its
			// natural height.
			item.measure(0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (item.getMeasuredHeight() * 3.5));
			mCategoryLv.setLayoutParams(params);
		}
	}

	private void goToNewOrderFragment(){
		((MainActivity) context).showIWaiterBar();
		((MainActivity) getActivity()).showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
		IWaiterApplication.getInstance().setNeedShowOverviewScreen(true);
	}

	private void showRestaurantMenu(ArrayList<MenuCategoryBean> menu) {
		// The flat list must exist before the adapter is built; the adapter also gets the
		// categorized menu and this fragment.
		mAdaptedMenu = adaptMenuListForAdapter(menu);
		mCategoriesAdapter = new CategoriesListAdapter(context, R.layout.menu_category_item_layout, mAdaptedMenu, menu, this);
		mCategoriesListView.setAdapter(mCategoriesAdapter);
	}

	/**
	 * A null message list leaves the banner hidden and both flags false. The first message fills
	 * the first line and expands the banner, the second line is shown only when there are two or
	 * more, and any further messages are ignored.
	 */
	private void setDiscountMassages(){
		if (mRestaurantBean.getDiscountMassages() != null) {
			TextView discountMassages1 = (TextView)view.findViewById(R.id.discount_massage1);
			TextView discountMassages2 = (TextView)view.findViewById(R.id.discount_massage2);
			discountMassages1.setTypeface(IWaiterFonts.get(context).getDaxCompactBold());
			discountMassages2.setTypeface(IWaiterFonts.get(context).getDaxCompactBold());
			if (!mRestaurantBean.getDiscountMassages().isEmpty()){
				discountMassages1.setText(mRestaurantBean.getDiscountMassages().get(0).getDiscountMassage());
				mNeedShowDiscount = true;
				mDiscountVisible = true;
				mDiscountMassageRl.setVisibility(View.VISIBLE);
			}else {
				mNeedShowDiscount = false;
			}
			if (mRestaurantBean.getDiscountMassages().size()>1){
				discountMassages2.setVisibility(View.VISIBLE);
				discountMassages2.setText(mRestaurantBean.getDiscountMassages().get(1).getDiscountMassage());
			}
		}
	}
	private void hideDiscountLayout(){
		if (mDiscountVisible){
			mDiscountVisible = false;
			collapse(mDiscountMassageRl, null);
		}
	}
	private void showDiscountLayout(){
		if (!mDiscountVisible && mNeedShowDiscount){
			mDiscountVisible = true;
			expand(mDiscountMassageRl, null);
		}
	}
	private void showOrHideCategories(){
		// Toggles on the list's current visibility, so the jump button and a category pick both
		// close an open list.
		if (mCategoryLv.getVisibility() == View.VISIBLE) {
			hideCategories();
		} else {
			showCategories();
		}

	}

	private void showCategories() {
		// While the category list is open the upper divider is hidden and the one below the list
		// is shown; hideCategories reverses this.
		dividerView.setVisibility(View.GONE);
		mCategoryLv.setVisibility(View.VISIBLE);
		bottomCategoryListViewDivider.setVisibility(View.VISIBLE);
	}

	private void hideCategories() {
		bottomCategoryListViewDivider.setVisibility(View.GONE);
		mCategoryLv.setVisibility(View.GONE);
		dividerView.setVisibility(View.VISIBLE);
	}

	private void expand(final View v, final MainActivity.onActionFinishedListener listener) {
		v.setVisibility(View.VISIBLE);
		// Unspecified specs give the banner's natural height as the target, even when its layout
		// height was left at 0 by an earlier collapse.
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		v.measure(widthSpec,heightSpec);
		ValueAnimator mAnimator = slideAnimator(0,v.getMeasuredHeight(),v, listener);
		mAnimator.start();
	}

	private void collapse(final View v, final MainActivity.onActionFinishedListener listener) {

		// Animates from the current on-screen height down to 0; the view stays VISIBLE with zero
		// height rather than GONE.
		int finalHeight = v.getHeight();

		ValueAnimator mAnimator = slideAnimator(finalHeight, 0, v, listener);
		mAnimator.start();
	}
	private ValueAnimator slideAnimator(int start, int end, final View v, final MainActivity.onActionFinishedListener listener) {

		// Each frame writes the animated integer into the layout height and reapplies the params
		// to force a relayout; a given listener receives every intermediate height, and both
		// callers here pass null.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				//Update Height
				int value = (Integer) valueAnimator.getAnimatedValue();


				ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
				layoutParams.height = value;
				if (listener != null)
					listener.onActionFinished(value);
				v.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

    @Override
    public void onResume() {
        IWLogs.e(TAG, "onResume()");

        // The order button shows only when the adapter reports selected items; without an adapter
        // it is hidden.
        if (mCategoriesAdapter != null) {
            showPlaceOrderButton(!mCategoriesAdapter.isItemsListEmpty());
        } else {
            showPlaceOrderButton(false);
        }

	    // One-shot request: scroll to the first dish once, then clear the flag so later resumes
	    // keep their position.
	    if (getView() != null && ((IWaiterApplication) ((Activity) context).getApplication()).isShowMenuFromTop()) {
		    mCategoriesListView.scrollToPosition(0);
		    ((IWaiterApplication) ((Activity) context).getApplication()).setShowMenuFromTop(false);
	    }
		// Demo run: after a wait it selects dishes on the UI thread and shows the order button,
		// then after a second wait takes a screenshot and opens the new order screen.
		if (DemoUtils.isDemo()) {
			DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
				@Override
				public void onTimer() {
					getActivity().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									if (mCategoriesAdapter != null){
										mCategoriesAdapter.selectDishes();
										showPlaceOrderButton(true);
										DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
											@Override
											public void onTimer() {
												DemoUtils.takeScreenshot(getActivity());
												goToNewOrderFragment();
											}
										});
									}
								}
							}
					);
				}
			});
		}
    	super.onResume();
    }

	public void showPlaceOrderButton(boolean isVisible) {
		// The null check covers a view that was never built; hiding also clears the application's
		// additional order info.
		if (mPlaceOrderButton != null) {
			if (isVisible) {
				mPlaceOrderButton.setVisibility(View.VISIBLE);
			} else {
				mPlaceOrderButton.setVisibility(View.GONE);
				getApplication().setAdditionalInfo(null);
			}
		}
	}

	/**
	 * A null menu gives an empty list and null categories are skipped: [A: a1, a2], null, [B: b1]
	 * becomes a1, a2, b1.
	 */
	private ArrayList<MenuItemBean> adaptMenuListForAdapter(ArrayList<MenuCategoryBean> menu) {
		IWLogs.d(TAG, "adaptMenuListForAdapter() called");
		ArrayList<MenuItemBean> result =  new ArrayList<MenuItemBean>();
		if (menu != null) {

			for (MenuCategoryBean menuCategoryItem : menu) {
				if (menuCategoryItem != null) {
					result.addAll(menuCategoryItem.getMenuItems());
				}
			}
		}
		return result;

	}
	public HashSet<Long> getOrderedIds(){
		// Ordered dish ids are held by the application object, so they outlast this fragment.
		return ((IWaiterApplication) ((Activity) context).getApplication()).getOrderedIds();
	}

	/**
	 * Each call replaces the stored dish and row, the add-ons adapter and the confirm listener.
	 * The listener reads mMenuItem and mAddonsAdapter when clicked, but uses the row it captured.
	 */
	public void showAddonsSelectionDialog(
			final CategoriesListAdapter adapter,
			MenuItemBean menuItem,
			final CategoriesListAdapter.ViewHolder holder,
			List<MenuAddonBean> addons,
			int pricePosition) {
		((MainActivity)context).showIWaiterBar();
		mAddonsLt.setVisibility(View.VISIBLE);
		mHolder = holder;
		mMenuItem = menuItem;
		updatePriceByMenuItem(addons, mMenuItem);
		mAddonsAdapter = new AddonsAdapter(getActivity(), addons, mAddonFeedBack, pricePosition);
		mAddonsList.setAdapter(mAddonsAdapter);
		mAddToOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.addMenuItemToOrder(mMenuItem, holder, mAddonsAdapter.getSelectedAddons());

				mAddonsLt.setVisibility(View.GONE);
			}
		});
		// In demo mode the dish is added at once with the default selection, the panel closes, the
		// confirm button is disabled and the demo dish count goes up.
		if (DemoUtils.isDemo()) {
			mAddToOrderBtn.setEnabled(false);
			adapter.addMenuItemToOrder(mMenuItem, holder, mAddonsAdapter.getSelectedAddons());

			mAddonsLt.setVisibility(View.GONE);
			DemoUtils.SELECTED_DISHES_NUMBER ++;
		}
	}
	/**
	 * For add-ons at price level one, the i-th add-on item takes the dish's i-th price and
	 * position 0: dish prices 5.0 and 7.5 give that add-on's two items 5.0 and 7.5. Other add-ons
	 * keep their prices and get position -1.
	 */
	private void updatePriceByMenuItem(List<MenuAddonBean> addons, MenuItemBean menuItem){
		for (MenuAddonBean bean : addons) {
			List<MenuAddonBean.MenuAddonItem> list = bean.getMenuAddonItems();
			for (int i = 0; i < list.size(); i++) {
				if (bean.isPriceLevelOne()) {
					list.get(i).setPrice((float) menuItem.getPrice(i));
					list.get(i).setPricePosition(0);
				}else{
					list.get(i).setPricePosition(-1);
				}
			}
		}
	}
}
