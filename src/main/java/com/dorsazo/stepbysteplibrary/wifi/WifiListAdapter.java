/*
 * Binds a list of AccessPoint to rows of the wifi_list_item layout. refreshData swaps in the list
 * and redraws, getView recycles row views and fills them through bindView, and updateItemView
 * rebinds one visible row without touching the list. Each row's state text comes from stateText,
 * which prefers the live network state over the point's connectState and its saved or security
 * status.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.stepbysteplibrary.R;

import java.util.List;

/**
 * Rows of the Wi-Fi list: signal icon (locked or open), SSID and state.
 */
public class WifiListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<AccessPoint> mAccessPoints;

    public WifiListAdapter(Context context) {
        mContext = context;
    }

    /**
     * null empties the list.
     */
    public void refreshData(List<AccessPoint> accessPoints) {
        mAccessPoints = accessPoints;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAccessPoints == null ? 0 : mAccessPoints.size();
    }

    /**
     * null when there is no such row.
     */
    @Override
    public AccessPoint getItem(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return mAccessPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_list_item, parent, false);
        }
        // getView is asked only for positions below getCount, so it never binds a null item.
        bindView(convertView, getItem(position));
        return convertView;
    }

    /**
     * Redraws the row of position if it is on screen.
     */
    public void updateItemView(int position, ListView listView, AccessPoint accessPoint) {
        // Children cover only the visible rows: position 7 with first visible row 5 is child 2,
        // and an off-screen position gives no child, so nothing is redrawn. The row shows the
        // passed point, so a later getView redraws it from the list's own item.
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (view != null) {
            bindView(view, accessPoint);
        }
    }

    private void bindView(View view, AccessPoint accessPoint) {
        ImageView signal = (ImageView) view.findViewById(R.id.wifi_item_signal);
        signal.setImageResource(accessPoint.security == AccessPoint.SECURITY_NONE
                ? R.drawable.wifi_signal_open_teal : R.drawable.wifi_signal_lock_teal);
        // The drawable takes getLevel's 0..4 as its image level.
        signal.setImageLevel(accessPoint.getLevel());
        ((TextView) view.findViewById(R.id.wifi_item_ssid)).setText(accessPoint.ssid);
        ((TextView) view.findViewById(R.id.wifi_item_state)).setText(stateText(accessPoint));
    }

    private String stateText(AccessPoint accessPoint) {
        // A CONNECTED detailed state wins over connectState. Otherwise the text follows
        // connectState's progress, and for DISCONNECTED it shows the saved text when networkId is
        // not -1, else open or encrypted by security.
        if (accessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {
            return "已连接";
        }
        switch (accessPoint.connectState) {
            case ASSOCIATING:
                return "正在进行身份验证";
            case GROUP_HANDSHAKE:
                return "正在获取IP地址";
            case UNAUTHENTICATION:
                return "身份验证出现问题";
            case COMPLETED:
                return "已连接";
            default:
                if (accessPoint.networkId != -1) {
                    return "已保存";
                }
                return accessPoint.security == AccessPoint.SECURITY_NONE ? "开放" : "加密";
        }
    }
}
