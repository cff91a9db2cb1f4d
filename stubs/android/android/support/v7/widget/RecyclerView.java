// Stand-in for the support library's RecyclerView: a ScrollView holding a vertical LinearLayout
// with one row per adapter item. Rows are not recycled; every item is created and bound when the
// adapter is set and again when it reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    private final LinearLayout mItems;
    private LayoutManager mLayoutManager;
    private Adapter<?> mAdapter;
    private boolean mLaidOut;
    // Position to scroll to once the rows have their places, or -1.
    private int mPendingPosition = -1;
    // Set by setAdapter until the rows are built in onMeasure.
    private boolean mFillPending;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        addView(mItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        mItems.removeAllViews();
        if (adapter != null) {
            adapter.mRecyclerView = this;
            // As in the real view, rows are bound at the next layout pass, so what the caller
            // sets on the adapter right after setAdapter shows in them.
            mFillPending = true;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are built even when no layout manager was set, unlike the library, which skips
        // layout without one.
        if (mFillPending && mAdapter != null) {
            mFillPending = false;
            mAdapter.fill(mItems);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void scrollToPosition(int position) {
        scrollToChild(position, false);
    }

    public void smoothScrollToPosition(int position) {
        scrollToChild(position, true);
    }

    private void scrollToChild(int position, boolean smooth) {
        if (!mLaidOut) {
            mPendingPosition = position;
            return;
        }
        View child = mItems.getChildAt(position);
        if (child == null) {
            return;
        }
        if (smooth) {
            smoothScrollTo(0, child.getTop());
        } else {
            scrollTo(0, child.getTop());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mLaidOut = true;
        if (mPendingPosition >= 0) {
            int position = mPendingPosition;
            mPendingPosition = -1;
            scrollToChild(position, false);
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int mPosition = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * @return the adapter position this holder was last bound to, or -1 before that
         */
        public final int getPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebuilds every row at once, unlike the library, which rebinds them at the next layout
         * pass.
         */
        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                fill(mRecyclerView.mItems);
            }
        }

        void fill(LinearLayout items) {
            items.removeAllViews();
            int count = getItemCount();
            for (int position = 0; position < count; position++) {
                VH holder = onCreateViewHolder(items, getItemViewType(position));
                holder.mPosition = position;
                onBindViewHolder(holder, position);
                items.addView(holder.itemView);
            }
        }
    }
}
