/*
 * Pages a launcher's client items across a ViewPager. setClientData splits LaunchData.clients into
 * row-by-column pages with LaunchUtil.getPagingData. Each page is a ClientItemView whose recycler
 * is bound to that page's items. Until data with clients arrives, the pager shows one empty page.
 * Destroyed pages go onto a weak stack and are reused by instantiateItem. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages.
 */
package com.dorsazo.launch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import ashy.earl.common.util.L;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.launch.R;
import com.dorsazo.launch.app.LauncherFragment;
import com.dorsazo.launch.ui.IconPagerAdapter;
import com.dorsazo.launch.util.LaunchUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientAdapter extends PagerAdapter implements IconPagerAdapter {
    private Context mContext;
    /**
     * Keyed by one-based page number, so instantiateItem looks up position + 1.
     */
    private HashMap<Integer, ArrayList<GridData>> pagingLst;
    private LaunchData launchData;

    //PageChangeListener
    private LauncherFragment.PageNeedChangeImpl mPageChangeListener;

    /**
     * Weak references let the garbage collector reclaim cached pages that are not reused.
     */
    private List<WeakReference<ClientItemView>> mWeakViewStack = new ArrayList<>();

    /**
     * A null argument is ignored. With null or empty clients, launchData is still replaced, but
     * pagingLst and the pager are not refreshed.
     */
    public void setClientData(LaunchData launchData) {
        if (launchData == null) {
            return;
        }
        this.launchData = launchData;
        ArrayList<GridData> result = (ArrayList<GridData>) launchData.clients;
        if (result != null && result.size() != 0) {
            pagingLst = LaunchUtil.getPagingData(result, this.launchData.row, this.launchData.column);
            notifyDataSetChanged();
        }

    }

    public ClientAdapter(Context context, LauncherFragment.PageNeedChangeImpl pageNeedChangeImpl) {
        super();
        this.mPageChangeListener = pageNeedChangeImpl;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        List<GridData> result = null;
        // Never below 1, so the pager always has one page to show.
        int count = 1;
        if (launchData != null) {
            result = launchData.clients;
            if (result != null && result.size() > 0) {
                count = getPageCount();
            }
        }
        return count;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 从栈中取可用的视图
        ClientItemView itemView = null;
        while (!mWeakViewStack.isEmpty()) {
            // Pops from the end and skips references that have already been cleared.
            itemView = mWeakViewStack.remove(mWeakViewStack.size() - 1).get();
            if (null != itemView) {
                // Resets scale, alpha and translation that the view's earlier use may have left.
                itemView.setScaleX(1);
                itemView.setScaleY(1);
                itemView.setAlpha(1);
                itemView.setTranslationX(0);
                break;
            }
        }
        if (null == itemView) {
            itemView = (ClientItemView) View.inflate(container.getContext(), R.layout.viewpager_client_item, null);
        }
        container.addView(itemView);
        List<GridData> result = null;
        if (launchData != null) {
            result = launchData.clients;
            if (result != null && result.size() > 0) {
                // Page positions are zero-based but pagingLst keys start at 1.
                List<GridData> subGrid = pagingLst.get(position + 1);
                if (subGrid != null && subGrid.size() > 0) {

                    L.i("launch", "~ %s [instantiateItem]   Launch Theme= %s", "ClientAdapter", launchData.launchTheme);
                    GridLayoutManager manager = new GridLayoutManager(mContext, launchData.column, RecyclerView.VERTICAL, false);
                    itemView.mRecyclerView.addPageChangeListener(mPageChangeListener);
                    itemView.bind(subGrid, manager, launchData.launchTheme);
                }
            }
        }
        return itemView;
    }


    /**
     * 按每页行列数计算页数,宽度>1的项额外占用 gridSize-1 个位置
     */
    private int getPageCount() {
        // Example: with 4 columns and 2 rows, a page holds 8 cells. Six single items plus one of
        // size 2 reach 8, so count becomes 2 and currentCount resets to 0, and the method returns
        // 1. One more item leaves currentCount at 1, giving 2 pages. Cells that overrun a page are
        // not carried to the next one.
        int count = 1;
        int currentCount = 0;
        int pageCount = launchData.column * launchData.row;
        List<GridData> result = launchData.clients;
        int length = result.size();
        for (int i = 0; i < length; i++) {
            currentCount ++;
            GridData gridData = result.get(i);
            int gridSize = gridData.gridSize;
            if (gridSize > 1) {
                currentCount += (gridSize - 1);
            }
            if (currentCount >= pageCount) {
                count += 1;
                currentCount = 0;
            }
        }
        // A last page filled exactly has opened no new page.
        return currentCount == 0 ? count - 1 : count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public int getIconResId(int index) {
        // Every page uses the same indicator drawable.
        return R.drawable.selected_point_red;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be recreated whenever the data set changes.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ClientItemView itemView = (ClientItemView) object;
        // Detaches the recycler's adapter before the view is cached for reuse.
        itemView.unbind();
        mWeakViewStack.add(new WeakReference<ClientItemView>(itemView));
        container.removeView(itemView);
    }

}
