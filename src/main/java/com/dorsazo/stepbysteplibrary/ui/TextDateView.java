/*
 * A text view showing the current date in a DateFormat pattern, default yyyy.MM.dd, in a chosen or
 * default time zone. While attached, it redraws at each whole second of uptime and on time-zone or
 * date-change broadcasts. Attaching registers the receiver and starts the ticker; detaching undoes
 * both. mAttached keeps either step from running twice.
 */
package com.dorsazo.stepbysteplibrary.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;
import java.util.TimeZone;

@RemoteViews.RemoteView
public class TextDateView extends AppCompatTextView {

    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private boolean mAttached;

    private Calendar mCalendar;

    private static final String DEFAULT_DATE_FORMAT = "yyyy.MM.dd";
    private String mDateFormat = DEFAULT_DATE_FORMAT;
    /**
     * Null means the device default zone.
     */
    private String mTimeZone;
    private final Handler mHandler = new Handler();

    public TextDateView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TextDateView(final Context context) {
        this(context, null);
    }

    private void init() {
        mCalendar = Calendar.getInstance();

        updateTimeZone(mTimeZone);
    }

    /**
     * The new pattern shows at once.
     */
    public void setDateFormat(final String format) {
        mDateFormat = format;

        updateDate();
    }

    /**
     * The zone changes now but the text only on the next tick or broadcast.
     */
    public void setTimeZone(final String timeZoneName) {
        mTimeZone = timeZoneName;

        updateTimeZone(mTimeZone);
    }

    private void updateTimeZone(String timeZoneName) {
        if (timeZoneName != null) {
            mCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneName));
        } else {
            mCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    private void updateDate() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        setText(DateFormat.format(mDateFormat, mCalendar).toString());
    }

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Tick every second
            updateDate();

            final long now = SystemClock.uptimeMillis();
            // Aligns to the next whole second of uptime: now 12,345 ms gives next 13,000 ms.
            final long next = now + (1000 - now % 1000);
            mHandler.postAtTime(this, next);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            registerReceiver();

            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;

            unregisterReceiver();

            mHandler.removeCallbacks(mTicker);
        }
    }

    /**
     * A time-zone change carries the new zone in the "time-zone" extra; any received action then
     * refreshes the text.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                final String tz = intent.getStringExtra("time-zone");
                updateTimeZone(tz);
            }

            updateDate();
        }
    };

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        getContext().registerReceiver(mIntentReceiver, filter);
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(mIntentReceiver);
    }

}
