package com.dorsazo.launch.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The title bar's clock: hours and minutes in GMT+8, the zone of the bar's date, updating itself
 * while it is shown.
 */
public class TextClock extends android.widget.TextClock {

    public TextClock(Context context) {
        super(context);
        init();
    }

    public TextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFormat12Hour("HH:mm");
        setFormat24Hour("HH:mm");
        setTimeZone("GMT+8:00");
    }
}
