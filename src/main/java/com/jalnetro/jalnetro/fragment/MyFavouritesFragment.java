/*
 * Shows the user's favourite dishes in a vertical list, passing the restaurant menu to the adapter
 * as well, with an order button that appears only while the adapter reports at least one dish
 * ordered. Both lists come from the shared application object. Placing an order flags favourites
 * as selected in the application and opens the new-order screen. A right swipe or a back press
 * returns to the restaurant main menu, the back text goes to the menu selection screen, and
 * vertical swipes hide or show the app bar.
 */
package com.jalnetro.jalnetro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.adapters.MyFavouritesListAdapter;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;

public class MyFavouritesFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "MyFavouritesFragment";
    private RecyclerView mMyFavouritesListView;
    /**
     * The list starts empty and is replaced by the application's list in onCreateView.
     */
    private ArrayList<MenuCategoryBean> mMyFavouriteDishesList = new ArrayList<>();
    private ArrayList<MenuCategoryBean> mMenu;
    private Button mPlaceOrderButton;

    @Override
    public void onBackButtonPressed() {
        getMainActivity().showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        IWLogs.d(TAG, "onCreateView called");
        View v;
        // Without a restaurant, no view is built and null is returned, so none of the fields below
        // are set.
        if (getApplication().getRestaurantBean() == null) {
            v = null;
        } else {
            v = inflater.inflate(R.layout.my_favourites_fragment_layout, container, false);
            mMyFavouritesListView = (RecyclerView) v.findViewById(R.id.my_favourites_list_view);
            mMyFavouritesListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mPlaceOrderButton = (Button) v.findViewById(R.id.my_favourites_place_order);
            mPlaceOrderButton.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
            TextView backToMenuBtn = (TextView) v.findViewById(R.id.my_favourites_back_tv);

            mMyFavouriteDishesList = getApplication().getMyFavouritesDishesList();
            mMenu = getApplication().getRestaurantMenu();

            final MyFavouritesListAdapter favouritesListAdapter = new MyFavouritesListAdapter(getActivity(),
                    R.layout.menu_category_item_layout, mMyFavouriteDishesList, mMenu);
            // The adapter decides when the button shows: it becomes visible when any dish is
            // ordered and is hidden when nothing is.
            favouritesListAdapter.setListener(new MyFavouritesListAdapter.OnDishOrderedListener() {
                @Override
                public void onIfAtLeastOneDishOrdered(ArrayList<MenuCategoryBean> orderedList) {
                    mPlaceOrderButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingOrdered() {
                    mPlaceOrderButton.setVisibility(View.GONE);
                }
            });

            mMyFavouritesListView.setAdapter(favouritesListAdapter);

            // A right swipe acts as back, while up and down swipes hide and show the app bar.
            mMyFavouritesListView.setOnTouchListener(new OnSwipeTouchListener(){
                @Override
                public void onSwipeRight() {
                    onBackButtonPressed();
                }
                @Override
                public void onSwipeTop(){
                    getMainActivity().hideIWaiterBar(null);
                }
                @Override
                public void onSwipeBottom(){
                    getMainActivity().showIWaiterBar(null);
                }
            });

            mPlaceOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().showIWaiterBar();
                    // The flag is set before navigating, so the new-order screen can find it
                    // already set.
                    getApplication().setMyFavouritesDishesSelected(true);
                    getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
                }
            });
            backToMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This goes to the menu selection screen, unlike a back press or right swipe,
                    // which go to the restaurant main menu.
                    getMainActivity().showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
                }
            });
            setTypeFace(v);
            // This runs after setListener, so any callback it makes can set the button's starting
            // visibility.
            favouritesListAdapter.checkOrderedItems();
        }
        return v;
    }

    public static MyFavouritesFragment newInstance() {
        MyFavouritesFragment f = new MyFavouritesFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    /**
     * The back text is looked up again here rather than reusing the local from onCreateView.
     */
    private void setTypeFace(View v) {
        Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity())
                .getDaxCompactMedium();
        TextView mTitleTv = (TextView) v.findViewById(R.id.my_favourites_title_tv);
        mTitleTv.setTypeface(mDaxCompactMedium);
        TextView mBackToMenuBtn = (TextView) v.findViewById(R.id.my_favourites_back_tv);
        mBackToMenuBtn.setTypeface(mDaxCompactMedium);
    }
}
