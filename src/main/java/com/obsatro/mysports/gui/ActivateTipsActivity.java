/*
 * Lists the steps for activating a band or a watch, chosen by a boolean intent extra that defaults
 * to the band. Each list ends with a tip linking to a support page for the device's country. An OK
 * footer and a back icon in the action bar both close the screen.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.TipsAdapter;
import com.obsatro.mysports.model.tips.TipModel;
import com.obsatro.mysports.view.MySportsFitActionBar;
import com.obsatro.util.LocaleUtil;

import java.util.Arrays;
import java.util.Locale;

public class ActivateTipsActivity extends Activity

{
    /**
     * Intent extra key. When it is absent or false, the band tips are shown.
     */
    public static final String IS_WATCH = "isWatch";

    /**
     * Found only after `setContentView`, so `showBackButton` must be called after it.
     */
    private MySportsFitActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        StringBuilder supportUrl = new StringBuilder();
        String languageCode;

        // The support URL is the base URL string with a language code appended.
        supportUrl.append(getString(R.string.url_support));

        String country = Locale.getDefault().getCountry();
        // The country of the default locale picks the code. An unsupported country falls back to
        // the default code.
        if (LocaleUtil.isLocaleSupported(country))
        {
            languageCode = String.valueOf(LocaleUtil.getCode(country));
        }
        else
        {
            languageCode = String.valueOf(LocaleUtil.getDefaultCode());
        }

        supportUrl.append(languageCode);

        // Every "$" and "#" is removed from the template before the URL is formatted into it. The
        // result is then parsed as HTML.
        String reconnectionTipsSupportTip = getString(R.string.reconnecting_tips_check_support_page).replace("$","").replace("#","");
        String checkSupportPage = String.format(
                reconnectionTipsSupportTip,
                supportUrl.toString());

        // The support tip passes -1 where the other tips pass a drawable id. The same instance
        // ends both arrays.
        TipModel supportTip = new TipModel(Html.fromHtml(checkSupportPage), -1);

        TipModel[] tipsBand = {
                new TipModel(getString(R.string.activate_step_band_1), R.drawable.graphic_tip_tracker_1),
                new TipModel(getString(R.string.activate_step_band_2), R.drawable.graphic_tip_tracker_2),
                new TipModel(getString(R.string.activate_step_band_3), R.drawable.graphic_tip_tracker_3),
                new TipModel(getString(R.string.activate_step_band_4), R.drawable.graphic_tip_tracker_4),
                new TipModel(getString(R.string.activate_step_band_5), R.drawable.graphic_tip_tracker_5),
                supportTip
        };

        TipModel[] tipsWatch = {
                new TipModel(getString(R.string.activate_step_watch_1), R.drawable.graphic_tip_watch_1),
                new TipModel(getString(R.string.activate_step_watch_2), R.drawable.graphic_tip_watch_2),
                new TipModel(getString(R.string.activate_step_watch_3), R.drawable.graphic_tip_watch_3),
                new TipModel(getString(R.string.activate_step_watch_4), R.drawable.graphic_tip_watch_4),
                new TipModel(getString(R.string.activate_step_watch_5), R.drawable.graphic_tip_watch_5),
                supportTip
        };

        setContentView(R.layout.activity_activate_tips);
        mActionBar = (MySportsFitActionBar) this.findViewById(R.id.actionbar);
        // Called only after the action bar is found two lines above.
        showBackButton();

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        ListView list = (ListView) findViewById(R.id.tips_list);
        // Inflated with no parent, because the view is attached only as the list footer.
        View okButton = LayoutInflater.from(this).inflate(R.layout.reconnect_ok_button, null);
        PrimaryButton reconnectTipsOkButton = (PrimaryButton) okButton.findViewById(R.id.reconnect_tips_ok_button);
        reconnectTipsOkButton.setText(R.string.activate_ok_button);
        reconnectTipsOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Added before `setAdapter`, which older Android versions require for footers.
        list.addFooterView(okButton);

        // A missing extra gives false, which selects the band tips.
        boolean isWatch = getIntent().getBooleanExtra(IS_WATCH, false);
        TipsAdapter activateTipsAdapter;
        if (isWatch)
        {
            activateTipsAdapter = new TipsAdapter(this, android.R.layout.simple_list_item_1, Arrays.asList(tipsWatch));
        }
        else
        {
            activateTipsAdapter = new TipsAdapter(this, android.R.layout.simple_list_item_1, Arrays.asList(tipsBand));
        }

        list.setAdapter(activateTipsAdapter);
    }

    public void showBackButton()
    {
        // The back icon and the OK button do the same thing: both finish the activity.
        SquareImageView imageView = getBackButtonView();
        mActionBar.setLeftIcon(imageView, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivateTipsActivity.this.finish();
            }
        });
    }

    public SquareImageView getBackButtonView()
    {
        SquareImageView imageView = new SquareImageView(this);
        imageView.setImageResource(R.drawable.ic_back);
        // The same regular padding is applied on all four sides, which keeps the square icon
        // centred.
        imageView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular)
        );
        return imageView;
    }

}
