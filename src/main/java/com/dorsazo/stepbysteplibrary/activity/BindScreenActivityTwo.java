/*
 * Intro bind screen with one start button that opens BindScreenActivity and closes itself; it
 * holds ScreenDataHelper's bind-open flag from onResume until onStop.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.stepbysteplibrary.R;

public class BindScreenActivityTwo  extends Activity {

    private Button start;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_bind);
        start = findViewById(R.id.buttonStart);
        start.setOnClickListener(v ->{
            startActivity(new Intent(BindScreenActivityTwo.this,BindScreenActivity.class));
            finish();
        });
        // Focus goes to the button so a key press can activate it without touching the screen.
        start.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenDataHelper.get().setBindOpenState(true);
    }

    /**
     * Cleared in onStop rather than onPause, so the flag stays set while the activity is paused
     * but still visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ScreenDataHelper.get().setBindOpenState(false);
    }
}
