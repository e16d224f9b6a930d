/*
 * Plays a list of data entries in a cycle, and each time picks the next entry whose uri is not in
 * the error-skip map, then posts a schedule for it through newSchedule. playSections loads the
 * list and resets state. The item callbacks (start, end, error, ok-to-play) move the shared cursor
 * mNextPrepareIndex, count full passes in mPlayedCount, and call updatePlay again. Playback stops
 * once mRepeatCount passes are reached. While started, a package listener removes skip entries
 * whose uri contains a changed package name, so those entries become playable again.
 */
package com.dorsazo.launch.core;

import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.util.L;
import ashy.earl.common.util.Util;

import com.dorsazo.base.data.UniqueData;
import com.dorsazo.base.provider.ContentResolverHelper;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.pkg.PkgListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ListScheduler<Data extends UniqueData> extends LaunchScheduler {
    /**
     * Closure bound to updateLastDefaultContent; run forwards its single String parameter to that
     * method and returns null.
     */
    private static final Method1_0<ListScheduler, Void, String> updateLastDefaultContent =
            new Method1_0<ListScheduler, Void, String>(ListScheduler.class, "updateLastDefaultContent") {
                @Override
                public Void run(ListScheduler receiver, Params1<String> params1) {
                    receiver.updateLastDefaultContent(params1.p1);
                    return null;
                }
            };

    /**
     * Same value as INDEX_RESUME_LAST, so a playIndex set to "not found" looks the same to
     * findIndex as a "resume last" marker.
     */
    private static final int INDEX_NOT_FOUND = -1;
    /**
     * The repeat checks compare mRepeatCount against Integer.MAX_VALUE, so passing this value
     * means the list never stops on its own.
     */
    public static final int REPEAT_COUNT_ALWAYS = Integer.MAX_VALUE;
    private static final int TIME_GAP = 5000;
    /**
     * Maps an entry uri to the debug message of the error that made it unplayable. updatePlay
     * never picks an entry that is in this map, and playSections clears the map.
     */
    private final HashMap<String, String> mErrorSkipSet = new HashMap<>();
    public static final int INDEX_RESUME_LAST = -1;

    private List<Data> mDatas = new ArrayList<>();
    /**
     * Position in mDatas where the next search starts. -1 means updatePlay derives the start from
     * the playing entry's index.
     */
    private int mNextPrepareIndex = -1;
    /**
     * mPlayedCount counts full passes and grows each time mNextPrepareIndex wraps back to 0.
     */
    private int mRepeatCount;
    private int mPlayedCount;
    private boolean mStopPlayWhenPlayEnd;

    private PkgListener mPkgListener = new PkgListener() {
        @Override
        public void onWhiteListChanged(WhiteList whiteList) {

        }

        // A. 全部列表变化时，检查这个列表中是否有当前【失败】中的条目
        // B. 单个包状态变化时，检查是否当前【失败】中
        private boolean checkPkgChange(final String pkg) {
            // Matching is by substring: a uri is released when it contains the package name
            // anywhere.
            boolean update = false;
            Iterator<Map.Entry<String, String>> iterator = mErrorSkipSet.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                final String uri = entry.getKey();
                if (uri.contains(pkg)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over the entries.
                    iterator.remove();
                    L.i("launch", "~ %s [onPkgChanged] Pkg match tempError =%s  ", "ListScheduler", uri);
                    update = true;
                }
            }
            return update;
        }

        @Override
        public void onPkgChanged(int change, AppInfo changeApp, List<AppInfo> fullList) {

            L.i("launch", "~ %s [onPkgChanged] Pkg change app= %s  list=%s",
                    "ListScheduler", changeApp, fullList);

            // On a full-list change, every package is checked and playback is re-evaluated even if
            // nothing was released. A single-package change re-evaluates only when a skip entry
            // was removed.
            if (PkgClient.TYPE_FULL_LIST_CHANGE == change) {
                for (AppInfo appInfo : fullList) {
                    L.i("launch", "~ %s [onPkgChanged] Full list change app= %s   ", "ListScheduler", appInfo.pkg);
                    // 如果当前列表中有【失败】中的条目，启动检查
                    checkPkgChange(appInfo.pkg);
                }
                updatePlay("package-lst-state-change");
            } else {
                if (checkPkgChange(changeApp.pkg)) {
                    L.i("launch", "~ %s [onPkgChanged] check change app= %s   ", "ListScheduler", changeApp.pkg);
                    updatePlay("package-state-change");
                }

            }
        }

        @Override
        public void onUpdateChanged(int change, UpgradeInfo changeInfo, List<UpgradeInfo> fullList) {
        }

    };

    protected ListScheduler(String tag) {
        super(tag);
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String prefix) {
        if (mDatas.isEmpty()) {
            sb.append(prefix).append("No sections\n");
            return;
        }

        ScheduleInfo info = getPlayingInfo();
        ScheduleInfo prepare = getPreparingInfo();
        for (Data section : mDatas) {
            sb.append(prefix);
            // Sections are matched by identity with each schedule's data: [+] marks the playing
            // entry and [-] marks the preparing one.
            if (null != info && info.item.getData() == section) {
                sb.append("[+]");
            } else if (null != prepare && prepare.item.getData() == section) {
                sb.append("[-]");
            } else {
                sb.append("[ ]");
            }
            appendDataInfo(section, sb);
            sb.append('\n');
        }
    }

    /**
     * 播放列表
     */
    public void playSections(List<Data> sections, int repeatCount, int startIndex, String who) {
        // Replacing the list also forgets all skipped entries, so entries that failed before get
        // another chance.
        mDatas.clear();
        mErrorSkipSet.clear();
        mStopPlayWhenPlayEnd = false;
        if (null != sections) {
            mDatas.addAll(sections);
        }
        mRepeatCount = repeatCount;
        // The return value is ignored. The call still rewrites the playing schedule's playIndex to
        // its position in the new list, or to -1 if it is gone.
        findIndex(getPlayingInfo());
        if (null != getPreparingInfo()) {
            // If the preparing entry is missing from the new list, this becomes -1 and updatePlay
            // falls back to the playing index.
            mNextPrepareIndex = findIndex(getPreparingInfo());
        }

        boolean isReset = false;
        // startIndex only selects between resume and restart. Any value other than
        // INDEX_RESUME_LAST restarts at entry 0, whatever that value is.
        if (INDEX_RESUME_LAST != startIndex) {
            mPlayedCount = 0;
            mNextPrepareIndex = 0;
            ScheduleInfo playInfo = getPlayingInfo();
            if (null != playInfo) {
                // Marking the current play as not found makes updatePlay stop it.
                playInfo.playIndex = INDEX_RESUME_LAST;
            }
            isReset = true;
        }
        // isReset is passed as isRightNow, so a restart replaces the current item at once instead
        // of waiting for it to end.
        updatePlay(who, isReset, true);
    }


    private int findIndex(ScheduleInfo info) {
        // Returns -1, without searching, when there is no schedule or its index is already the
        // resume marker.
        if (null == info || INDEX_RESUME_LAST == info.playIndex) {
            return INDEX_NOT_FOUND;
        }
        if (info.playIndex < 0) {
            L.e("launch", "%s~ findIndex unexpected playIndex[%d]", logTag, info.playIndex);
            return INDEX_NOT_FOUND;
        }
        int dataCount = mDatas.size();
        UniqueData data = (UniqueData) info.item.data;
        String searchUri = data.uri;
        // Searches forward from the old position, then backward. Example: old index 3, uri now at
        // 1 in five entries: forward checks 3 and 4, then backward checks 3, 2, 1 and finds it.
        int searchStart = Math.max(info.playIndex, 0);
        // 先从原位置向后查找，找不到再向前查找
        for (int i = searchStart; i < dataCount; i++) {
            if (Util.equals(mDatas.get(i).uri, searchUri)) {
                info.playIndex = i;
                return i;
            }
        }
        // Clamps the start when the list has shrunk. On an empty list the bound is -1 and the loop
        // does not run.
        for (int i = Math.min(searchStart, dataCount - 1); i >= 0; i--) {
            if (Util.equals(mDatas.get(i).uri, searchUri)) {
                info.playIndex = i;
                return i;
            }
        }
        info.playIndex = INDEX_NOT_FOUND;
        return INDEX_NOT_FOUND;
    }

    private void updatePlay(String reason) {
        updatePlay(reason, false, true);
    }

    /**
     * 更新播放内容、和排期事件
     */

    private void updatePlay(String reason, boolean isRightNow, boolean next) {


        // An empty list stops playback rather than scheduling anything.
        if (mDatas.isEmpty()) {
            postStopPlayNow(reason);
            return;
        }

        if (!isOkToPlay()) {
            return;
        }
        // k 是下一个准备顺时针或者逆时针
        final int k = next ? 1 : -1;
        final int dataCount = mDatas.size();

        // The current item must stop when a restart is forced, when its entry is gone from the
        // list (-1), or, otherwise, when it is in the skip map or in error state.
        boolean needStopCurrentPlay = false;
        ScheduleInfo playInfo = getPlayingInfo();
        int currentPlayIndex = INDEX_NOT_FOUND;
        if (null != playInfo) {
            currentPlayIndex = playInfo.playIndex;
            if (currentPlayIndex != INDEX_NOT_FOUND) {
                UniqueData data = (UniqueData) playInfo.item.getData();
                if (isRightNow) {
                    needStopCurrentPlay = true;
                } else {
                    needStopCurrentPlay = mErrorSkipSet.get(data.uri) != null ||
                            (playInfo.item.getState() == LaunchItem.STATE_ERROR);
                }
            } else {
                needStopCurrentPlay = true;
            }
        } else {
            needStopCurrentPlay = isRightNow;
        }

        int startFindIndex = mNextPrepareIndex;
        if (startFindIndex == -1) {
            if (currentPlayIndex == INDEX_NOT_FOUND) {
                startFindIndex = 0;
            } else {
                startFindIndex = currentPlayIndex;
            }
        }
        // 开始查找下个一能正常播放的
        int found = INDEX_NOT_FOUND;
        Data foundSection = null;
        for (int i = 0; i < dataCount; i++) {
            // Circular scan. Adding dataCount keeps the index non-negative when k is -1. Example
            // with 4 entries and start 3: k=1 visits 3,0,1,2 and k=-1 visits 3,2,1,0.
            int index = (startFindIndex + (k * i) + dataCount) % dataCount;
            Data section = mDatas.get(index);
            if (mErrorSkipSet.get(section.uri) == null) {
                foundSection = section;
                found = index;
                break;
            }
        } // end for loop

        // Every entry is in the skip map, so nothing can play.
        if (null == foundSection) {
            L.d("launch", "updatePlay needStopCurrentPlay = [" + needStopCurrentPlay + "], startIndex = [" +
                    startFindIndex + "], playingIndex = [" + currentPlayIndex + "]" + "mErrorSkipSet =[" + mErrorSkipSet + "]");
            postStopPlayNow(reason);
            return;
        }

        boolean needPrepare = true;
        final ScheduleInfo prepareInfo = getPreparingInfo();
        // A preparing schedule for the chosen entry that is still usable is kept; only its start
        // trigger may change.
        if (null != prepareInfo && prepareInfo.item.getState() != LaunchItem.STATE_ERROR && prepareInfo.playIndex == found) {
            needPrepare = false;
        }


        int startAt;
        // If the current item must stop or nothing is playing, the chosen entry starts now and
        // becomes the cursor, which onItemStart then moves past. Otherwise it starts when the
        // current item ends.
        if (needStopCurrentPlay || null == playInfo || isRightNow) {
            mNextPrepareIndex = found;
            startAt = ScheduleInfo.AT_RIGHT_NOW;
        } else {
            startAt = ScheduleInfo.AT_LAUNCH_END;
        }
        if (needPrepare) {
            LaunchItem item = buildLaunchItem(foundSection);
            // With the stop-at-end flag and a single entry, the schedule is never stopped, and
            // onItemEnd returns early.
            if (mStopPlayWhenPlayEnd && mDatas.size() == 1) {
                newSchedule(item)
                        .startAt(startAt)
                        .stopAt(ScheduleInfo.AT_NEVER)
                        .playIndex(found)
                        .post(reason);
            } else {
                newSchedule(item)
                        .startAt(startAt)
                        .stopAt(ScheduleInfo.AT_LAUNCH_END)
                        .playIndex(found)
                        .post(reason);
            }

        } else {
            // Only the start trigger can differ here. If it already matches, there is nothing to
            // post.
            if (prepareInfo.startAt == startAt) {
                return;
            }
            prepareInfo.startAt = startAt;
            scheduleInfoChanged(reason);
        } //end needPrepare

    } // end updatePlay

    /**
     * 子类实现此方法，为一段内容创建 LaunchItem
     */
    protected abstract LaunchItem buildLaunchItem(Data data);

    /**
     * 以下子类可以自定义的方法：
     * onItemRelease
     * onItemStart
     * onOkPlayChanged
     * onItemError
     * onItemEnd
     */


    @Override
    protected void onStart() {
        // Playback is evaluated first; package changes are observed only after that.
        updatePlay("onStart");
        PkgClient.get().addPkgListener(mPkgListener);
    }

    @Override
    protected void onStop() {
        PkgClient.get().removePkgListener(mPkgListener);
    }


    /**
     * 功能：
     * 更新排期
     */
    @Override
    protected void onItemStart(LaunchItem launchItem) {
        super.onItemStart(launchItem);
        // Moves the cursor past the entry that just started. Example: with 3 entries, index 2
        // becomes 3, wraps to 0, and counts one more pass.
        ++mNextPrepareIndex;
        if (mNextPrepareIndex >= mDatas.size()) {
            ++mPlayedCount;
            mNextPrepareIndex = 0;
        }
    }

    @Override
    protected void onItemRelease(LaunchItem item) {
        super.onItemRelease(item);
    }

    @Override
    protected void onOkPlayChanged(boolean isOk, ScheduleInfo info) {
        if (null != info && null != getPlayingInfo() && info.tempBreak) {
            ScheduleInfo playingInfo = getPlayingInfo();
            if (playingInfo.item.getState() == LaunchItem.STATE_STARTED
                    || playingInfo.item.getState() == LaunchItem.STATE_END) {
                // When a temporary break interrupted a started or ended item, the cursor steps
                // back so the same entry is picked again. Example: at 0 it goes to -1, undoes one
                // pass if any were counted, then wraps to size-1.
                mNextPrepareIndex = mNextPrepareIndex - 1;
                if (mNextPrepareIndex == -1 && mPlayedCount > 0) {
                    --mPlayedCount;
                }
                if (mNextPrepareIndex < 0) {
                    mNextPrepareIndex += mDatas.size();
                }
            }
        }
        updatePlay("okPlay");
    }

    @Override
    protected void onItemError(LaunchItem item, boolean isStateError, LaunchItem.ErrorDetail errorDetail) {
        // A failed preparing item is skipped like a started one: the cursor advances and the pass
        // count is checked.
        if (getPreparingInfo() != null && getPreparingInfo().item == item) {
            ++mNextPrepareIndex;
            if (mNextPrepareIndex >= mDatas.size()) {
                ++mPlayedCount;
                mNextPrepareIndex = 0;
            }
            L.i("launch", "~ %s [onItemError] mRepeatCount=%d  mPlayedCount=%d   ",
                    "ListScheduler", mRepeatCount, mPlayedCount);
            //播放次数达到规定的次数，停止播放
            if (mRepeatCount != Integer.MAX_VALUE && mPlayedCount >= mRepeatCount) {
                // Passing a null list empties mDatas, so the updatePlay in playSections posts a
                // stop.
                playSections(null, 0, 0, "repeat-count-match-" + mPlayedCount + "-item-error");
                return;
            }

        }
        // Only ItemError details lead to re-scheduling. Types 1, 2 and 6 also mark the entry as
        // skipped, while other types just move on.
        if (errorDetail instanceof ItemError) {
            ItemError itemError = (ItemError) errorDetail;
            UniqueData data = (UniqueData) item.getData();
            L.i("launch", "~ %s [onItemError] error for  appUri=%s  msg=%s",
                    "ListScheduler", data.uri, errorDetail.debugMsg());
            switch (itemError.type) {

                case 6: {
                    mErrorSkipSet.put(data.uri, errorDetail.debugMsg());
                }
                break;

                case 1:
                case 2: {
                    mErrorSkipSet.put(data.uri, errorDetail.debugMsg());
                }
                break;

                default:
                    break;
            }

            //app 打开失败， 移除当前播放内容
            updatePlay("item app open  Error  do next");
        }

    }

    private void updateLastDefaultContent(String uri) {
        try {
            ContentResolverHelper helper = LaunchManager.get().getContentResolverHelper();
            HashMap<String, String> hashMap = helper.getLaunchConfigRecord();
            // The key is inserted when the record map is null, empty or lacks it; otherwise it is
            // updated. Any exception is only logged.
            if (hashMap != null && hashMap.size() > 0) {
                if (hashMap.get("launch_default") == null) {
                    helper.insertRecord("launch_default", uri);
                } else {
                    helper.updateRecord("launch_default", uri);
                }
            } else {
                helper.insertRecord("launch_default", uri);
            }
        } catch (Exception e){
            L.e("launch", e, "Unable to check config...");
        }
    }

    @Override
    protected void onItemEnd(LaunchItem item) {
        // With the stop-at-end flag set, an ended item is not followed by another.
        if (mStopPlayWhenPlayEnd) {
            return;
        }
        //播放次数达到规定的次数，停止播放
        if (mRepeatCount != Integer.MAX_VALUE && mPlayedCount >= mRepeatCount) {
            playSections(null, 0, 0, "repeat-count-match-" + mPlayedCount + "-item-play-end");
            return;
        }
        updatePlay("itemPlayEnd");
    }

    /**
     * 一段内容的调试信息
     */
    protected abstract void appendDataInfo(Data data, StringBuilder info);

}
