/*
 * Shows a local terms page, reusing LocalWebViewActivity with its own layout. It returns RESULT_OK
 * to its caller only when the accept button is pressed; leaving the screen any other way gives the
 * activity's default canceled result.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.view.View;

import com.obsatro.mysports.R;

public class TermsAndConditionsActivity extends LocalWebViewActivity {

    public static final String TERMS_AND_CONDITIONS_EN = "generaltermsconditions.en.html";
    /**
     * A format pattern filled with a language code; the code "en" gives the same name as
     * TERMS_AND_CONDITIONS_EN.
     */
    public static final String TERMS_AND_CONDITIONS = "generaltermsconditions.%s.html";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_terms_and_conditions;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.terms_conditions_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

}
