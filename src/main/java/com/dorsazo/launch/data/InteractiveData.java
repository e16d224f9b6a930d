/*
 * Holds one interactive launch request: which outgoing action to take (open an app, play a
 * template, ignore, delay), which input action arrived, and task and delay state. All fields are
 * public and mutable, so callers fill and read them directly. AppAttr carries the app target, and
 * TemplateAttr carries the template and section to play. The uri given at construction is both the
 * UniqueData key and the starting package name.
 */
package com.dorsazo.launch.data;

import androidx.annotation.Keep;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.Section;
import com.dorsazo.base.data.UniqueData;

import java.util.List;
import java.util.Objects;

@Keep
public class InteractiveData extends UniqueData {
    /**
     * out >> action
     */
    //应用
    public static final String ACTION_OUT_APP = "action_app";
    public static final String ACTION_OUT_TEMPLATE = "action_template";
    public static final String ACTION_OUT_IGNORE = "action_ignore";
    public static final String ACTION_OUT_DELAY = "action_delay";

    //数据交互
    public static final String ACTION_API = "action_api";
    public static final String ACTION_BINDER = "action_binder";
    public static final String ACTION_IM = "action_im";

    public static final String ACTION_INPUT_BACK = "action_input_back";
    public static final String ACTION_INPUT_ENTER = "action_input_enter";
    public static final String ACTION_INPUT_EXTURA = "action_input_extura";

    /**
     * These hold the same numbers, 2 and 3, as Params.DELAY_START and Params.DELAY_END, so a delay
     * state means the same value in both classes.
     */
    public static final int DELAY_START = 2;
    public static final int DELAY_END = 3;

    /**
     * Task state codes run from 222 to 225. They overlap TemplateAttr.PLAY_PREVIOUS to
     * PLAY_RESTORE (222 to 224), so a number such as 223 only means something together with the
     * field it was read from (mTaskState or mPlayMode).
     */
    public static final int TASK_START = 222;
    public static final int TASK_PAUSE = 223;
    public static final int TASK_RESUME = 224;
    public static final int TASK_END = 225;

    public String mOutAction;

    /**
     * in  >> action
     */
    public String mInputAction;

    public long mTimeout;

    public String mPackageName;

    public int mTaskID;

    public int mTaskState;

    public int mDelayState;

    public AppAttr mAppAttr;

    public TemplateAttr mTemplateAttr;

    public String mDelayIgnorePackage;

    /**
     * The same uri is handed to UniqueData and copied into mPackageName. Reassigning mPackageName
     * later does not change the value already passed to super.
     */
    public InteractiveData(String uri) {
        super(uri);
        mPackageName = uri;
    }

    @Override
    public String toString() {
        // Nested attributes print through their own toString. TemplateAttr does not override it,
        // so it shows the default Object form.
        return "InteractiveData{" +
                "mOutAction='" + mOutAction + '\'' +
                ", mInputAction='" + mInputAction + '\'' +
                ", mTimeout=" + mTimeout +
                ", mPackageName='" + mPackageName + '\'' +
                ", mTaskID=" + mTaskID +
                ", mTaskState=" + mTaskState +
                ", mDelayState=" + mDelayState +
                ", mAppAttr=" + mAppAttr +
                ", mTemplateAttr=" + mTemplateAttr +
                ", mDelayIgnorePackage='" + mDelayIgnorePackage + '\'' +
                '}';
    }

    public static class AppAttr {
        public String mComponentName;
        public int mDelayTime;
        public List<GridData.IntentItem> mParamsLst;

        /**
         * Matching requires the exact same class, so a subclass instance never equals a plain
         * AppAttr. The list is compared with List.equals, so element order matters.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AppAttr appAttr = (AppAttr) o;
            return mDelayTime == appAttr.mDelayTime &&
                    Objects.equals(mComponentName, appAttr.mComponentName) &&
                    Objects.equals(mParamsLst, appAttr.mParamsLst);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields compared in equals, so equal instances always get equal
            // hash codes.
            return Objects.hash(mComponentName, mDelayTime, mParamsLst);
        }

        @Override
        public String toString() {
            return "AppAttr{" +
                    "mComponentName='" + mComponentName + '\'' +
                    ", mDelayTime=" + mDelayTime +
                    ", mParamsLst=" + mParamsLst +
                    '}';
        }
    }


    public static class TemplateAttr {
        public static final String FUNCTION_TEMPLATE_PRINT="print_sign";
        public static final String FUNCTION_TEMPLATE_GAME_WHEEL= "games_carousel";
        public static final String FUNCTION_TEMPLATE_GAME_BATTLE= "battle_games";
        public static final String FUNCTION_TEMPLATE_GAME_FANS= "weichat_pluspoint";

        public static final int PLAY_PREVIOUS = 222;
        public static final int PLAY_NEXT = 223;
        public static final int PLAY_RESTORE = 224;

        public int mPlayMode;
        public String mSectionType;
        public String mTemplateType;
        public long mSectionID;
        public Section mSection;
    }
}
