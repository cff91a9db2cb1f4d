/*
 * Binds a list of restaurants to RecyclerView rows that show each name and, when known, the
 * distance, and reports a tapped row's restaurant to an OnRestaurantSelectedListener. The adapter
 * itself is each row's click listener, and it finds the row's holder through the view tag set in
 * onCreateViewHolder.
 */
package com.jalnetro.jalnetro.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;

/**
 * Restaurants list adapter
 */
public class RestaurantsListAdapter
        extends RecyclerView.Adapter<RestaurantsListAdapter.ViewHolder>
        implements View.OnClickListener {
    private Context mContext;
    private int mResource;
    private final OnRestaurantSelectedListener listener;
    private ArrayList<RestaurantBean> mRestaurants = new ArrayList<>();

    /**
     * @param context context
     * @param textViewResourceId row layout resource id
     * @param restaurants restaurants
     * @param listener listener
     */
    public RestaurantsListAdapter(Context context, int textViewResourceId,
                                  ArrayList<RestaurantBean> restaurants,
                                  OnRestaurantSelectedListener listener) {
        this.listener = listener;
        mContext = context;
        mResource = textViewResourceId;
        mRestaurants = restaurants;
    }

    /**
     * Holder used to keep the views of a row
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView restaurantTitle;
        public TextView restaurantDistance;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Casting the context to Activity means the constructor must receive an Activity.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(mResource, parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.restaurantTitle = view.findViewById(R.id.restaurants_list_row_title_tv);
        holder.restaurantDistance = view.findViewById(R.id.restaurants_list_row_distance_tv);

        // The holder stored as the tag lets onClick map the tapped view back to its adapter
        // position.
        view.setOnClickListener(this);
        view.setTag(holder);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.restaurantTitle.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        holder.restaurantDistance.setTypeface(IWaiterFonts.get(mContext).getDaxCompactBold());
        RestaurantBean rest = mRestaurants.get(position);
        // A null entry leaves the row's texts as they were from its previous binding.
        if (rest != null) {
            holder.restaurantTitle.setText(rest.getName());
            // A negative distance hides the view; zero or more shows it, so a distance of 3 shows
            // '3 KM'.
            if (rest.getDistanceToUser() >= 0) {
                holder.restaurantDistance.setVisibility(View.VISIBLE);
                holder.restaurantDistance.setText(rest.getDistanceToUser() + " KM");
            } else {
                holder.restaurantDistance.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return mRestaurants.size();
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // getPosition is -1 while layout is pending; such a tap selects nothing.
        if (holder != null && listener != null && holder.getPosition() >= 0) {
            listener.onRestaurantSelectedListener(mRestaurants.get(holder.getPosition()));
        }
    }

    /**
     * Receives the restaurant of the tapped row; a tap reaches it only when a listener was passed
     * to the constructor.
     */
    public interface OnRestaurantSelectedListener {
        void onRestaurantSelectedListener(RestaurantBean bean);
    }

}
