/*
 * Drives the bind-screen activity and its FragmentBind in Robolectric without the server app. Each
 * test calls the fragment's listener methods directly with built ScreenInfo or UpgradeInfo values,
 * or sends a connectivity broadcast. It then reads views: text, visibility, the QR code as drawn
 * in pixels, and the network icon. Native graphics mode lets the QR view really draw, so the code
 * can be decoded from a bitmap. setUp idles the main looper after setup so the fragment is
 * attached before it is looked up.
 */
package com.dorsazo.stepbysteplibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.common.app.App;
import ashy.earl.common.util.NetworkChangeHelper;

import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.stepbysteplibrary.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BindScreenTest {
    private BindScreenActivity mActivity;
    private FragmentBind mFragment;

    @Before
    public void openBindScreen() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        // a new host app per test: the helper must watch this one's network
        ReflectionHelpers.setStaticField(NetworkChangeHelper.class, "sSelf", null);
        mActivity = Robolectric.buildActivity(BindScreenActivity.class).setup().get();
        idle();
        // The activity adds the fragment under the tag "bind"; the tests call its listener methods
        // straight away.
        mFragment = (FragmentBind) mActivity.getFragmentManager().findFragmentByTag("bind");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static ScreenInfo screen(long id, String key, int bindState) {
        // Only id, key and bind state change between tests; the rest is a fixed landscape screen.
        return new ScreenInfo("Lobby", id, "L-01", key, 0, "02:00:00:00:10:01", ScreenInfo.ORIENTATION_LANDSCAPE,
                false, 1, 301, bindState, 0, 0, "1", true, "local", "com.dorsazo.launch");
    }

    /**
     * Draws the view into an ARGB bitmap and decodes the pixels with ZXing. This proves the QR
     * code holds the text, not only that the view is visible. The view must already be laid out,
     * or its width and height are 0.
     */
    private static String decodeQr(View view) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void showsTheUnboundScreenThenClosesWhenItIsBound() throws Exception {
        // as ScreenDataHelper and GetVerifyCode tell their listeners
        mFragment.onScreenInfoChange(screen(10002, "SK-10002", ScreenInfo.BIND_STATE_UNBIND));
        mFragment.onVerifyCodeChange("482913");
        idle();
        // The id is shown as plain decimal text, so 10002 reads "10002".
        assertEquals("10002", text(R.id.screenId));
        assertEquals("横屏", text(R.id.orientation));
        assertEquals("482913", text(R.id.verificationcode));
        View qr = mActivity.findViewById(R.id.screenKeyQr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR code holds the screen key, not the id.
        assertEquals("SK-10002", decodeQr(qr));

        mFragment.onScreenInfoChange(screen(10002, "SK-10002", ScreenInfo.BIND_STATE_BIND));
        // A bound state finishes the activity at once, with no looper idle in between.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void showsTheEthernetIconOnAWiredNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // as the platform names it
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow builds the info without the platform's type name, and the activity picks the
        // icon by that name.
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ethernet);
        // The helper was reset in setUp, so it is watching this app and gets this broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ImageView icon = mActivity.findViewById(R.id.imNetState);
        // Checks which resource the icon's drawable came from, since drawables cannot be compared
        // directly.
        assertEquals(R.drawable.ic_ethernet, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static UpgradeInfo rom(int state, String extra) {
        // A server-requested ROM upgrade with no file or timeranges; each call changes only the
        // state and the extra text the panel reads.
        return new UpgradeInfo("rom", "ROM", 3, "1.0", "1.1", "", "", "", 0, state, extra,
                Collections.emptyList(), true, true, UpgradeInfo.REQUEST_BY_SERVER);
    }

    @Test
    public void romUpdatePanelFollowsTheUpgradeStates() throws Exception {
        // The progress text is taken from after the "rom - " prefix in the extra, so "rom - 45%"
        // shows "45%".
        mFragment.forceUpdateImpl(rom(UpgradeInfo.STATE_DOWNLOADING, "rom - 45%"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.force_update).getVisibility());
        assertEquals("45%", text(R.id.download_progress));
        assertEquals("系统更新下载中", text(R.id.state));

        mFragment.forceUpdateImpl(rom(UpgradeInfo.STATE_DOWNLOAD_FAILED, "network/timeout"));
        idle();
        // For a network/timeout failure the state line adds a countdown. After one idle it reads
        // 04:59, so a count from 5 minutes has taken its first step.
        assertEquals("网络错误，下载失败 04:59", text(R.id.state));

        mFragment.forceUpdateImpl(rom(UpgradeInfo.STATE_INSTALL_SUCCEED, ""));
        assertEquals("更新成功", text(R.id.state));
        // the panel goes 3 s later, on the UI thread
        Thread.sleep(3500);
        // Still visible after 3.5 s of real time, because the hide is posted to the main looper
        // and Robolectric only runs it on idle.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.force_update).getVisibility());
        idle();
        assertEquals(View.GONE, mActivity.findViewById(R.id.force_update).getVisibility());
    }
}
