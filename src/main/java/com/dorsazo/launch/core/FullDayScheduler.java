/*
 * Takes the grid list of a full-day task and hands it to the list-playing base class. If the
 * screen's bind state is 2, or the list is empty, it stops playback instead. The last list handed
 * over is kept so that dumpPlayList can print it. Each entry the base class plays is built into a
 * GridItem.
 */
package com.dorsazo.launch.core;

import ashy.earl.common.util.L;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.data.UniqueData;

import java.util.ArrayList;
import java.util.List;

public class FullDayScheduler extends ListScheduler {
    private static final String TAG = "FullDayScheduler";
    private ScreenDataHelper screenDataHelper;
    /**
     * Holds the grids last passed to playSections. It is cleared on every new list and on every
     * stop, so the dump always matches what is playing.
     */
    private List<GridData> mTmpGrids = new ArrayList<>();

    public FullDayScheduler() {
        super(TAG);
        screenDataHelper = ScreenDataHelper.get();
    }

    @Override
    protected void onItemStart(LaunchItem item) {
        super.onItemStart(item);
    }

    /**
     * 全天任务到来
     */
    public void setFullDayScheduler(List<GridData> fullDayList) {
        // Clearing first means that an unbound screen or an empty list leaves nothing behind to
        // dump.
        mTmpGrids.clear();
        ScreenInfo screenInfo = screenDataHelper.getScreenInfo();
        // A null screen info lets the list through; only a bind state of exactly 2 stops playback.
        if (screenInfo != null && 2 == screenInfo.bindState) {
            L.e("launch", "~ %s [setFullDayScheduler] screen unbind", TAG);
            stopPlay();
            return;
        }
        // fullDayList must not be null, because addAll throws NullPointerException on a null
        // collection.
        mTmpGrids.addAll(fullDayList);
        if (mTmpGrids.isEmpty()) {
            L.i("launch", "~ %s [setFullDayScheduler]  full day null ", TAG);
            stopPlay();
            return;
        }
        playSections(mTmpGrids, Integer.MAX_VALUE, 0, "full-task-changed");
    }

    public void stopPlay() {
        mTmpGrids.clear();
        // This class stops playback by calling playSections with a null list and zeros.
        playSections(null, 0, 0, "full-task force stop");
    }

    @Override
    public void dumpPlayList(StringBuilder writer, String headPrefix) {
        if (mTmpGrids.isEmpty()) {
            writer.append("No sections\n");
            return;
        }
        writer.append("FullDay schedules:\n");
        writer.append("cal sections(May be include fullday sections):\n");
        for (GridData data : mTmpGrids) {
            writer.append(" [ ]");
            writer.append(" appID:" + data.appID);
            writer.append(" appName:" + data.gridLabel);
            writer.append(" appPackage:" + data.packageName);
            writer.append('\n');
        }
    }

    @Override
    protected LaunchItem buildLaunchItem(UniqueData data) {
        // The cast assumes every UniqueData built here is a GridData; any other type throws
        // ClassCastException.
        GridData timelineSection = (GridData) data;
        return new GridItem(timelineSection);
    }

    @Override
    protected void appendDataInfo(UniqueData data, StringBuilder writer) {
    }


}
