/*
 * Runs the sign-in screen. On create it wires up the views and plays a two-stage intro animation
 * that reveals the login form; in non-release builds it also shows a server switch that reloads
 * the service config. Pressing login validates the fields, stores the crash-report choice and
 * checks connectivity, then opens the terms screen for a result; only an OK result from that
 * screen calls loginUser. The web service replies through EventBus events, which the
 * onEventMainThread handlers receive while the activity is registered between onResume and
 * onPause. mPrgDialog is shared by loginUser, those handlers and onDestroy, and a successful login
 * stores the email and moves to the home screen.
 */
package com.obsatro.mysports.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.okhttp.Headers;
import com.obsatro.fitui.checkbox.TTCheckBox;
import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.mysports.BuildConfig;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.animation.ExpandAnimation;
import com.obsatro.mysports.gui.animation.ResizePaddingAnimation;
import com.obsatro.mysports.gui.fragment.AlertFullScreenDialogFragment;
import com.obsatro.mysports.gui.fragment.ResetPasswordDialogFragment;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkState;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.URLProvider;
import com.obsatro.ws.model.User;
import com.obsatro.ws.mysports.event.AccountsMergedEvent;
import com.obsatro.ws.mysports.event.LoginEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * SignInActivity for entering username and password.
 */
public class SignInActivity extends SlideInOutActivity {

	public static final String TAG = "SignInActivity";
	public static final String ACCOUNT_MERGE_FLAG = "accounts_merge_flag";
	/**
	 * Header name that, when it appears on an error LoginEvent, makes the ERROR branch return
	 * early, without clearing the stored email or showing an alert.
	 */
	private static final String ACCOUNT_MERGE_PASSWORD_ERROR = "X-FWS-Merge-Password-Warn";

	// terms and conditions request code
	public static final int TERMS_AND_CONDITIONS_REQUEST = 100;

	/**
	 * Milliseconds for each of the two chained intro animations, so the form is fully shown about
	 * 3000 ms after creation.
	 */
	private static final int INTRO_RESIZE_ANIMATION_DURATION = 1500;

	private TTCheckBox mHelpUsImprove;
	private TTInputField mEmail, mPassword;
	private PrimaryButton mBtnLogin;
	private TextView mIntroText, mForgotPassword;
	private TTAboutItem mBtnDontHaveAnAccount;
	private LinearLayout mLoginLayout, mTopLayout;
	/**
	 * Null until loginUser shows it, and set to null again in onDestroy, so every use checks for
	 * null first.
	 */
	private ProgressDialog mPrgDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEmail = (TTInputField) findViewById(R.id.txt_email);
		mPassword = (TTInputField) findViewById(R.id.txt_password);
		mPassword.setTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM));

		mForgotPassword = (TextView) findViewById(R.id.txt_forgot_password);
		mForgotPassword.setTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM));

		mHelpUsImprove = (TTCheckBox) findViewById(R.id.chk_help_us_improve);
		mHelpUsImprove.setTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM));
		// Builds the label text followed by a space and the learn-more phrase; the link is later
		// placed on the appended phrase only.
		final String tapHereText = StringHelper.join(mHelpUsImprove.getText().toString(), " ", getResources().getString(R.string.sign_up_learn_how_we_use_your_info));

		final Intent intent = getIntentForPrivacyScreen();
		// The link starts after the original label and the joining space. With a 10-character
		// label the span begins at index 11, the first character of the appended phrase.
		final int startSpan = mHelpUsImprove.getText().length() + 1;
		mHelpUsImprove.setText(StringHelper.setActivityForLinkedText(this, intent, tapHereText.toString(), startSpan));
		// Without LinkMovementMethod, taps on the link span would not open the privacy screen.
		mHelpUsImprove.setMovementMethod(LinkMovementMethod.getInstance());

		mBtnDontHaveAnAccount = (TTAboutItem) findViewById(R.id.btn_dont_have_an_account);
		mBtnDontHaveAnAccount.setTitle(getResources().getString(R.string.sign_in_don_t_have_account));
		mBtnDontHaveAnAccount.setSeparatorLineVisibility(View.GONE);
		mBtnDontHaveAnAccount.setTitleTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM_BOLD));
		mBtnDontHaveAnAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
				// Finishing here means pressing back on the sign-up screen does not return to this
				// one.
				finish();
			}
		});

		mBtnLogin = (PrimaryButton) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (areValidInputFields()) {
					// Set before the connectivity check, so it is also set when the offline alert
					// is shown instead.
					MySportsSharedPreferences.setDevicePickerFlowActive(true);

					// Based on checkbox selected or not, Set the value of crashlytics logging ON or OFF.
					if (mHelpUsImprove.isChecked()) {
						MySportsSharedPreferences.setCrashlyticsEnabled(true);
					} else {
						MySportsSharedPreferences.setCrashlyticsEnabled(false);
					}

					if (NetworkUtil.checkConnectivity(getApplicationContext())) {
						// Login is not started here; it runs from onActivityResult once the terms
						// screen returns RESULT_OK.
						showTermsAndConditions();
					} else {
						showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_in_no_internet_message));
					}
				}
			}
		});

		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showResetPasswordDialog();
			}
		});

		mLoginLayout = (LinearLayout) findViewById(R.id.layout_login);
		mTopLayout = (LinearLayout) findViewById(R.id.layout_top);
		mIntroText = (TextView) findViewById(R.id.txt_intro);

		// The form stays hidden and the intro text visible until the first animation ends.
		mLoginLayout.setVisibility(View.GONE);
		mIntroText.setVisibility(View.VISIBLE);

		final RadioGroup environmentSwitch = (RadioGroup) findViewById(R.id.environment_switch);

		// The environment views are shown only when the build type is not "release"; otherwise the
		// else branch hides each of them.
		if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {

			environmentSwitch.setVisibility(View.VISIBLE);
			findViewById(R.id.environment_prod).setVisibility(View.VISIBLE);
			findViewById(R.id.environment_beta1).setVisibility(View.VISIBLE);
			findViewById(R.id.environment_test).setVisibility(View.VISIBLE);
			findViewById(R.id.environment_custom).setVisibility(View.VISIBLE);
			findViewById(R.id.environment_custom_edit_text).setVisibility(View.VISIBLE);
			findViewById(R.id.environment_custom_button_fetch).setVisibility(View.VISIBLE);

			environmentSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final RadioGroup group, final int checkedId) {
					// Login stays disabled until the new config response arrives. For CUSTOM no
					// request is made here, so the button stays disabled until the fetch button's
					// request completes.
					mBtnLogin.setEnabled(false);

					final URLProvider.ServerState checkedState;
					switch (checkedId) {
						case R.id.environment_beta1:
							checkedState = URLProvider.ServerState.BETA_1;
							findViewById(R.id.environment_custom_edit_text).setEnabled(false);
							findViewById(R.id.environment_custom_button_fetch).setEnabled(false);
							break;
						case R.id.environment_test:
							checkedState = URLProvider.ServerState.TEST;
							findViewById(R.id.environment_custom_edit_text).setEnabled(false);
							findViewById(R.id.environment_custom_button_fetch).setEnabled(false);
							break;
						case R.id.environment_custom:
							checkedState = URLProvider.ServerState.CUSTOM;
							findViewById(R.id.environment_custom_edit_text).setEnabled(true);
							findViewById(R.id.environment_custom_button_fetch).setEnabled(true);
							break;
						default:
							checkedState = URLProvider.ServerState.PRODUCTION;
							findViewById(R.id.environment_custom_edit_text).setEnabled(false);
							findViewById(R.id.environment_custom_button_fetch).setEnabled(false);
							break;
					}

					// The chosen state is stored before initConfig is called. Any checked id other
					// than the three named ones falls back to PRODUCTION.
					URLProvider.setServerState(checkedState);

					if (checkedState != URLProvider.ServerState.CUSTOM) {

						MySportsWebService.getInstance().initConfig(getApplicationContext(), new TomTomHttpClient.HttpResponseListener() {
							@Override
							public void onResponseReceived() {

								MySportsWebService.getInstance().initUrlProvider(null);
								// The listener may be called off the main thread, so re-enabling
								// the button is posted to the main looper.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										mBtnLogin.setEnabled(true);
									}
								});

							}
						});
					}
				}
			});

			findViewById(R.id.environment_custom_button_fetch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// The URL typed in the field is stored on CUSTOM before the config request is
					// made.
					URLProvider.ServerState.CUSTOM.setConfigUrl(((EditText) findViewById(R.id.environment_custom_edit_text)).getText().toString());
					MySportsWebService.getInstance().initConfig(getApplicationContext(), new TomTomHttpClient.HttpResponseListener() {
						@Override
						public void onResponseReceived() {

							final URLProvider.ServerState checkedState;
							final EditText editText = (EditText) findViewById(R.id.environment_custom_edit_text);
							final String endpoint = editText.getText().toString();
							checkedState = URLProvider.ServerState.CUSTOM;
							// The field is read again when the response arrives and stored once
							// more as CUSTOM's config URL, before the URL provider is initialised.
							checkedState.setConfigUrl(endpoint);

							MySportsWebService.getInstance().initUrlProvider(null);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									mBtnLogin.setEnabled(true);
								}
							});

						}
					});

				}
			});

		} else {
			environmentSwitch.setVisibility(View.GONE);
			findViewById(R.id.environment_prod).setVisibility(View.GONE);
			findViewById(R.id.environment_beta1).setVisibility(View.GONE);
			findViewById(R.id.environment_test).setVisibility(View.GONE);
			findViewById(R.id.environment_custom).setVisibility(View.GONE);
			findViewById(R.id.environment_custom_edit_text).setVisibility(View.GONE);
			findViewById(R.id.environment_custom_button_fetch).setVisibility(View.GONE);
		}

		// The intro animation runs on every onCreate, including recreation after a configuration
		// change.
		showAnimationFromIntroToLogin();

		// Check if the user should be shown the accounts merged dialog.
		if (getIntent().getBooleanExtra(ACCOUNT_MERGE_FLAG, false)) {
			// Show alert if the account merged flag is found.
			Logger.debug(TAG, "Accounts Merged Flag found.");
			// The caller sets ACCOUNT_MERGE_FLAG in the launch intent to get the merged-account
			// alert as soon as the screen opens.
			showAccountsMergedDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login is enabled according to the current connectivity; the NetworkState handler keeps
		// it up to date while the activity is registered.
		mBtnLogin.setEnabled(NetworkUtil.checkConnectivity(this));
		// Sticky registration delivers the latest sticky event of each handled type that was
		// posted before this point.
		EventBusHelper.registerStickySafe(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, this activity receives only events that were posted as sticky, and it gets
		// them on the next resume.
		EventBusHelper.unregisterSafe(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, so it is not left attached to a
		// destroyed activity.
		if (mPrgDialog != null && mPrgDialog.isShowing()) {
			mPrgDialog.dismiss();
		}
		mPrgDialog = null;
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final NetworkState networkState) {
		// Any state other than OFFLINE enables the login button.
		mBtnLogin.setEnabled(networkState != NetworkState.OFFLINE);
	}

	private void showAnimationFromIntroToLogin() {

		final int maxPaddingFirstAnimation = getResources().getDimensionPixelSize(R.dimen.intro_animation_padding);

		// Stage one animates the top layout's padding. When it ends, the intro text is hidden and
		// stage two expands the login layout.
		final ResizePaddingAnimation resizeIntroMessageAnimation = new ResizePaddingAnimation(mTopLayout, maxPaddingFirstAnimation, maxPaddingFirstAnimation);
		resizeIntroMessageAnimation.setDuration(INTRO_RESIZE_ANIMATION_DURATION);
		mTopLayout.startAnimation(resizeIntroMessageAnimation);
		resizeIntroMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				mIntroText.setVisibility(View.INVISIBLE);

				final ExpandAnimation expandAnimation = new ExpandAnimation(mLoginLayout);
				expandAnimation.setDuration(INTRO_RESIZE_ANIMATION_DURATION);
				// The children are kept INVISIBLE while the container grows, so only the empty box
				// expands; they are shown again when the expansion ends.
				toggleLoginChildViewsVisibility(false);
				mLoginLayout.startAnimation(expandAnimation);
				expandAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						toggleLoginChildViewsVisibility(true);
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}
				});
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
		});
	}

	private void showResetPasswordDialog() {
		final ResetPasswordDialogFragment resetPasswordDialogFragment = new ResetPasswordDialogFragment();
		// The dialog is prefilled with whatever is in the email field, which may be empty.
		resetPasswordDialogFragment.setEmail(mEmail.getText().toString());
		resetPasswordDialogFragment.show(getSupportFragmentManager(), "ResetPasswordDialogFragment");
	}

	private Intent getIntentForPrivacyScreen() {
		final String locale = Locale.getDefault().getLanguage();
		// For the language "de" the path is "privacypolicy.de.html". Unlike the terms screen,
		// there is no fallback here when that file is missing.
		final String localePath = StringHelper.join("privacypolicy", ".", locale, ".html");
		final Intent intent = new Intent(this, LocalWebViewActivity.class);
		intent.putExtra("filePath", localePath);
		intent.putExtra("webViewTitle", getResources().getString(R.string.about_section_your_information));
		return intent;
	}

	private void loginUser() {

		// The stored user is cleared before each new attempt.
		MySportsSharedPreferences.setUser(null);

		// Dismissed by the LoginEvent or AccountsMergedEvent handlers, or in onDestroy.
		mPrgDialog = ProgressDialog.show(this, getResources().getString(R.string.sign_in_title), getResources().getString(R.string.sign_in_title));

		final User user = new User(mEmail.getText().toString());
		// The result comes back as a LoginEvent on the event bus, which
		// onEventMainThread(LoginEvent) handles.
		MySportsWebService.getInstance().loginUser(user, mPassword.getText().toString(), new LoginEvent());
	}

	private void startHomeActivity() {
		final Intent i = new Intent(SignInActivity.this, HomeActivity.class);
		startActivity(i);
		// Activity transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	private void showTermsAndConditions() {
		final String locale = Locale.getDefault().getLanguage();
		// For the language "fr" the name becomes "generaltermsconditions.fr.html".
		String localePath = String.format(TermsAndConditionsActivity.TERMS_AND_CONDITIONS, locale);
		final Intent intent;

		try {
			// Lists the root of the app's assets; if no file has that exact name, the English
			// terms are used.
			if (!Arrays.asList(getResources().getAssets().list("")).contains(localePath)) {
				localePath = TermsAndConditionsActivity.TERMS_AND_CONDITIONS_EN;
			}
		} catch (final IOException e) {
			localePath = TermsAndConditionsActivity.TERMS_AND_CONDITIONS_EN; // default to English.
			Log.e(TAG, "Error reading terms and conditions asset " + e.getMessage());
		}

		intent = new Intent(this, TermsAndConditionsActivity.class);
		intent.putExtra("filePath", localePath);
		intent.putExtra("webViewTitle", getResources().getString(R.string.terms_and_conditions_title));
		// The request code is matched in onActivityResult to start the login.
		startActivityForResult(intent, TERMS_AND_CONDITIONS_REQUEST);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_signin;
	}

	/**
	 * The menu callbacks are required by the parent class; this screen reacts to none of them.
	 */
	@Override
	protected void onMenuActivities() {
	}

	@Override
	protected void onMenuGoals() {
	}

	@Override
	protected void onMenuCourseUpdates() {
	}

	@Override
	protected void onMenuScoreHistory() {
	}

	@Override
	protected void onMenuProgress() {
	}

	@Override
	protected void onMenuWatchStatus() {
	}

	@Override
	protected void onMenuDeviceStatus() {
		// no-operation.
	}

	@Override
	protected void onMenuAccount() {
	}

	@Override
	protected void onMenuPreferences() {
		// no-operation.
	}

	@Override
	protected void onMenuDataSettings() {
	}

	@Override
	protected void onMenuAbout() {
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// If the terms screen is left without accepting, the result is not RESULT_OK and no login
		// happens.
		if (requestCode == TERMS_AND_CONDITIONS_REQUEST && resultCode == RESULT_OK) {
			loginUser();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showAlert(final int title, final String message) {
		final AlertFullScreenDialogFragment alertDialogFragment = new AlertFullScreenDialogFragment();
		alertDialogFragment.setAlertTitle(title);
		alertDialogFragment.setAlertMessage(message);
		alertDialogFragment.setPositiveButtonTextId(R.string.sign_in_pop_up_button_try_again);
		alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
	}

	private boolean areValidInputFields() {

		boolean isValid = true;

		// The email is checked first and the password only when the email passes, so at most one
		// alert is shown per press.
		if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
			isValid = false;
			mEmail.requestFocus();
			mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
			showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_up_invalid_email_message));
		} else if (TextUtils.isEmpty(mPassword.getText()) || mPassword.getText().length() < 6) {
			isValid = false;
			mPassword.requestFocus();
			mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
			showAlert(R.string.pop_up_title, String.format(getResources().getString(R.string.sign_up_invalid_password_message), 6));
		}

		return isValid;
	}

	private void toggleLoginChildViewsVisibility(final boolean isVisible) {
		for (int i = 0; i < mLoginLayout.getChildCount(); i++) {
			final View v = mLoginLayout.getChildAt(i);
			// INVISIBLE keeps each child's layout space, unlike GONE.
			v.setVisibility((isVisible) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final LoginEvent event) {
		switch (event.getResponseState()) {
			case SUCCESS:
				if (mPrgDialog != null && mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				// The email is read from the field when the event arrives, not when the request
				// was sent.
				MySportsSharedPreferences.setUserEmail(mEmail.getText().toString());
				startHomeActivity();
				break;
			case ERROR:

				Logger.debug(TAG, "Error registering user: " + event.getResponseCode() + " message " + event.getResponseMessage());

				if (mPrgDialog != null && mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				// A merged account password error is not handled here.
				final Headers headers = event.getHeaders();
				// The headers are scanned for the merge header; if it is found, the method returns
				// after only dismissing the dialog.
				for (int index = 0; index < headers.size(); index++) {
					final String headerName = headers.name(index);
					if (headerName.equals(ACCOUNT_MERGE_PASSWORD_ERROR)) {
						return;
					}
				}

				// The stored email is cleared for every error that does not carry the merge
				// header.
				MySportsSharedPreferences.setUserEmail(null);

				// Check if bad credentials should be shown.
				if (event.getResponseCode() == 403) {
					mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
					mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
					showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_in_bad_credentials_message));
				}
				break;
			case FAILED:
				Logger.debug(TAG, "Failure, possible no network or wrong username/password");
				if (mPrgDialog != null && mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				MySportsSharedPreferences.setUserEmail(null);
				// FAILED marks both fields and shows the no-internet message, whatever the cause
				// was.
				mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
				mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
				showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_in_no_internet_message));
				break;
			// Any other state leaves the progress dialog showing.
			default:
				// no-op.
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final AccountsMergedEvent event) {
		// Prevent event to be handled more than once.
		EventBus.getDefault().removeStickyEvent(event);

		if (mPrgDialog != null && mPrgDialog.isShowing()) {
			mPrgDialog.dismiss();
		}

		Logger.debug(TAG, "AccountsMergedEvent caught.");
		showAccountsMergedDialog();
	}

	private void showAccountsMergedDialog() {

		// Used both for the launch-intent flag and for AccountsMergedEvent; only the password
		// field is marked.
		Logger.info(TAG, "Accounts merged dialog - password error. ");
		mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
		showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_in_accounts_merged_message));
	}

}
