/*
 * Hosts the launcher screen. It shows the device build string, hands a container to LaunchManager,
 * and fills the content area with either an H5Fragment or a LauncherFragment, depending on the
 * launch theme. onCreate renders the data LaunchHelper already holds. After that, the DataListener
 * registered in initObj re-runs updateUI on each data change, so each change replaces the fragment
 * again. The listener is removed in onDestroy, and the back key is swallowed so it cannot close
 * this screen.
 */
package com.dorsazo.launch.app;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.common.util.L;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.util.Util;
import com.dorsazo.launch.R;

/**
 * 启动页面负责展示、更新布局
 */
public class LaunchActivity extends BaseActivity {

    private LinearLayout firstLayout;
    private TextView tvSystemVersion;// 系统版本信息
    private LaunchHelper mLaunchHelper;
    private LaunchHelper.DataListener mDataListener = new LaunchHelper.DataListener() {
        @Override
        public void onClientDataChange(LaunchData data) {
            L.d(TAG,"onClientDataChange  data  update launch ui");
            updateUI(data);
        }
    };
    /**
     * Read once when the class loads; it holds the build's incremental version string that
     * initView shows in tvSystemVersion.
     */
    private static String sysVersionStr = Build.VERSION.INCREMENTAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        initView();
        initObj();
        // Renders the data LaunchHelper already holds; later updates arrive through mDataListener,
        // registered by initObj just before.
        updateUI(LaunchHelper.get().getLaunchData());// 更新UI
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with addDataListener in initObj, so LaunchHelper stops calling updateUI on this
        // activity once it is destroyed.
        mLaunchHelper.moveDataListener(mDataListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A square screen counts as portrait, since equal width and height is not greater.
     */
    private boolean isHorizontal() {
        return Util.getScreenWidth(this) > Util.getScreenHeight(this);
    }

    private void initObj() {
        mLaunchHelper = LaunchHelper.get();
        mLaunchHelper.addDataListener(mDataListener);
    }

    /**
     * 获取控件
     */
    private void initView() {
        // UI
        firstLayout = (LinearLayout) findViewById(R.id.layout_first);
        LaunchManager.get().sePrepareViewContainer(firstLayout);
        tvSystemVersion = (TextView) findViewById(R.id.tv_system_version);
        tvSystemVersion.setText("系统版本　: " + sysVersionStr);
    }

    private void updateUI(LaunchData data) {
        if (data == null) {
            L.e("launch", "%s ~updateUI   launch data null ", TAG);
            return;
        }
        // Any theme other than the exact string "H5", including null, falls through to the native
        // grid fragment.
        if ("H5".equals(data.launchTheme)) {
            String loadH5Url = data.loadH5Url;
            if (!TextUtils.isEmpty(loadH5Url)) {
                // loadH5Url is a list of key=value pairs joined by '&'. For example,
                // "root_path=/h5&html_name=index.html" yields rootPage "/h5" and fileName
                // "index.html", and keys not given stay null.
                String[] urls = loadH5Url.split("&");
                String rootPage = null;
                String fileName = null;
                String indexJs = null;
                String bg_img_h = null;
                String bg_img_v = null;
                if (urls.length > 0) {
                    for (int i = 0; i < urls.length; i++) {
                        String[] split = urls[i].split("=");
                        // Pairs without '=' or without a value are skipped, e.g. "a=" splits to
                        // one element. For "a=b=c" only "b" is kept as the value.
                        if (split.length < 2) {
                            continue;
                        }
                        if ("root_path".equals(split[0])) {
                            rootPage = split[1];
                        } else if ("html_name".equals(split[0])) {
                            fileName = split[1];
                        } else if ("bg_img_h".equals(split[0])) {
                            bg_img_h = split[1];
                        } else if ("bg_img_v".equals(split[0])) {
                            bg_img_v = split[1];
                        } else if ("js_name".equals(split[0])) {
                            indexJs = split[1];
                        }
                        L.d("launch", "%s~ Parse Args key =%s value =%s", "H5", split[0], split[1]);
                    }
                }
                // commitAllowingStateLoss lets the swap run even when a data callback arrives
                // after the activity has saved its state. With an empty loadH5Url in the H5 theme,
                // nothing is replaced and the current fragment stays.
                getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, H5Fragment.newInstance(rootPage, fileName, indexJs, bg_img_h, bg_img_v, isHorizontal(), data.bgUrl)).commitAllowingStateLoss();
            }
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, LauncherFragment.newInstance(isHorizontal())).commitAllowingStateLoss();
        }
    }

}
