/*
 * Displays a URL from the fragment arguments in a WebView, sending Referer and bearer
 * Authorization headers, and keeps the page hidden behind a LoadingProgressBar until loading is
 * far enough along. newInstance stores the arguments and onCreate reads them. onActivityCreated
 * builds the headers and calls loadWebPage, which loads only when the view exists and the fragment
 * is user-visible. On a load error, the fragment leaves the screen when there is no connectivity,
 * and otherwise shows an alert dialog. The dialog is deferred through mShouldShowAlertDialog until
 * onResume when the fragment is not visible.
 */
package com.obsatro.mysports.gui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.BaseHomeActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.view.LoadingProgressBar;
import com.obsatro.restpackager.events.SyncSettingsEvent;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * {@link BaseFragment} subclass for web view functionality.
 */
public class WebViewFragment extends BaseFragment {

    private static final String TAG = "WebViewFragment";

    protected static final String RACEME_URL_PREFIX = "/training";

    /**
     * Progress is compared with a strict greater-than, so the page is revealed at 51 percent or
     * more.
     */
    private static final int SHOW_MYSPORTS_AT_PROGRESS_PERCENT = 50;

    private static final String FINISH_ON_DIALOG = "finishOnDialog";

    private static final String HTTP_HEADER_FIELD_AUTHORIZATION = "Authorization";

    private static final String HTTP_HEADER_FIELD_REFERER = "Referer";

    /**
     * Combined with the stored user token in onCreate to form the Authorization header value.
     */
    private static final String AUTHORIZATION_PREFIX = "Bearer ";

    String mUrl;

    LoadingProgressBar.LoadingState mLoadState;

    boolean mFinishOnDialog;

    HashMap<String, String> mExtraHeaders;

    LoadingProgressBar mLoadingProgressBar;

    WebView mWebView;

    /**
     * Set when an alert is requested while the fragment is not user-visible. onResume then shows
     * the pending alert.
     */
    private boolean mShouldShowAlertDialog = false;

    /**
     * Reset on each loadWebPage and set by onReceivedError. It keeps the page hidden in
     * onPageFinished and decides whether the dialog button finishes the activity.
     */
    private boolean mReceivedWebpageError = false;

    /**
     * Stays null until a page passes the progress threshold.
     */
    private String mUrlCurrent;

    private String mAuthorization;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @param webUrl A web url to open.
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(LoadingProgressBar.LoadingState loadState,
            String webUrl, boolean finishOnDialog) {

        Logger.debug(TAG, "WebViewFragment.newInstance: " + loadState + " -> " + webUrl
                + " finish=" + finishOnDialog);

        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putSerializable("loadingState", loadState);
        args.putString("url", webUrl);
        args.putBoolean(FINISH_ON_DIALOG, finishOnDialog);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Android re-creates fragments through this no-argument constructor. All configuration
     * therefore travels in the arguments Bundle.
     */
    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be created through newInstance
        // or this call throws NullPointerException.
        mLoadState = (LoadingProgressBar.LoadingState)getArguments().getSerializable(
                "loadingState");
        mUrl = getArguments().getString("url");
        mFinishOnDialog = getArguments().getBoolean(FINISH_ON_DIALOG);
        // The token is read only once per fragment instance. A null token becomes the literal text
        // "Bearer null" through string concatenation.
        mAuthorization = AUTHORIZATION_PREFIX + MySportsSharedPreferences.getUserAuthorizationToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_account_web_view, null);
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mShouldShowAlertDialog = false;
        mExtraHeaders = new HashMap<String, String>();
        // The Referer header gets only the host part of mUrl, with no scheme or path. It gets null
        // if mUrl is malformed.
        mExtraHeaders.put(HTTP_HEADER_FIELD_REFERER, getBaseURL());
        mExtraHeaders.put(HTTP_HEADER_FIELD_AUTHORIZATION, mAuthorization);
        Logger.debug(TAG, "WebView authz header set");
        loadWebPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the host of mUrl, or null when the URL cannot be parsed, because the exception is
     * swallowed.
     */
    private String getBaseURL() {
        String baseUrl = null;

        try {
            URL url = null;
            url = new URL(mUrl);
            baseUrl = url.getHost();
        } catch (MalformedURLException e) {
        }

        return baseUrl;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG,"SettingSync: Exiting webview and initiating sync");
        // Posts a settings sync on every pause, whether or not the page loaded.
        EventBus.getDefault().post(new SyncSettingsEvent());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mShouldShowAlertDialog) {
            showAlertDialog();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(View view) {
        // The WebView starts invisible and is revealed only by the load callbacks.
        // setUserAgentString replaces the whole user agent with the app version string.
        mWebView = (WebView)view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.getSettings().setUserAgentString(MySportsApplication.getAppVersionString());


        mLoadingProgressBar = (LoadingProgressBar)view.findViewById(R.id.loading_progress_bar);
        if (mLoadState != null) {
            mLoadingProgressBar.setState(mLoadState);
        }
    }

    /**
     * Does nothing when the view does not exist yet or the fragment is not user-visible, and it
     * schedules no retry. A later call is needed to load the page.
     */
    public void loadWebPage() {
        if (getView() != null) {
            if(getUserVisibleHint()){
                mWebView.loadUrl(mUrl, mExtraHeaders);
                // Clears any earlier error so that it cannot keep a fresh load hidden.
                mReceivedWebpageError = false;
    
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Runs on every navigation, including redirects and followed links, so
                        // each new page is hidden again while it loads.
                        mLoadingProgressBar.start();
                        mWebView.setVisibility(View.INVISIBLE);
                    }
    
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.debug(TAG, "url loading: " + url + ", baseURL = " + getBaseURL());
                        // Returning false lets the WebView load every URL itself. The extra
                        // headers go only with the initial loadUrl request.
                        return false;
                    }
    
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // After an error, the view stays hidden and the progress bar is not
                        // stopped.
                        if (!mReceivedWebpageError) {
                            mLoadingProgressBar.stop();
                            mWebView.setVisibility(View.VISIBLE);
                        } else {
                            mWebView.setVisibility(View.INVISIBLE);
                        }
                    }
    
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl) {
                        Logger.debug(TAG, "onReceivedError url: " + failingUrl);
                        Logger.error(TAG, "onReceivedError: errorCode: " + errorCode);
    
                        mReceivedWebpageError = true;
    
                        if (getActivity() != null) {
                            // Without connectivity, the fragment leaves instead of alerting: a
                            // BaseHomeActivity hides the fragment view, and any other host
                            // performs a back press. With connectivity, the failure dialog is
                            // shown.
                            if (!NetworkUtil.checkConnectivity(getActivity())) {
                                if (getBaseActivity() instanceof BaseHomeActivity) {
                                    ((BaseHomeActivity)getBaseActivity())
                                            .forceShowFragmentActivities(false);
                                } else {
                                    getBaseActivity().onBackPressed();
                                }
                            } else {
                                showAlertDialog();
                            }
                        }
                    }
                });
    
                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Reveals the page before onPageFinished once progress passes the
                        // threshold, and records the URL reported at that moment.
                        if (progress > SHOW_MYSPORTS_AT_PROGRESS_PERCENT) {
                            mLoadingProgressBar.stop();
                            mWebView.setVisibility(View.VISIBLE);
    
                            mUrlCurrent = view.getUrl();
                        }
                    }
                });
            }
        }
    }

    private void showAlertDialog() {

        // Shows nothing when the fragment is detached, and in that case it does not set the
        // pending flag either.
        if (getActivity() != null) {
            // Shows nothing when the fragment is not user-visible; onResume shows it later.
            if(getUserVisibleHint()){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.failed_connect_mysports_title);
                alertDialog.setMessage(R.string.failed_connect_mysports_message);
                alertDialog.setPositiveButton(R.string.failed_connect_mysports_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The button finishes the activity only when a load error occurred
                                // and the finishOnDialog argument was true; otherwise it just
                                // dismisses the dialog.
                                if (mReceivedWebpageError && mFinishOnDialog) {
                                    getActivity().finish();
                                }
                            }
                        });
                alertDialog.show();
                mShouldShowAlertDialog = false;
            } else {
                mShouldShowAlertDialog = true;
            }
        }
    }

    /**
     * Returns the URL last recorded when a load passed the progress threshold, or null if none
     * has.
     */
    public String getCurrentUrl() {
        return mUrlCurrent;
    }
}
