/*
 * Shows the current visitor's orders for the selected restaurant as a list, newest first.
 * onCreateView builds the list from the application's cached orders when there are any, and
 * otherwise asks the server for them. It also asks for the menu if none is cached. Both replies
 * come back through OnFragmentReceivedResponse, which routes each one by its type. Leaving, by
 * back or by a right swipe, shows the bar again and opens the restaurant main menu. A pending
 * delayed-order bundle in the application is read once, used to mark that order and scroll to it,
 * then cleared.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.OrdersListAdapter;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.GetVisitorOrdersResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Fragment that show all orders made by current user in current restaurant
 *
 */
public class MyOrdersFragment extends BaseFragment implements OnBackButtonPressedListener,OnFragmentReceivedResponseListener{
    private static final String TAG = "MyOrdersFragment";
    private RecyclerView mOrdersListView;

    /**
     * Shows the bar first, because an upward swipe in the list may have hidden it.
     */
    @Override
    public void onBackButtonPressed() {
	((MainActivity)getActivity()).showIWaiterBar();
        ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
    }

    /**
     * Attaches an empty argument bundle; nothing is passed in, and all data is read from the
     * application object.
     */
    public static MyOrdersFragment newInstance() {
	MyOrdersFragment fragment = new MyOrdersFragment();

        Bundle b = new Bundle();
        fragment.setArguments(b);

        return fragment;    
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
	IWLogs.d(TAG, "onCreateView called");
	// Stays null when no restaurant is selected, so the fragment then has no view.
	View v=null;

	if( getApplication().getRestaurantBean() != null){
	    // Each time the orders screen is opened, this clears the application's missing-item and
	    // missing-addon lists and marks the overview screen to be shown.
	    getApplication().getMissingOrderedItem().clear();
	    getApplication().getMissingOrderedAddons().clear();
	    IWaiterApplication.getInstance().setNeedShowOverviewScreen(true);
	    v = inflater.inflate(R.layout.my_orders_fragment_layout, container,false);

	    mOrdersListView = (RecyclerView) v.findViewById(R.id.orders_list_view);
	    mOrdersListView.setLayoutManager(new LinearLayoutManager(getActivity()));

	    ArrayList<OrderBean> orders = getApplication().getOrderList();
	    // Called before the orders branch, and sends a menu request only when no menu response is
	    // cached. It relies on the restaurant bean checked above being non-null.
	    updateMenu();

	    // Cached orders skip the network. A null list sends a visitor-orders request instead, and
	    // its reply arrives in OnFragmentReceivedResponse.
	    if (orders != null) {
		buildVisitorOrdersList(orders);
	    } else {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("restaurantId", getApplication().getRestaurantBean().getId());
		new IWaiterRequest(IWaiterRequest.ID_GET_VISITOR_ORDERS, params, MyOrdersFragment.this, getActivity()).makeRequest();
	    }

	    TextView title = (TextView) v.findViewById(R.id.my_orders_title);
	    title.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());

	    // Swipes on the list: right goes back, up hides the bar, down shows it again.
	    mOrdersListView.setOnTouchListener(new OnSwipeTouchListener() {
		public void onSwipeRight() {
		    MyOrdersFragment.this.onBackButtonPressed();
		}

		public void onSwipeTop() {
		    ((MainActivity)getActivity()).hideIWaiterBar();
		}

		public void onSwipeBottom() {
		    ((MainActivity)getActivity()).showIWaiterBar();
		}

	    });

	    // The root view handles only the right swipe, for touches outside the list.
	    v.setOnTouchListener(new OnSwipeTouchListener(){
		public void onSwipeRight() {
		    MyOrdersFragment.this.onBackButtonPressed();
		}
	    });

	}
	
	return v;

    }

    /**
     * A missing or failed reply leaves the screen rather than showing an empty list.
     */
    private void buildVisitorOrdersList(GetVisitorOrdersResponse response) {
        if (response != null && !response.hasError()) {
            ArrayList<OrderBean> orders = response.getOrdersList();
            buildVisitorOrdersList(orders);
        } else {
            MyOrdersFragment.this.onBackButtonPressed();
        }
    }

    private void buildVisitorOrdersList(ArrayList<OrderBean> orders) {
        // Sorts the given list in place, so the caller's list ends up reordered too.
        Collections.sort(orders, new OrdersComparator());
        OrdersListAdapter ordersListAdapter = new OrdersListAdapter(getActivity(), getMainActivity(), R.layout.my_orders_row_layout, orders);
        mOrdersListView.setAdapter(ordersListAdapter);
        // The delayed-order bundle is used once. Its id marks the row in the adapter, then the
        // bundle is cleared so a later opening does not mark it again.
        if (getApplication().getOrderDelayedBundle() != null) {
            int orderID = getApplication().getOrderDelayedBundle().getInt(MainActivity.EXTRA_DELAYED_ORDER_ID);
            ordersListAdapter.setDelayedOrderID(orderID);
            getApplication().setOrderDelayedBundle(null);

            // Keeps scanning after a match, so with duplicate ids the list scrolls to the last
            // one. If no order matches, no scroll happens.
            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getOrderId() == orderID) {
                    mOrdersListView.scrollToPosition(i);
                }
            }

        }
    }

    /**
     * Orders by descending order id, so ids 5, 9, 7 sort to 9, 7, 5. Equal ids compare as 0, and
     * because Collections.sort is stable they keep their order.
     */
    public static class OrdersComparator implements Comparator<OrderBean> {
	@Override
	public int compare(OrderBean o, OrderBean o1) {
	    //show from the latest to the earliest
	    if (o1.getOrderId() < o.getOrderId())
		return -1;
	    else if (o1.getOrderId() == o.getOrderId())
		return 0;
	    else
		return 1;
	}
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Dispatches on the reply's runtime type; any other response type is ignored.
        if (serverResponse instanceof GetMenuResponse) {
            setNewRestaurantMenu((GetMenuResponse) serverResponse);
        } else if (serverResponse instanceof GetVisitorOrdersResponse) {
            buildVisitorOrdersList((GetVisitorOrdersResponse) serverResponse);
        }
    }

    private void updateMenu(){
	// A cached menu response means no request is needed.
	GetMenuResponse menuResponse = (GetMenuResponse) getApplication().getGetRestaurantMenuResponse();
	if( menuResponse != null ){
	    return;
	}
	Map<String, Object> params = new LinkedHashMap<String, Object>();
	params.put("restaurantId", getApplication().getRestaurantBean().getId());
	new IWaiterRequest(IWaiterRequest.ID_GET_MENU, params, this,getActivity()).makeRequest();
    }

    private void setNewRestaurantMenu(GetMenuResponse response) {
	// A null or failed menu reply changes nothing. A good one stores the categories and clears the
	// waiter-on-his-way flag.
	if (response != null && !response.hasError()) {
	    getApplication().setRestaurantMenu(response.getmMenuCategories());
	    getApplication().setWaiterOnHisWay(false);
	}

    }

}
