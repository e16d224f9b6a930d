/*
 * Parcelable carrier of one Bundle that holds an action name and a params string, sent across the
 * binder as the argument of ILaunchService.invokeInputEvent. The constants name action types,
 * script and binder callback names, and input event names. The private bundle is the only state,
 * and only the copy constructor and the Parcel constructor set it.
 */
package com.dorsazo.launch.ipc;

import android.os.Bundle;
import android.os.Parcel;

public class Params extends CompatibleIpcData implements android.os.Parcelable {

    public static final int ACTION_OPEN_APP = 1; //标识打开应用
    public static final int ACTION_LOAD_WEB = 2;//标识打开Hyperlink
    public static final int ACTION_PLAY_TEMPLATE = 3;//标识播放模板
    public static final int ACTION_INPUT_EVENT = 4; //标识输入事件
    public static final int ACTION_IGNORE = 5;

    public static final int DELAY_START = 2;
    public static final int DELAY_END = 3;

    public static final String KEY_EXTRA_NAME = "action_name"; //标识事件名称
    public static final String KEY_EXTRA_PARAM = "params";//标识事件参数

    public static final String JS_DISPATCH = "onDispatch";
    public static final String JS_URL = "onJumpUrl";
    public static final String JS_GAME = "onJumpGame";

    public static final String BINDER_RESULT = "onPlayResult";
    public static final String BINDER_OPEN = "onBinderOpenApp";
    public static final String BINDER_CLOSE = "onCloseActivity";
    public static final String BINDER_INPUT_EVENT = "onAppInputEvent";
    public static final String BINDER_DELAY = "onDelayTask";


    public static final String EVENT_RIGHT_SLIDE = "event_right_slide";
    public static final String EVENT_LEFT_SLIDE = "event_left_slide";
    public static final String EVENT_MENU = "event_menu";
    public static final String EVENT_BACK = "event_back";
    public static final String EVENT_DOWN = "event_down";
    private Bundle mExtraParam;

    public Params() {

    }

    /**
     * The copy gets a new Bundle with the same entries, so adding keys to one object does not
     * change the other. A null bundle stays null. A null argument throws NullPointerException.
     */
    public Params(Params clone) {
        if (clone.mExtraParam != null) {
            mExtraParam = new Bundle(clone.mExtraParam);
        }
    }

    @Override
    public Object clone() {
        return new Params(this);
    }

    public String getActionName() {
        // Returns null when there is no bundle or the key is absent.
        return mExtraParam == null ? null : mExtraParam.getString(KEY_EXTRA_NAME);
    }

    public String getParams() {
        return mExtraParam == null ? null : mExtraParam.getString(KEY_EXTRA_PARAM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one bundle. The Parcel constructor must read back that same single
        // bundle, or the rest of the parcel is misread.
        dest.writeBundle(mExtraParam);
    }

    protected Params(Parcel in) {
        mExtraParam = in.readBundle();
    }

    /**
     * Parcelable requires CREATOR; ILaunchService.Stub uses it to rebuild the argument from the
     * incoming parcel.
     */
    public static final Creator<Params> CREATOR = new Creator<Params>() {
        @Override
        public Params createFromParcel(Parcel source) {
            return new Params(source);
        }

        @Override
        public Params[] newArray(int size) {
            return new Params[size];
        }
    };
}
