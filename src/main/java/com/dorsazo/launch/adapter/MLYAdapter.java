/*
 * Feeds the horizontal ("MLY") launcher row. setTerraceData keeps only button items from the
 * page's list. Each bound item shows its label and an icon, loaded from the URL through Universal
 * Image Loader or else taken from the installed app named by packageName. It also gets hover and
 * focus handlers that enlarge and raise it. A click looks the item up by its current position. It
 * refuses the action with a toast when any interactive mode is "no_front" or "no_click", and
 * otherwise hands the converted data to LaunchManager.
 */
package com.dorsazo.launch.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.base.data.GridData;
import com.dorsazo.launch.R;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.util.LaunchUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MLYAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;

    private LayoutInflater inflater;
    /**
     * A filtered copy owned by this adapter, not the caller's list.
     */
    private List<GridData> gridLst = new ArrayList<>();

    public MLYAdapter(Context context) {
        super();
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Keeps the shared ImageLoader instance in the field declared at the end of the class.
        mImageLoader = ImageLoader.getInstance();
    }

    public void setTerraceData(List<GridData> lst) {
        // Clearing first stops items from a previous page remaining when a new list is set.
        gridLst.clear();
        if (lst != null) {
            for (GridData data : lst) {
                if (data.itemType == GridData.TYPE_BUTTON) {
                    gridLst.add(data);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for positions past the end instead of throwing.
     */
    protected GridData getTerraceItemData(int position) {
        GridData gridData;
        if (gridLst.size() <= position) {
            gridData = null;
        } else {
            gridData = gridLst.get(position);
        }
        return gridData;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TerraceButtonViewHolder(inflater.inflate(R.layout.viewpager_client_item_more, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final GridData gridData = getTerraceItemData(i);

        final TerraceButtonViewHolder buttonViewHolder = (TerraceButtonViewHolder) viewHolder;
        // A URL icon takes precedence over the app icon.
        if (!TextUtils.isEmpty(gridData.gridIcon))
            mImageLoader.displayImage(gridData.gridIcon, buttonViewHolder.iconImageView);
        else {
            // Cancelling a pending load keeps an earlier URL request for this recycled holder from
            // overwriting the app icon. Clearing the image avoids showing a stale icon when no app
            // icon is found.
            mImageLoader.cancelDisplayTask(buttonViewHolder.iconImageView);
            buttonViewHolder.iconImageView.setImageDrawable(null);
            String pkn = gridData.packageName;
            if (!TextUtils.isEmpty(pkn)) {
                Drawable drawable = LaunchUtil.getAppIcon(mContext, pkn);
                if (drawable != null) {
                    buttonViewHolder.iconImageView.setImageDrawable(drawable);
                }
            }
        }
        buttonViewHolder.decTextView.setText(gridData.gridLabel);

        // Tags the view with the position it was bound at.
        buttonViewHolder.itemView.setTag(Integer.valueOf(i));

        //焦点放大缩小特效
        buttonViewHolder.itemView.setFocusable(true);
        buttonViewHolder.itemView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER: {
                        buttonViewHolder.itemFocusLayout.setBackgroundResource(R.drawable.item_default);
                        // Hover moves focus onto the item, so the focus listener applies the same
                        // highlight as keyboard focus.
                        v.requestFocusFromTouch();
                        v.requestFocus();
                        ViewCompat.animate(v).scaleX(1.085f).scaleY(1.085f).translationZ(1f).start();
                    }
                    break;
                    case MotionEvent.ACTION_HOVER_EXIT: {
                        buttonViewHolder.itemFocusLayout.setBackgroundResource(R.drawable.item_bg);
                        ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).translationZ(0f).start();
                    }
                    break;
                }
                // Returning false leaves the hover event unconsumed for other handlers.
                return false;
            }
        });
        buttonViewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    buttonViewHolder.itemFocusLayout.setBackgroundResource(R.drawable.item_default);
                    // Focus enlarges the item by 8.5% and lifts it by translationZ 1; losing focus
                    // restores scale 1 and translationZ 0.
                    ViewCompat.animate(v).scaleX(1.085f).scaleY(1.085f).translationZ(1f).start();
                } else {
                    buttonViewHolder.itemFocusLayout.setBackgroundResource(R.drawable.item_bg);
                    ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).translationZ(0f).start();
                }
            }
        });
        buttonViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound i, since items may have
                // moved since binding. NO_POSITION is ignored.
                int clickPosition = buttonViewHolder.getLayoutPosition();
                GridData gridData = clickPosition == RecyclerView.NO_POSITION ? null : getTerraceItemData(clickPosition);
                if (gridData == null) {
                    return;
                }
                List<String> interactiveModeLst = gridData.interactiveModeLst;
                //过滤不可点击的item项
                if (interactiveModeLst != null && interactiveModeLst.size() > 0) {
                    // isAble becomes true when the item is blocked, and the toast shows
                    // interactiveNotify instead of running the action.
                    boolean isAble = false;
                    for (String unable : interactiveModeLst) {
                        if ("no_front".equals(unable) || "no_click".equals(unable)) {
                            isAble = true;
                            break;
                        }
                    }
                    if (isAble) {
                        Toast.makeText(mContext, gridData.interactiveNotify, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Nothing happens when the item cannot be converted to interactive data.
                InteractiveData interactiveData = LaunchManager.get().coverGridDataToInteractive(gridData);
                if (interactiveData != null) {
                    LaunchManager.get().handlerInterruptTask(interactiveData);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return gridLst.size();
    }

    /**
     * Caches the icon, label and focus background views once per inflated row.
     */
    private class TerraceButtonViewHolder extends RecyclerView.ViewHolder {

        //指示选中的UI资源
        public FrameLayout itemFocusLayout;
        public ImageView iconImageView;
        public TextView decTextView;

        public TerraceButtonViewHolder(View itemView) {
            super(itemView);

            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            decTextView = (TextView) itemView.findViewById(R.id.textView);
            itemFocusLayout = (FrameLayout) itemView.findViewById(R.id.itemFocusLayout);
        }
    }

    private ImageLoader mImageLoader;
}
