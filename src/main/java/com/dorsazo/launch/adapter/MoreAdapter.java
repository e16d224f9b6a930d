/*
 * Feeds a RecyclerView from a list of GridData entries and shows each one as a title row, an empty
 * block cell or a clickable app tile. setTerraceData replaces the list, and getItemViewType,
 * onCreateViewHolder and onBindViewHolder turn each entry into its holder. For tiles,
 * updateGirdAppStateUi decides whether a blocking overlay is shown. It runs when a tile is bound
 * and again on each click, so a blocked tile opens a tip dialog instead of launching. A launched
 * tile shows a dotted progress bar for a fixed pause, which stops repeat launches. The tip dialog
 * closes by itself through a delayed Handler message.
 */
package com.dorsazo.launch.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ashy.earl.common.util.L;

import com.dorsazo.base.data.GridData;
import com.dorsazo.data.AppInfo;
import com.dorsazo.launch.R;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.ui.DotsProgressBar;
import com.dorsazo.launch.ui.RatioWidthLayout;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.pkg.PkgClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one tip dialog is tracked at a time, in mTipDialog, and the adapter's Handler closes it, so
 * every call here is expected on the thread that built the adapter.
 */
public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MoreAdapter";
    private LayoutInflater inflater;
    private Context mContext;
    private ImageLoader mImageLoader;
    private AlertDialog mTipDialog;
    /**
     * Serves only as the Message.what code that marks the dialog auto-close message; the actual
     * delay is set separately in showTipDialog.
     */
    private static final int OPEN_TIME_OUT = 1111 * 10;
    /**
     * Built without an explicit Looper, so it posts to the looper of the thread that constructs
     * the adapter. Returning false lets the message pass on to default handling after the dialog
     * is dismissed.
     */
    private Handler mDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_TIME_OUT: {
                    if (mTipDialog != null && mTipDialog.isShowing())
                        mTipDialog.dismiss();
                }
                break;
            }
            return false;
        }
    });
    /**
     * The adapter owns this list and fills it by copying, so later changes to the caller's list do
     * not reach the RecyclerView until setTerraceData is called again.
     */
    private List<GridData> gridLst = new ArrayList<>();

    public MoreAdapter(Context ctx) {
        mContext = ctx;
        inflater = LayoutInflater.from(mContext);
        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * A null argument clears every item instead of failing, and a full notifyDataSetChanged
     * rebinds all rows, because no per-item diff is computed.
     */
    public void setTerraceData(List<GridData> interactiveDatas) {
        gridLst.clear();
        if (interactiveDatas != null) {
            gridLst.addAll(interactiveDatas);
        }
        notifyDataSetChanged();
    }

    /**
     * The fullscreen no-title theme wrapper gives the dialog that style no matter what theme the
     * calling context has.
     */
    private void showTipDialog(String info) {
        String title = mContext.getResources().getString(R.string.launch_tip_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext
                , android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        mTipDialog = builder.setTitle(title).setMessage(info).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).create();
        mTipDialog.show();
        // Any pending close message is dropped first, so a dialog opened shortly after an earlier
        // one still gets the full 15000 ms before it is closed; the close only affects the most
        // recently created dialog.
        mDelayHandler.removeMessages(OPEN_TIME_OUT);
        mDelayHandler.sendEmptyMessageDelayed(OPEN_TIME_OUT, 15 * 1000);
    }

    /**
     * Returns null for an index at or past the end of the list, which lets the click handler
     * ignore a stale position after the data has shrunk.
     */
    protected GridData getTerraceItemData(int itemIndex) {
        if (gridLst.size() <= itemIndex) {
            return null;
        }
        return gridLst.get(itemIndex);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case GridData.TYPE_TITLE: {
                viewHolder = new TerraceTittleViewHolder(inflater.inflate(R.layout.item_launch_title, parent, false));
            }
            break;
            case GridData.TYPE_BLOCK:
                viewHolder = new TerraceBlockViewHolder(inflater.inflate(R.layout.item_launch_block, parent, false));
                break;
            case GridData.TYPE_BUTTON:
                viewHolder = new TerraceButtonViewHolder(inflater.inflate(R.layout.item_launch_button, parent, false));
                break;
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Only button and title rows get content. Block rows are bound to nothing and keep whatever
     * their layout inflates.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GridData itemData = getTerraceItemData(position);
        if (getItemViewType(position) == GridData.TYPE_BUTTON) {
            TerraceButtonViewHolder terraceButtonViewHolder = (TerraceButtonViewHolder) holder;
            // A span of 0 is treated as 1 so the ratio layout never gets a zero ratio; for
            // example, gridSize 2 sets ratio 2.
            int gridSpan = itemData.gridSize;
            if (gridSpan == 0) {
                gridSpan = 1;
            }
            terraceButtonViewHolder.itemLayout.setRatio(gridSpan);
            // A remote icon URL takes priority. Otherwise the pending load is cancelled and the
            // old image cleared first, so a recycled holder cannot show the icon of the row it
            // last held, and then the installed app's own icon is used when the package resolves.
            if (!TextUtils.isEmpty(itemData.gridIcon)) {
                mImageLoader.displayImage(itemData.gridIcon, terraceButtonViewHolder.iconImageView);
            } else {
                mImageLoader.cancelDisplayTask(terraceButtonViewHolder.iconImageView);
                terraceButtonViewHolder.iconImageView.setImageDrawable(null);
                String pkgName = itemData.packageName;
                if (!TextUtils.isEmpty(pkgName)) {
                    Drawable iconApp = LaunchUtil.getAppIcon(mContext, pkgName);
                    if (iconApp != null) {
                        terraceButtonViewHolder.iconImageView.setImageDrawable(iconApp);
                    }
                }
            }
            terraceButtonViewHolder.decTextView.setText(itemData.gridLabel);
            if (!TextUtils.isEmpty(itemData.gridBg)) {
                try {
                    // Color.parseColor rejects unknown strings with IllegalArgumentException, so a
                    // malformed value such as "#12" shows the error tile color instead of crashing
                    // the bind.
                    terraceButtonViewHolder.itemLayout.setBackgroundColor(Color.parseColor(itemData.gridBg));
                } catch (IllegalArgumentException e) {
                    terraceButtonViewHolder.itemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.launch_tile_bg_error));
                }
            } else {
                terraceButtonViewHolder.itemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.launch_tile_bg));
            }
            // The click handler reads the current layout position rather than this bound position,
            // so a row that has moved since binding still resolves to its current data.
            terraceButtonViewHolder.itemView.setTag(position);
            terraceButtonViewHolder.itemView.setFocusable(true);
            // Hovering moves focus onto the tile, so the pointer and the focus listener below
            // share one enlarge and shrink animation.
            terraceButtonViewHolder.itemView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            v.requestFocusFromTouch();
                            v.requestFocus();
                            ViewCompat.animate(v).scaleX(1.1f).scaleY(1.1f).translationZ(1f).start();
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).translationZ(0).start();
                            break;
                    }
                    // Returning false leaves the hover event unconsumed so the view's default
                    // hover handling still runs.
                    return false;
                }
            });
            terraceButtonViewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ViewCompat.animate(v).scaleX(1.1f).scaleY(1.1f).translationZ(1f).start();
                    } else {
                        ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).translationZ(0).start();
                    }
                }
            });
            // Run while binding so a blocked tile shows its overlay before anyone taps it; the
            // return value is only used on click.
            updateGirdAppStateUi(itemData, terraceButtonViewHolder);
            terraceButtonViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION happens when the holder is no longer laid out, for example while
                    // it is being removed, so the click is ignored.
                    final int clickPosition = terraceButtonViewHolder.getLayoutPosition();
                    if (clickPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final GridData itemData = getTerraceItemData(clickPosition);
                    if (itemData == null) {
                        return;
                    }
                    // The state is checked again at click time, because an install or a change in
                    // mode can happen after the tile was bound.
                    if (updateGirdAppStateUi(itemData, terraceButtonViewHolder)) {
                        L.i("launch", "~ %s [onClick]  check app open ex", TAG);
                        // Fallback text for the dialog, used only when the item supplies no
                        // interactiveNotify message of its own.
                        String descrip = "请稍等,当前应用还在下载资源安装,稍后再来看";
                        if (!TextUtils.isEmpty(itemData.interactiveNotify)) {
                            descrip = itemData.interactiveNotify;
                        }
                        showTipDialog(descrip);
                    } else {
                        // A visible progress bar means a launch from this tile ran within the last
                        // three seconds, so taps during that window are ignored.
                        if (terraceButtonViewHolder.dotProgressBar.getVisibility() == View.GONE) {
                            InteractiveData interactiveData = LaunchManager.get().coverGridDataToInteractive(itemData);
                            if (interactiveData != null) {
                                LaunchManager.get().handlerInterruptTask(interactiveData);
                            }
                            // Started after the launch request only to show the bar and dim the
                            // tile for the pause; it does not take part in the launch itself.
                            new DownloadTask(terraceButtonViewHolder.dotProgressBar, terraceButtonViewHolder.itemLayout).execute();
                        }
                    }
                }
            });
        } else if (getItemViewType(position) == GridData.TYPE_TITLE) {
            TerraceTittleViewHolder terraceTittleViewHolder = (TerraceTittleViewHolder) holder;
            terraceTittleViewHolder.tvTitle.setText(itemData.gridLabel);
            terraceTittleViewHolder.tvSubTitle.setText(itemData.gridDesc);
        }
    }


    /**
     * Returns true when the tile must not launch, and sets the overlay icon and text to match the
     * reason.
     */
    private boolean updateGirdAppStateUi(GridData itemData, TerraceButtonViewHolder terraceButtonViewHolder) {
        boolean hasCheckApp = false;
        List<String> modeList = itemData.interactiveModeLst;
        // Hidden first so a recycled holder that no longer matches any blocking case loses an
        // overlay left from an earlier bind.
        terraceButtonViewHolder.mTipBgLayout.setVisibility(View.GONE);
        if (modeList != null && modeList.size() > 0) {
            // The first mode in list order that matches either branch wins; for example,
            // ["no_click", "uninstall"] shows the no-front overlay, because the loop breaks before
            // reaching "uninstall".
            for (String interactMode : modeList) {
                if ("uninstall".equals(interactMode)) {
                    L.i("launch", "~ %s [updateGirdAppStateUi] ex no buy", TAG);
                    hasCheckApp = true;
                    terraceButtonViewHolder.mTipBgLayout.setVisibility(View.VISIBLE);
                    terraceButtonViewHolder.mTipTextView.setCompoundDrawablePadding(6);
                    terraceButtonViewHolder.mTipTextView.setCompoundDrawablesWithIntrinsicBounds
                            (null, terraceButtonViewHolder.itemView.getContext().getResources().getDrawable(R.drawable.ic_launch_uninstall), null, null);
                    terraceButtonViewHolder.mTipTextView.setText(terraceButtonViewHolder.itemView.getContext().getText(R.string.launch_tip_uninstall));
                    break;
                } else if ("no_front".equals(interactMode) ||
                        "no_click".equals(interactMode)) {
                    L.i("launch", "~ %s [updateGirdAppStateUi] no ui bg service", TAG);
                    hasCheckApp = true;
                    terraceButtonViewHolder.mTipBgLayout.setVisibility(View.VISIBLE);
                    terraceButtonViewHolder.mTipTextView.setCompoundDrawablePadding(6);
                    terraceButtonViewHolder.mTipTextView.setCompoundDrawablesWithIntrinsicBounds
                            (null, terraceButtonViewHolder.itemView.getContext().getResources().getDrawable(R.drawable.ic_launch_no_front), null, null);
                    terraceButtonViewHolder.mTipTextView.setText(terraceButtonViewHolder.itemView.getContext().getText(R.string.launch_tip_no_front));
                    break;
                }
            }
        }
        //check app is h5 app,but state is not resource and installed,disable app icon click
        if ("com.dorsazo.sdk".equals(itemData.packageName) && !hasCheckApp) {
            // Checked only when no mode matched. The target package name is taken from the intent
            // parameters, and the tile counts as blocked until the package client reports that app
            // as STATE_INSTALLED, including when it is not listed at all.
            String h5PkgName = LaunchUtil.splitH5AppName(itemData.intentParams);
            AppInfo h5App = PkgClient.get().getAppInfos().get(h5PkgName);
            if (h5App == null || h5App.state != AppInfo.STATE_INSTALLED) {
                L.i("launch", "~ %s [updateGirdAppStateUi]  app state no resource and installed", TAG);
                hasCheckApp = true;
                terraceButtonViewHolder.mTipBgLayout.setVisibility(View.VISIBLE);
                terraceButtonViewHolder.mTipTextView.setCompoundDrawablePadding(6);
                terraceButtonViewHolder.mTipTextView.setCompoundDrawablesWithIntrinsicBounds
                        (null, terraceButtonViewHolder.itemView.getContext().getResources().getDrawable(R.drawable.ic_launch_loading), null, null);
                terraceButtonViewHolder.mTipTextView.setText(terraceButtonViewHolder.itemView.getContext().getText(R.string.launch_tip_h5_loading));
            }
        }
        // The overlay's visibility and the returned flag are set together in each branch, so they
        // always agree.
        return hasCheckApp;
    }


    /**
     * Shows the progress bar and half-dims the tile, sleeps three seconds on a background thread,
     * and then restores both on the main thread.
     */
    class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private RatioWidthLayout myLayout;
        private DotsProgressBar dotProgressBar;

        public DownloadTask(DotsProgressBar circleProgressBar, RatioWidthLayout myLayout) {
            this.dotProgressBar = circleProgressBar;
            this.myLayout = myLayout;

        }

        /**
         * Runs on the main thread before doInBackground, so the bar is already visible when the
         * click handler's GONE check runs again.
         */
        @Override
        protected void onPreExecute() {
            this.dotProgressBar.setVisibility(View.VISIBLE);
            this.dotProgressBar.start();
            myLayout.setAlpha(0.5f);

        }

        /**
         * The result is false only when the sleep is interrupted.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * When the result is false the bar stays visible and the tile stays dimmed, so later taps
         * on that holder keep being ignored by the GONE check.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                this.dotProgressBar.stop();
                this.dotProgressBar.setVisibility(View.GONE);
                myLayout.setAlpha(1.0f);
            }
        }
    }

    /**
     * Any item type not among the three known ones is shown as an empty block cell.
     */
    @Override
    public int getItemViewType(int position) {
        final GridData data = gridLst.get(position);
        int itemType = data.itemType;
        if (GridData.TYPE_TITLE == itemType) {
            return GridData.TYPE_TITLE;
        } else if (GridData.TYPE_BLOCK == itemType) {
            return GridData.TYPE_BLOCK;
        } else if (GridData.TYPE_BUTTON == itemType) {
            return GridData.TYPE_BUTTON;
        } else {
            // The fallback for unrecognized item types.
            return GridData.TYPE_BLOCK;
        }

    }

    @Override
    public int getItemCount() {
        return gridLst.size();
    }

    /**
     * An inner class rather than a static one. The overlay starts hidden, and the icon size is
     * fixed once per holder from the screen size.
     */
    private class TerraceButtonViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImageView;
        public TextView decTextView;
        public RatioWidthLayout itemLayout;
        public DotsProgressBar dotProgressBar;
        public FrameLayout mTipBgLayout;
        public TextView mTipTextView;

        public TerraceButtonViewHolder(View view) {
            super(view);
            iconImageView = (ImageView) view.findViewById(R.id.icon_iv);
            mTipBgLayout = (FrameLayout) view.findViewById(R.id.cover_container_rl);
            mTipTextView = (TextView) view.findViewById(R.id.tip_tv);
            mTipBgLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams iconParam = (LinearLayout.LayoutParams) iconImageView.getLayoutParams();

            // The large icon dimensions need both screen sides to be at least 500 pixels; for
            // example, 1280x720 gets the large size and 480x800 gets the small one.
            if (LaunchUtil.getDisplayMetrics().widthPixels >= 500 && LaunchUtil.getDisplayMetrics().heightPixels >= 500) {
                iconParam.topMargin = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_top_large);
                iconParam.width = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_size_large);
                iconParam.height = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_size_large);
            } else {
                iconParam.topMargin = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_top_small);
                iconParam.width = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_size_small);
                iconParam.height = view.getContext().getResources().getDimensionPixelOffset(R.dimen.launch_icon_size_small);
            }
            iconImageView.setLayoutParams(iconParam);
            decTextView = (TextView) view.findViewById(R.id.desc_tv);
            itemLayout = (RatioWidthLayout) view.findViewById(R.id.item_layout);
            dotProgressBar = (DotsProgressBar) view.findViewById(R.id.dpb_indeterminate);
        }
    }

    /**
     * Holds the title and subtitle views for TYPE_TITLE rows, which are filled from gridLabel and
     * gridDesc.
     */
    private static class TerraceTittleViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvTitle;
        public final TextView tvSubTitle;

        public TerraceTittleViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tv_tittle);
            tvSubTitle = (TextView) view.findViewById(R.id.tv_sub_tittle);
        }
    }


    /**
     * Holds no views of its own and is never bound, so block rows show only their inflated layout.
     */
    private class TerraceBlockViewHolder extends RecyclerView.ViewHolder {

        public TerraceBlockViewHolder(View view) {
            super(view);
        }
    }

}
