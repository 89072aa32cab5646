/*
 * Builds the about screen's four tappable rows, each opening its own page: the about page in
 * AboutActivity, the privacy and social media HTML assets in LocalWebViewActivity, and the open
 * source list in OpenSourceActivity. The privacy page name is built from the device language
 * alone, while the social media page name uses the full locale and falls back to a generic page
 * when that asset is absent. Taps on the root view are fed to a multi-click detector, and its
 * triple-double pattern runs a production test through the hosting HomeActivity.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.AboutActivity;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.LocalWebViewActivity;
import com.obsatro.mysports.gui.OpenSourceActivity;
import com.obsatro.mysports.util.ProductionTestUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.MultipleClickUtil;
import com.obsatro.util.StringHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AboutFragment extends BaseFragment {
    private static final String TAG = "AboutFragment";
    TTAboutItem mAbout;
    TTAboutItem mPrivacy;
    TTAboutItem mOpenSource;
    TTAboutItem mSocialMedia;
    private static final String SOCIAL_MEDIA_PREFIX = "social_media";
    private static final String ABOUT_PAGE_NAME = "about.html";
    public static final String PRIVACY_PAGE_PREFIX = "privacypolicy";
    private static final String OPEN_SOURCE_PAGE_NAME = "open_source.html";

    private MultipleClickUtil mMultipleClickUtil;

    public static AboutFragment newInstance() {
        AboutFragment aboutFragment = new AboutFragment();
        return aboutFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated with a null parent, so the layout root's own layout attributes are
        // not applied against the container. initView must run before the view is returned so that
        // every row has its title and listener.
        View view = inflater.inflate(R.layout.fragment_about, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mAbout = (TTAboutItem) view.findViewById(R.id.about_about_item);
        mAbout.setTitle(getResources().getString(R.string.about_about_item_title));
        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the about row goes through openAboutWebView to AboutActivity; the privacy
                // and social media rows use the generic openWebView.
                openAboutWebView(ABOUT_PAGE_NAME, getResources().getString(R.string.about_about_item_title));

            }
        });

        mPrivacy = (TTAboutItem) view.findViewById(R.id.privacy_about_item);
        mPrivacy.setTitle(getResources().getString(R.string.privacy_about_item_title));
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String privacypolicyPage, language;
                language = Locale.getDefault().getLanguage();
                // Locale.getLanguage gives just the language code, e.g. "de" without a country,
                // and it is passed between the prefix, ".", and ".html". Unlike the social media
                // row, no check is made that this asset exists, so there is no fallback page.
                privacypolicyPage = StringHelper.join(PRIVACY_PAGE_PREFIX, ".", language, ".html");

                openWebView(privacypolicyPage, getResources().getString(R.string.privacy_about_item_title));

            }
        });

        mOpenSource = (TTAboutItem) view.findViewById(R.id.open_source_about_item);
        mOpenSource.setTitle(getResources().getString(R.string.open_source_about_item_title));
        mOpenSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), OpenSourceActivity.class);
                startActivity(intent);
            }
        });

        mSocialMedia = (TTAboutItem) view.findViewById(R.id.social_media_about_item);
        mSocialMedia.setTitle(getResources().getString(R.string.social_media_about_item_title));
        mSocialMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.toString includes the country when there is one, e.g. "en_US", so this
                // first candidate is region specific.
                String socialMediaPage = StringHelper.join(SOCIAL_MEDIA_PREFIX, ".", Locale.getDefault().toString(), ".html");
                try {
                    // Lists only the top level of the assets folder, so the candidate must match a
                    // root asset name exactly or the generic prefix-only page is used.
                    List<String> assets = Arrays.asList(getResources().getAssets().list(""));
                    if (!assets.contains(socialMediaPage)) {
                        socialMediaPage = StringHelper.join(SOCIAL_MEDIA_PREFIX, ".html");
                    }
                } catch (IOException e) {
                    // The requested asset cannot be read
                    socialMediaPage = StringHelper.join(SOCIAL_MEDIA_PREFIX, ".html");
                    Logger.error(TAG, "Error reading social media asset " + e.getMessage());
                }

                // Both the missing-asset path and the IOException path leave a page name set, so a
                // page is always opened.
                openWebView(socialMediaPage, getResources().getString(R.string.social_media_about_item_title));
            }
        });

        // The detector is fed only by clicks on the root view set up below. Double clicks are
        // ignored, and only the triple-double pattern does anything.
        mMultipleClickUtil = new MultipleClickUtil(new MultipleClickUtil.OnMultipleClickListener() {
            @Override
            public void onDoubleClick() {

            }

            @Override
            public void onTripleDoubleClick() {
                Logger.debug(TAG, "PerformTest: Triple double click detected.");
                // The base activity is cast to HomeActivity here, so this path needs the fragment
                // to be hosted by a HomeActivity.
                ProductionTestUtil ptu = new ProductionTestUtil(getActivity(), (HomeActivity) getBaseActivity());
                ptu.performTest();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMultipleClickUtil != null) {
                    mMultipleClickUtil.checkMultipleClicks();
                }
            }
        });
    }

    /**
     * Does nothing when getBaseActivity returns null. The page is passed as a bare asset name
     * under "filePath" and the row title under "webViewTitle"; openAboutWebView sends the same
     * extras to AboutActivity.
     */
    private void openWebView(final String localPath, final String title) {
        if (getBaseActivity() != null) {
            final Intent intent = new Intent(getBaseActivity(), LocalWebViewActivity.class);
            intent.putExtra("filePath", localPath);
            intent.putExtra("webViewTitle", title);
            startActivity(intent);
        }
    }

    private void openAboutWebView(final String localPath, final String title) {
        if (getBaseActivity() != null) {
            final Intent intent = new Intent(getBaseActivity(), AboutActivity.class);
            intent.putExtra("filePath", localPath);
            intent.putExtra("webViewTitle", title);
            startActivity(intent);
        }
    }
}
