/*
 * Shows the native launcher grid: a paged set of app buttons with an indicator, plus a title,
 * description, background, logo, date, clock, city and weather icon. onAttach registers listeners
 * with LaunchHelper and PkgClient, and onDetach removes them. Each launch-data change or package
 * change calls updateContentView, which rebuilds the grid data for the current screen size and
 * pushes it to ClientAdapter. The adapter sends page-change requests back through
 * mPageChangeListener, which moves the ViewPager one page at a time. ZoomOutPageTransformer
 * shrinks and fades pages while they slide.
 */
package com.dorsazo.launch.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ashy.earl.common.util.L;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import com.dorsazo.launch.R;
import com.dorsazo.launch.adapter.ClientAdapter;
import com.dorsazo.launch.ui.RatioImageView;
import com.dorsazo.launch.ui.TextClock;
import com.dorsazo.launch.ui.ViewPagerIndicator;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.pkg.PkgListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LauncherFragment extends FragmentBase {

    public static final String TAG = "FragmentLauncher";
    private static final String SCREEN_DIR_KEY = "screen_dir";

    private ClientAdapter mClientAdapter;
    private RatioImageView ivLogo;
    private RatioImageView ivWeather;
    private TextView tvWeek;
    private TextClock txClock;
    private TextView tvLocation;
    private TextView tvTitle;
    private TextView tvDesc;
    private ViewPager mClientContent;
    private ViewPagerIndicator mPagerIndicator;
    private ImageView mImageViewBg;
    private ImageLoader mImageLoader;

    /**
     * Given to ClientAdapter. A direct of 1 moves to the next page and -1 to the previous one; any
     * other value does nothing.
     */
    private PageNeedChangeImpl mPageChangeListener = new PageNeedChangeImpl() {
        @Override
        public void onPageItemChange(int direct) {
            if (direct == 1) {
                int cout = mClientAdapter.getCount();
                int maxItemIndex = cout - 1;
                // The index comes from the indicator, not the pager. With 3 pages and index 2, the
                // request stops here, so the pager never runs past the last page.
                int currentSelectedIndex = mPagerIndicator.getCurrentSelectedIndex();
                if (currentSelectedIndex == maxItemIndex) {
                    return;
                }
                mClientContent.setCurrentItem(currentSelectedIndex + 1);
            } else if (direct == -1) {
                int currentSelectedIndex = mPagerIndicator.getCurrentSelectedIndex();
                int firstItemIndex = 0;
                // At index 0 a backward request is dropped, keeping the page between 0 and the
                // last index.
                if (currentSelectedIndex - 1 < firstItemIndex) {
                    return;
                }
                mClientContent.setCurrentItem(currentSelectedIndex - 1);
            }
        }
    };


    private LaunchHelper.DataListener mDataListener = new LaunchHelper.DataListener() {
        @Override
        public void onClientDataChange(LaunchData data) {
            updateContentView(data);
        }
    };

    private PkgListener mPkgListener = new PkgListener() {
        @Override
        public void onUpdateChanged(int changeType, UpgradeInfo changeApps, List<UpgradeInfo> allApps) {

        }

        @Override
        public void onPkgChanged(int changeType, AppInfo app, List<AppInfo> list) {
            L.i("launch", "~ %s [onPkgChanged] Pkg change app= %s  list=%s", "LaunchFragment", app, list);
            // A package change carries no grid data of its own, so the LaunchData LaunchHelper
            // currently holds is rendered again.
            updateContentView(LaunchHelper.get().getLaunchData());
        }

        @Override
        public void onWhiteListChanged(WhiteList list) {
        }

    };

    public interface PageNeedChangeImpl {
        void onPageItemChange(int direct);
    }

    /**
     * The orientation flag is kept in the fragment arguments under SCREEN_DIR_KEY, which Android
     * restores when it recreates the fragment.
     */
    public static LauncherFragment newInstance(boolean isHorizontal) {
        LauncherFragment fragment = new LauncherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SCREEN_DIR_KEY, isHorizontal);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach, so data and package callbacks stop reaching
        // this fragment once it is detached.
        LaunchHelper.get().addDataListener(mDataListener);
        PkgClient.get().addPkgListener(mPkgListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LaunchHelper.get().moveDataListener(mDataListener);
        PkgClient.get().removePkgListener(mPkgListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader and adapter are made once per fragment instance and kept if the view is
        // recreated, so the same adapter is attached to each new ViewPager.
        if (mImageLoader == null) {
            mImageLoader = ImageLoader.getInstance();
        }
        if (mClientAdapter == null) {
            mClientAdapter = new ClientAdapter(activity().getApplicationContext(), mPageChangeListener);
        }
        ivLogo = (RatioImageView) view.findViewById(R.id.iv_top_logo);
        ivWeather = (RatioImageView) view.findViewById(R.id.iv_weather);
        tvWeek = (TextView) view.findViewById(R.id.tv_week);

        txClock = (TextClock) view.findViewById(R.id.tex_clock);

        tvLocation = (TextView) view.findViewById(R.id.tv_city);

        tvTitle = (TextView) view.findViewById(R.id.tv_about_store_name);
        tvDesc = (TextView) view.findViewById(R.id.tv_about_desc);
        mImageViewBg = (ImageView) view.findViewById(R.id.iv_bg);

        // The same asset font is loaded and applied to all five text views each time the view is
        // created.
        Typeface typeface = Typeface.createFromAsset(activity().getAssets(), "fonts/AvantGardeExtLitITC.otf");
        tvLocation.setTypeface(typeface);
        tvWeek.setTypeface(typeface);
        txClock.setTypeface(typeface);
        tvTitle.setTypeface(typeface);
        tvDesc.setTypeface(typeface);


        mClientContent = (ViewPager) view.findViewById(R.id.client_content);
        mPagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_indicator);
        mClientContent.setAdapter(mClientAdapter);

        mPagerIndicator.setViewPager(mClientContent);
        mClientContent.setPageTransformer(true, new ZoomOutPageTransformer());

        // The first render uses the data LaunchHelper already holds; later renders come from the
        // listeners.
        updateContentView(LaunchHelper.get().getLaunchData());
        View viewById = view.findViewById(R.id.layout_title);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title area asks LaunchHelper to check the grid data again.
                LaunchHelper.get().checkClientGridData();
            }
        });
    }


    /**
     * Shrinks and fades pages by their distance from the centre. At position 0.1 the scale is 0.9
     * and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. From |position| 0.15 outward, scale stays at
     * MIN_SCALE 0.85 and alpha at MIN_ALPHA 0.5.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static float MIN_SCALE = 0.85f;
        private static float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            // Pages fully off screen get alpha 1 back, so a page that left faded shows fully
            // opaque when it next enters.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(1);

            } else if (position <= 1) { // a页滑动至b页 ； a页从 0.0 -1 ；b页从1 ~ 0.0
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Shifts the shrunk page back toward the centre. For a 1000x600 page at scale
                // 0.85, horzMargin is 75 and vertMargin is 45, so a page on the left moves by 52.5
                // px and one on the right by -52.5 px.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(1);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Turns LaunchData into what the views show; null data leaves every view as it was. The grid
     * shape comes from the current display metrics, not from the fragment arguments, so it is
     * recomputed on every call.
     */
    private void updateContentView(LaunchData data) {
        if (data == null) {
            return;
        }
        int rows = 1;
        int lines = 2;
        // 根据屏幕方向和尺寸确定网格的行列数
        if (LaunchUtil.getDisplayMetrics().widthPixels > LaunchUtil.getDisplayMetrics().heightPixels) {
            if (LaunchUtil.getDisplayMetrics().heightPixels < 500) {
                rows = 10;
                lines = 1;
            } else {
                lines = 2;
                rows = 6;
            }
        } else {
            if (LaunchUtil.getDisplayMetrics().widthPixels < 500) {
                rows = 1;
                lines = 7;
            } else {
                lines = 4;
                rows = 3;
            }
        }
        List<GridData> clientDatas = new ArrayList<>();
        List<GridData> dataList = data.clients;
        GridData titleInfo = null;
        if (dataList != null && dataList.size() > 0) {
            for (GridData appInfo : data.clients) {
                // Only title and button items are used. The last title item wins, and items of any
                // other type are dropped from the grid.
                if (appInfo.itemType == GridData.TYPE_TITLE) {
                    titleInfo = appInfo;
                } else if (appInfo.itemType == GridData.TYPE_BUTTON) {
                    // The first button becomes a new GridData with colSpan 2, or 1 when rows is 1,
                    // so the object held in the incoming data keeps its own span. Later buttons
                    // are added unchanged.
                    if (clientDatas.size() == 0) {
                        int colSpan = 1;
                        if (rows != 1) {
                            colSpan = 2;
                        }
                        clientDatas.add(new GridData(appInfo.mode, appInfo.itemType, appInfo.gridId, appInfo.gridLabel,
                                appInfo.gridDesc, appInfo.gridIcon, appInfo.gridBg,
                                appInfo.location, colSpan, appInfo.packageName,
                                appInfo.componentName, appInfo.sections, appInfo.gridPictures,
                                appInfo.subGridDataLst, appInfo.timeOut, appInfo.nextAppOpenID,
                                appInfo.isFirstItem, appInfo.intentParams, appInfo.appID, appInfo.appMode,
                                appInfo.interactiveModeLst, appInfo.interactiveNotify, appInfo.daemon, appInfo.csStatus));
                    } else {
                        clientDatas.add(appInfo);
                    }
                }
            }
        }

        // If either side is under 500 px the small text sizes are used, matching the small-screen
        // grid cases above.
        if(LaunchUtil.getDisplayMetrics().heightPixels < 500 || LaunchUtil.getDisplayMetrics().widthPixels < 500) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_title_text_size_small));
            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_desc_text_size_small));
            tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_text_size_small));
            txClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_text_size_small) );
        } else{
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_title_text_size));
            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_desc_text_size));
            tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_text_size));
            txClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.layout_text_size) );
        }
        // A new LaunchData carries only the filtered button list plus lines and rows for the
        // adapter. The title item is not in it, and the other fields are copied from data.
        LaunchData clientData = new LaunchData(0L, clientDatas, null, null, data.weather, data.location, data.loadH5Url,
                data.backMode, data.isShowTime, data.launchTheme, data.shopLogo, data.shopAddress, data.bgUrl,
                data.loadResourcesType, data.loadResourcesUrl, data.backTheme, lines, rows);

        // Update  Grid icon
        mClientAdapter.setClientData(clientData);
        // Update  Grid desc Info
        if (titleInfo != null) {
            L.i("launch", "~ %s [updateContentView] BuildConfig.FLAVOR_OEM= %s  gridLabel=%s", "LaunchFragment", "Oem", titleInfo.gridLabel);
            // A label containing "示例" is replaced by the app's default title string; any other
            // label is shown as it is.
            if (titleInfo.gridLabel.contains("示例")) {
                tvTitle.setText(getResources().getString(R.string.layout_default_title));
            } else {
                tvTitle.setText(titleInfo.gridLabel);
            }
            tvDesc.setText(titleInfo.gridDesc);
        }
        // Update Background
        String url = clientData.bgUrl;
        // An empty URL leaves the previous background in place. A failed load falls back to the
        // bg_default image.
        if (!TextUtils.isEmpty(url)) {
            mImageLoader.displayImage(url, mImageViewBg, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    mImageViewBg.setImageResource(R.mipmap.bg_default);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        String logo = clientData.shopLogo;
        // Update Top init Logo Url
        if (!TextUtils.isEmpty(logo)) {
            // An empty logo, city or weather value leaves whatever that view already shows;
            // nothing is cleared.
            mImageLoader.displayImage(logo, ivLogo);
        }
        // Update Top Info
        if (data.isShowTime ){

            // The date text is set only while time is shown. INVISIBLE rather than GONE keeps the
            // space of the date and clock in the layout.
            tvWeek.setText(getDateString());
            tvWeek.setVisibility(View.VISIBLE);
            txClock.setVisibility(View.VISIBLE);
        } else {
            tvWeek.setVisibility(View.INVISIBLE);
            txClock.setVisibility(View.INVISIBLE);
        }
        LaunchData.Location location = clientData.location;
        if (location != null) {
            String city = location.city;
            if (!TextUtils.isEmpty(city)) {
                tvLocation.setText(city);
            }
        }
        LaunchData.Weather weather = clientData.weather;
        if (weather != null) {
            String uri = weather.weatherDec;
            if (!TextUtils.isEmpty(uri)) {
                mImageLoader.displayImage(uri, ivWeather);
            }
        }

    }

    /**
     * Formats the date in the fixed GMT+8 zone, whatever the device zone is. On 5 March it returns
     * "3月 - 5 日", because MONTH counts from 0.
     */
    private String getDateString() {
        Calendar c = Calendar.getInstance();//可以对每个时间域单独修改
        TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
        c.setTimeZone(tz);
        String month = String.valueOf((c.get(Calendar.MONTH) + 1));//获取的月份为从0开始的
        String date = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        return month + "月 - " + date + " 日";
    }

}
