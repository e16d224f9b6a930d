/*
 * Shows one launcher page: an MRecyclerView, looked up once the XML is inflated, laid out
 * according to the theme string. "MLY" uses a fixed-height horizontal list fed by MLYAdapter. "ST"
 * uses the caller's GridLayoutManager with MoreAdapter, where wide items span several columns. Any
 * other theme leaves the recycler as it was. ClientAdapter calls bind when a page is created and
 * unbind when it is destroyed.
 */
package com.dorsazo.launch.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.base.data.GridData;
import com.dorsazo.launch.R;
import com.dorsazo.launch.ui.MRecyclerView;

import java.util.List;

public class ClientItemView extends LinearLayout {

    private Context mContext;

    public MRecyclerView mRecyclerView;
    public MoreAdapter mAdapter;
    public MLYAdapter mMLYAdapter;

    public ClientItemView(Context context) {
        super(context);
        mContext = context;
    }

    public ClientItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ClientItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecyclerView = (MRecyclerView) findViewById(R.id.m_r_vpager);
        // Adds 14 px on each side of every item, so neighbours end up 28 px apart.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(14));
    }


    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = space;
            outRect.bottom = space;
            outRect.right = space;
            outRect.left = space;
        }
    }

    /**
     * Gives an item as many columns as its gridSize. Missing items, and sizes of 1 or less, take
     * one column. It reads mAdapter, so it works only after the "ST" branch has set it.
     */
    GridLayoutManager.SpanSizeLookup mSpanSize = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int i) {
            GridData item = mAdapter.getTerraceItemData(i);
            if (item != null && item.gridSize > 1) {
                return item.gridSize;
            }
            return 1;
        }
    };

    public void bind(List<GridData> lst, GridLayoutManager manager, String LaunchTheme) {
        if ("MLY".equals(LaunchTheme)) {//左右横滑模式
            LayoutParams layoutParams = (LayoutParams) mRecyclerView.getLayoutParams();
            // LayoutParams heights are in pixels.
            layoutParams.height=450;
            mRecyclerView.setLayoutParams(layoutParams);

            LinearLayoutManager managerMLY = new LinearLayoutManager(mContext);
            managerMLY.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerView.setLayoutManager(managerMLY);
            // The MLY adapter survives unbind and is reused. MoreAdapter is recreated after each
            // unbind because unbind clears it.
            if (mMLYAdapter == null) {
                mMLYAdapter = new MLYAdapter(mContext);
            }
            mMLYAdapter.setTerraceData(lst);
            mRecyclerView.setAdapter(mMLYAdapter);


        } else if ("ST".equals(LaunchTheme)) {
            // The grid's column count comes from the manager that ClientAdapter built.
            manager.setSpanSizeLookup(mSpanSize);
            mRecyclerView.setLayoutManager(manager);
            if (mAdapter == null) {
                mAdapter = new MoreAdapter(mContext);
            }
            mAdapter.setTerraceData(lst);
            mRecyclerView.setAdapter(mAdapter);
        }

    }

    /**
     * Detaches the current adapter so the cached view holds none while unused.
     */
    public void unbind() {
        mRecyclerView.setAdapter(null);
        mAdapter = null;
    }
}
