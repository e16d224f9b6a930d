/*
 * Presentation dialog for a secondary Display that shows the presentation_main layout in a
 * hardware-accelerated window.
 */
package com.dorsazo.stepbysteplibrary.ui;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.dorsazo.stepbysteplibrary.R;

public class MPresentation extends Presentation {

    public MPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the window is accelerated when the layout is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.presentation_main);
    }

}
