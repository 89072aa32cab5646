package com.obsatro.mysports.gui;

import android.os.Bundle;

/**
 * Base for secondary screens that slide in from the left when opened and slide out to the right
 * when they finish.
 */
public abstract class SlideInOutActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}
