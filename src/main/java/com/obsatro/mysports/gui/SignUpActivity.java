/*
 * Runs the sign-up screen: it fills labels and four dropdowns (country, gender, height, weight),
 * checks the form when Next is tapped, then opens the terms screen and creates the account only
 * when that screen returns RESULT_OK. Account creation is asynchronous: createAndRegisterUser
 * sends the request, the CreateUserEvent handler logs the new user in on success, and the
 * LoginEvent handler shows a success alert whose button opens the home screen. Both handlers
 * receive events only while the activity is registered on the event bus, between onResume and
 * onPause. mAgeValidation, set by the country dropdown, decides whether a date of birth is
 * demanded, and mPrgDialog is shown when the request is sent and dismissed by whichever handler
 * branch ends the flow.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.obsatro.fitui.checkbox.TTCheckBox;
import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.DropdownAdapterData;
import com.obsatro.mysports.gui.adapter.DropdownAdapterWithHint;
import com.obsatro.mysports.gui.fragment.AlertFullScreenDialogFragment;
import com.obsatro.mysports.gui.fragment.DatePickerFragmentDialog;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.LocaleUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.MeasurementsConverter;
import com.obsatro.util.StringHelper;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.model.User;
import com.obsatro.ws.mysports.event.CreateUserEvent;
import com.obsatro.ws.mysports.event.LoginEvent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SignUpActivity extends SlideInOutActivity {
    /*
     * Constants
     */
    public static final String TAG = "SignUpActivity";
    // Intent code for "terms and conditions" screen
    public static final int TERMS_AND_CONDITIONS_REQUEST = 100;
    /**
     * Minimum age in whole years, enforced only when the selected country is the US; compared
     * against year, month and day differences in areValidInputFields.
     */
    private static final int US_YEARS_LIMIT = 13;
    /**
     * Divisor that turns the height dropdown's centimeter ids into meters for setUserMetrics, e.g.
     * 178 becomes 1.78; being a double, it also keeps that division from truncating.
     */
    private static final double CENTIMETERS_IN_METER = 100;
    /*
     * Members
     */
    private MySportsWebService mWebService;

    private TTLabel mTitle;
    private TTLabel mSignupText;

    private TTInputField mFirstName;
    private TTInputField mLastName;
    private TTInputField mDateOfBirth;

    private TTInputField mEmail;
    private TTInputField mPassword;

    private TTCheckBox mNewslettter;
    private TTCheckBox mHelpUsImprove;

    private TTAboutItem mBtnAlreadyHaveAnAccount;
    private PrimaryButton mBtnNext;

    private Spinner mGender;
    private Spinner mCountries;
    private Spinner mHeight;
    private Spinner mWeight;

    /**
     * Lines under each dropdown, made VISIBLE when its choice is missing and INVISIBLE once valid;
     * INVISIBLE keeps their layout space, so the form does not shift when they toggle.
     */
    private View mGenderWarnLine;
    private View mCountriesWarnLine;
    private View mWeightWarnLine;
    private View mHeightWarnLine;

    /**
     * True only while the selected country code equals the US code; updated by the country
     * listener and read by areValidInputFields to demand a date of birth and apply the age limit.
     */
    private boolean mAgeValidation = false;
    /**
     * Progress dialog shown in createAndRegisterUser; it stays up across the create and login
     * requests and is dismissed in the event handlers, which null-check it first.
     */
    ProgressDialog mPrgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared service instance that sends the create and login requests; their results come
        // back as events to the onEventMainThread handlers.
        mWebService = MySportsWebService.getInstance();

        /*
         * Sign up title.
         */
        mTitle = (TTLabel) findViewById(R.id.txt_signup_title);
        mTitle.setNewText(getResources().getString(R.string.sign_up_title));
        // TypedValue.COMPLEX_UNIT_PX matches the pixel size returned by
        // getDimensionPixelSize.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        /*
         * Sign up privacy text
         */
        TTLabel privacyText = (TTLabel) findViewById(R.id.txt_signup_privacy_text);
        privacyText.setNewText(getResources().getString(R.string.sign_up_privacy_text));
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_small));
        privacyText.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        /*
         * Sign up text
         */
        mSignupText = (TTLabel) findViewById(R.id.txt_signup_text);
        mSignupText.setNewText(getResources().getString(R.string.sign_up_text));
        mSignupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_regular));
        mSignupText.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        /*
         * First Name
         */
        mFirstName = (TTInputField) findViewById(R.id.txt_first_name);

        /*
         * Last Name
         */
        mLastName = (TTInputField) findViewById(R.id.txt_last_name);

        /*
         * Date of birth
         */
        mDateOfBirth = (TTInputField) findViewById(R.id.txt_date_of_birth);

        /*
         * Email
         */
        mEmail = (TTInputField) findViewById(R.id.txt_email);

        /*
         * Password
         */
        mPassword = (TTInputField) findViewById(R.id.txt_password);
        mPassword.setTypeface(Typefaces.get(getApplicationContext(),
                Typefaces.Font.GOTHAM));

        /*
         * Email me news/promotions
         */
        mNewslettter = (TTCheckBox) findViewById(R.id.chk_newsletter);
        mNewslettter.setTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM));
        mNewslettter.setChecked(true); // a default value is set to follow app logic

        /*
         * Help us improve
         */
        mHelpUsImprove = (TTCheckBox) findViewById(R.id.chk_help_us_improve);
        mHelpUsImprove = (TTCheckBox) findViewById(R.id.chk_help_us_improve);
        mHelpUsImprove.setTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM));

        // Appends the second string resource to the checkbox label after a single space, so the
        // two parts can be told apart by index below.
        final String tapHereText = StringHelper.join(mHelpUsImprove.getText().toString(), " ",
                getResources().getString(R.string.sign_up_learn_how_we_use_your_info));
        final Intent intent = getIntentForPrivacyScreen();
        // The span starts after the original label and its separating space: for a 20-character
        // label the link begins at index 21, so only the appended text is clickable.
        int startSpan = mHelpUsImprove.getText().length() + 1;
        CharSequence textLink = StringHelper.setActivityForLinkedText(this, intent, tapHereText,
                startSpan);
        mHelpUsImprove.setText(textLink);
        // Needed for the span to receive taps; without a LinkMovementMethod the link text shows
        // but does not react.
        mHelpUsImprove.setMovementMethod(LinkMovementMethod.getInstance());

        /*
         * Already have an account
         */
        mBtnAlreadyHaveAnAccount = (TTAboutItem) findViewById(R.id.btn_already_have_an_account);
        mBtnAlreadyHaveAnAccount.setTitle(getResources().getString(
                R.string.sign_up_already_have_an_account));
        mBtnAlreadyHaveAnAccount.setSeparatorLineVisibility(View.GONE);
        mBtnAlreadyHaveAnAccount.setTitleTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        /*
         * Countries dropdown
         */
        ArrayList<DropdownAdapterData> countries = getDataForCountriesDropdown();
        DropdownAdapterWithHint countriesAdapter = new DropdownAdapterWithHint<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                countries,
                getResources().getString(R.string.sign_up_country));
        mCountries = (Spinner) findViewById(R.id.spinner_country);
        mCountries.setAdapter(countriesAdapter);
        // areValidInputFields accepts a country only when the selected item and its id are both
        // non-null, so this starting position must be replaced by a real pick.
        mCountries.setSelection(countriesAdapter.getCount()); // Hide default selection

        mCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real entry with an id changes the flag; otherwise the previous value of
                // mAgeValidation is kept.
                if (mCountries.getSelectedItem() != null
                        && ((DropdownAdapterData) mCountries.getSelectedItem()).getId() != null) {
                    String selectedItem = (String) ((DropdownAdapterData) mCountries
                            .getSelectedItem()).getId();
                    // Locale.US.getCountry() is "US", so the flag turns on just for the US entry
                    // and off for every other country.
                    if (selectedItem.equals(Locale.US.getCountry())) {
                        mAgeValidation = true;
                    } else {
                        mAgeValidation = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /*
         * Gender dropdown
         */
        ArrayList<DropdownAdapterData> genderData = getDataForGenderDropdown();
        DropdownAdapterWithHint genderAdapter = new DropdownAdapterWithHint<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                genderData,
                getResources().getString(R.string.sign_up_gender));
        mGender = (Spinner) findViewById(R.id.spinner_gender);
        mGender.setAdapter(genderAdapter);
        mGender.setSelection(genderAdapter.getCount()); // Hide default selection

        /*
         * Height dropdown
         */
        ArrayList<DropdownAdapterData> heightData = getDataForHeightDropdown();
        DropdownAdapterWithHint heightDataAdapter = new DropdownAdapterWithHint<Integer>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                heightData,
                getResources().getString(R.string.sign_up_height));
        mHeight = (Spinner) findViewById(R.id.spinner_height);
        mHeight.setAdapter(heightDataAdapter);
        mHeight.setSelection(heightDataAdapter.getCount()); // Hide default selection

        /*
         * Weight dropdown
         */
        ArrayList<DropdownAdapterData> weightData = getDataForWeightDropdown();
        DropdownAdapterWithHint weightAdapter = new DropdownAdapterWithHint<Integer>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                weightData,
                getResources().getString(R.string.sign_up_weight));
        mWeight = (Spinner) findViewById(R.id.spinner_weight);
        mWeight.setAdapter(weightAdapter);
        mWeight.setSelection(weightAdapter.getCount()); // Hide default selection

        /*
         * Handle click for already have an account button.
         */
        mBtnAlreadyHaveAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() removes sign-up from the back stack, so Back from the sign-in screen
                // does not return here.
                startActivity(new Intent(SignUpActivity.this, SignInActivity.class));
                finish();
            }
        });

        /*
         * Handle click on Date of birth field so we can show Date picker Dialog.
         */
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates a new picker fragment; the chosen date is written into the
                // field as text, not kept as a Date.
                DatePickerFragmentDialog datePickerDialog = new DatePickerFragmentDialog();
                datePickerDialog
                        .setOnDateSetListener(new android.app.DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month,
                                    int day) {
                                Calendar dateBirthCal = Calendar.getInstance();
                                // Hour, minute and second are zeroed so only the day matters; the
                                // picker's month is zero-based, which Calendar.set also expects.
                                dateBirthCal.set(year, month, day, 0, 0, 0);
                                // Formatted with the default-locale date style;
                                // areValidInputFields and createAndRegisterUser parse the text
                                // back with the same getDateInstance formatter, so all three must
                                // stay in step.
                                mDateOfBirth.setText(SimpleDateFormat
                                        .getDateInstance()
                                        .format(dateBirthCal.getTime()));
                            }
                        });
                datePickerDialog.show(getFragmentManager(),
                        "datePickerFragment");
            }
        });

        /*
         * Handle click on next button.
         */
        mBtnNext = (PrimaryButton) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                 * Check if all form fields are valid.
                 */
                if (areValidInputFields()) {
                    // These preference writes happen before the terms screen opens, so they are
                    // set whether or not the user later accepts.
                    MySportsSharedPreferences.setDevicePickerFlowActive(true);
                    // Copies the checkbox state into the shared preference flag.
                    if (mHelpUsImprove.isChecked()) {
                        MySportsSharedPreferences.setCrashlyticsEnabled(true);
                    } else {
                        MySportsSharedPreferences.setCrashlyticsEnabled(false);
                    }
                    showTermsAndConditions();
                }
            }
        });

        /*
         * Init warning lines
         */
        mGenderWarnLine = findViewById(R.id.view_gender_warning);
        mCountriesWarnLine = findViewById(R.id.view_country_warning);
        mWeightWarnLine = findViewById(R.id.view_weight_warning);
        mHeightWarnLine = findViewById(R.id.view_height_warning);
    }

    /*
     * Layout used by this screen.
     */
    @Override
    protected int getLayoutId() {
        // Supplied to the base activity; onCreate in this class never sets a content view itself.
        return R.layout.activity_signup;
    }

    /*
     * Method used to set sign up data for countries list
     */
    private ArrayList<DropdownAdapterData> getDataForCountriesDropdown() {
        // Builds a code-to-display-name map from every available locale; later locales with the
        // same country overwrite earlier ones, and locales without a country add an empty code.
        Locale[] locales = Locale.getAvailableLocales();
        HashMap<String, String> allCountries = new HashMap<String, String>();
        for (Locale locale : locales) {
            String countryName = locale.getDisplayCountry();
            String countryCode = locale.getCountry();
            allCountries.put(countryCode, countryName);
        }

        // Only codes listed in the country_codes array appear, and a code that no locale names is
        // dropped by the isEmpty check; the array order is discarded by the sort below.
        String[] allowedCountryCodes = getResources().getStringArray(R.array.country_codes);
        ArrayList<DropdownAdapterData> countries = new ArrayList<DropdownAdapterData>();
        for (String countryCode : allowedCountryCodes) {
            String country = allCountries.get(countryCode);
            if (!TextUtils.isEmpty(country)) {
                countries.add(new DropdownAdapterData(countryCode, country));
            }
        }

        // Case-insensitive sort by display name, so the list reads alphabetically in the device
        // language.
        Collections.sort(countries, new Comparator<DropdownAdapterData>() {
            @Override
            public int compare(DropdownAdapterData v1, DropdownAdapterData v2) {
                return v1.getName().compareToIgnoreCase(v2.getName());
            }
        });
        return countries;
    }

    /*
     * Method used to set data for gender drop down.
     */
    private ArrayList<DropdownAdapterData> getDataForGenderDropdown() {
        // Ids are the Gender codes sent to the server via getSelectedGender.
        ArrayList<DropdownAdapterData> genderData = new ArrayList<DropdownAdapterData>();
        genderData
                .add(new DropdownAdapterData(User.Gender.MALE.getCode(), getResources().getString(
                        R.string.sign_up_gender_male)));
        genderData
                .add(new DropdownAdapterData(User.Gender.FEMALE.getCode(), getResources()
                        .getString(R.string.sign_up_gender_female)));
        return genderData;
    }

    /*
     * Method used to set data for height dropdown
     */
    private ArrayList<DropdownAdapterData> getDataForHeightDropdown() {
        ArrayList<DropdownAdapterData> heightData = new ArrayList<DropdownAdapterData>();
        DropdownAdapterData data;
        // Ids are always whole centimeters so createAndRegisterUser can divide by
        // CENTIMETERS_IN_METER; only the labels follow the locale's units.
        boolean isMetric = LocaleUtil.areLocaleMeasurementUnitsMetric();
        if (isMetric) {
            // Metric: 55 to 249 cm, one entry per centimeter, 195 entries; this upper bound is
            // exclusive while the other loops here are inclusive.
            for (int centim = 55; centim < 250; centim++) {
                data = new DropdownAdapterData<Integer>(centim, String.format(getResources()
                        .getString(R.string.sign_up_height_centimeters), centim));
                heightData.add(data);
            }
        } else {
            // Imperial: 22 to 98 inches inclusive. The id is the rounded centimeter value and the
            // label is feet and remaining inches; with INCHES_IN_FEET as the int 12, 70 inches
            // gives 70/12 = 5 and 70%12 = 10, the label 5'10".
            for (int inches = 22; inches <= 98; inches++) {
                double centimeters = inches * MeasurementsConverter.CENTIMETERS_IN_INCH;
                data = new DropdownAdapterData<Integer>((int) Math.round(centimeters), (inches / MeasurementsConverter.INCHES_IN_FEET)
                        + "'" + (inches % MeasurementsConverter.INCHES_IN_FEET) + "\"");
                heightData.add(data);
            }
        }
        return heightData;
    }

    /*
     * Method used to set data for weight dropdown
     */
    private ArrayList<DropdownAdapterData> getDataForWeightDropdown() {
        ArrayList<DropdownAdapterData> weightData = new ArrayList<DropdownAdapterData>();
        DropdownAdapterData data;
        boolean isMetric = LocaleUtil.areLocaleMeasurementUnitsMetric();
        if (isMetric) {
            // Metric: 10 to 250 kg inclusive, the id equal to the shown value.
            for (int kilogram = 10; kilogram <= 250; kilogram++) {
                data = new DropdownAdapterData<Integer>(kilogram, String.format(getResources()
                        .getString(R.string.sign_up_weight_kilograms), kilogram));
                weightData.add(data);
            }
        } else {
            // Imperial: 22 to 551 lb inclusive; each id is the pound value converted to kg and
            // rounded, so neighbouring pound entries can share one kg id. Spinner selection goes
            // by position, so the shared ids affect only the weight sent to the server.
            for (int punds = 22; punds <= 551; punds++) {
                double kg = MeasurementsConverter.convertFromPoundsToKg(punds);
                data = new DropdownAdapterData<Integer>((int) Math.round(kg), String.format(
                        getResources().getString(R.string.sign_up_weight_punds), punds));
                weightData.add(data);
            }
        }
        return weightData;
    }

    private Intent getIntentForPrivacyScreen() {
        // The asset name follows the default language code, e.g. "fr" gives privacypolicy.fr.html.
        String language = Locale.getDefault().getLanguage();
        String fileName = StringHelper.join("privacypolicy", ".", language, ".html");

        Intent intent = new Intent(this, LocalWebViewActivity.class);
        intent.putExtra("filePath", fileName);
        intent.putExtra("webViewTitle",
                getResources().getString(R.string.about_section_your_information));
        return intent;
    }

    /**
     * Shows a full-screen alert with a title resource and a message string, with no button
     * listener attached.
     */
    private void showAlert(int title, String message) {
        AlertFullScreenDialogFragment alertDiaglogFragment = new AlertFullScreenDialogFragment();
        alertDiaglogFragment.setAlertTitle(title);
        alertDiaglogFragment.setAlertMessage(message);
        alertDiaglogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Same alert plus a positive button whose click runs the caller's listener; used for the
     * success message that leads to the home screen.
     */
    private void showAlert(int title, String message, View.OnClickListener buttonListener) {
        AlertFullScreenDialogFragment alertDiaglogFragment = new AlertFullScreenDialogFragment();
        alertDiaglogFragment.setAlertTitle(title);
        alertDiaglogFragment.setAlertMessage(message);
        alertDiaglogFragment.setPositiveButton(R.string.alert_positive_button,
                buttonListener);
        alertDiaglogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Shows the email-exists string as the message under the generic pop-up title.
     */
    private void showEmailAlreadyUsedDialog() {
        final String title = getResources().getString(R.string.sign_up_exist_email_title);
        showAlert(R.string.pop_up_title, title);
    }

    /**
     * Reads every field into a User, so it must run only after areValidInputFields has passed,
     * since the getSelected* casts assume a real entry in each dropdown. A date of birth that
     * cannot be parsed throws ParseException before any request is sent; onActivityResult catches
     * and logs it.
     */
    private void createAndRegisterUser() throws ParseException {
        // The date of birth is null when the field is empty, which validation allows only for
        // non-US countries; the locale string is lowercased, so en_US becomes en_us. The password
        // is not part of User and is passed separately below.
        User user = new User(mEmail.getText().toString(), // Email
                mFirstName.getText().toString(), // First Name
                mLastName.getText().toString(), // Last Name
                getSelectedCountry(), //
                TextUtils.isEmpty(mDateOfBirth.getText().toString()) ? null : SimpleDateFormat
                        .getDateInstance().parse(mDateOfBirth.getText().toString()),
                mNewslettter.isChecked(),
                getSelectedGender(),
                Locale.getDefault().toString().toLowerCase());

        // Weight in kg and height in meters, e.g. ids 75 and 178 give 75 and 1.78.
        user.setUserMetrics(getSelectedWeight(), getSelectedHeight() / CENTIMETERS_IN_METER);
        if (LocaleUtil.areLocaleMeasurementUnitsMetric()) {
            user.setUserMeasurementMetric();
        } else {
            user.setUserMeasurementImperial();
        }
        Logger.debug(TAG, "USER " + new Gson().toJson(user));
        /*
         * Call WS for creating the user
         */
        mPrgDialog = ProgressDialog.show(SignUpActivity.this,
                getResources().getString(R.string.sign_in_title),
                getResources().getString(R.string.sign_in_title));

        // The event carries the user into the request; the result arrives as a CreateUserEvent
        // handled by onEventMainThread below.
        CreateUserEvent createUserEvent = new CreateUserEvent();
        createUserEvent.setUser(user);
        // The password is read from the field at send time and passed as its own argument.
        mWebService.createUser(mPassword.getText().toString(), createUserEvent);
    }

    /*
     * Event handling functions for CreateUser service
     */
    public void onEventMainThread(CreateUserEvent createUserEvent) {
        // Dispatched on the main thread by the event bus while this screen is registered. SUCCESS
        // keeps the progress dialog up and chains straight into login; ERROR and FAILED dismiss it
        // and show an alert.
        switch (createUserEvent.getResponseState()) {
            // The user taken from the event is logged in, with the password read again from the
            // field.
            case SUCCESS:
                // Log in user
                mWebService.loginUser(createUserEvent.getUser(), mPassword.getText().toString(),
                        new LoginEvent());
                break;
            case ERROR:
                Logger.debug(TAG,
                        "Error registering user: " + createUserEvent.getResponseCode()
                                + " message " + createUserEvent.getResponseMessage());
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                // The email field is flagged so the user sees which value to change before trying
                // again; every other code gets the generic failure message.
                if (createUserEvent.getResponseCode() == 403) {
                    // It appears that we receive this code if the user is already registered
                    mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                    showEmailAlreadyUsedDialog();
                } else {
                    // Any other error. Show generic error message.
                    final String alertMessage = getResources().getString(
                            R.string.sign_up_failed_message);
                    showAlert(R.string.pop_up_title, alertMessage);
                }
                break;
            // Handled without looking at a response code, always with the generic failure message.
            case FAILED:
                Logger.debug(TAG, "Failed registering user");
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                final String alertMessage = getResources().getString(
                        R.string.sign_up_failed_message);
                showAlert(R.string.pop_up_title, alertMessage);
                break;
        }
    }

    /**
     * Result of the login started after a successful create. SUCCESS ends the flow with an alert
     * whose button calls startHomeActivity, so the home screen opens only after the user confirms.
     */
    public void onEventMainThread(LoginEvent loginEvent) {
        switch (loginEvent.getResponseState()) {
            case SUCCESS:
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                final String alertMessage = getResources().getString(
                        R.string.sign_up_success_message);
                showAlert(R.string.sign_up_title, alertMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startHomeActivity();
                    }
                });
                break;
            case ERROR:
                Logger.debug(TAG,
                        "Error registering user: " + loginEvent.getResponseCode()
                                + " message " + loginEvent.getResponseMessage());
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                // A 403 marks both credential fields and shows the bad-credentials alert.
                if (loginEvent.getResponseCode() == 403) {
                    // set warn mode
                    mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                    mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                    final String alertMessageBadCredentials = getResources()
                            .getString(R.string.sign_in_bad_credentials_message);
                    showAlert(R.string.pop_up_title, alertMessageBadCredentials);
                }

                break;
            // FAILED marks both fields and shows the no-internet message.
            case FAILED:
                Logger.debug(TAG,
                        "Failure, possible no network or wrong username/password");
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                final String alertMessageNoNetwork = getResources().getString(
                        R.string.sign_in_no_internet_message);
                showAlert(R.string.pop_up_title, alertMessageNoNetwork);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means both onEventMainThread handlers
        // receive events only while this screen is in the foreground.
        EventBusHelper.registerSafe(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, the reverse of the order used in onResume.
        EventBusHelper.unregisterSafe(this);
        super.onPause();
    }

    /*
     * Handle menu events
     */
    @Override
    protected void onMenuDeviceStatus() {
    }

    /**
     * This and the other menu callbacks here are left empty, so menu actions do nothing on this
     * screen.
     */
    @Override
    protected void onMenuActivities() {
    }

    @Override
    protected void onMenuProgress() {
    }

    @Override
    protected void onMenuGoals() {
    }

    @Override
    protected void onMenuScoreHistory() {
    }

    @Override
    protected void onMenuCourseUpdates() {
    }

    @Override
    protected void onMenuDataSettings() {
    }

    @Override
    protected void onMenuAbout() {
    }

    @Override
    protected void onMenuAccount() {
    }

    @Override
    protected void onMenuWatchStatus() {
    }

    @Override
    protected void onMenuPreferences() {
    }

    private void startHomeActivity() {
        // Fade transition, then finish() so Back from the home screen does not return to the
        // sign-up form.
        startActivity(new Intent(SignUpActivity.this, HomeActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void showTermsAndConditions() {
        final String language = Locale.getDefault().getLanguage();
        // Built from the default language code, e.g. "de" gives generaltermsconditions.de.html.
        String fileName = String.format("generaltermsconditions.%s.html", language);
        try {
            // list("") returns the names at the root of the assets folder; if the localized file
            // is not among them, or listing throws, the English file is used instead.
            if (!Arrays.asList(getResources().getAssets().list("")).contains(fileName)) {
                // Fall back to the English file
                fileName = "generaltermsconditions.en.html";
            }
        } catch (IOException exception) {
            fileName = "generaltermsconditions.en.html";
            Log.e(TAG, "Error reading terms and conditions asset " + exception.getMessage());
        }
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        intent.putExtra("filePath", fileName);
        intent.putExtra("webViewTitle",
                getResources().getString(R.string.terms_and_conditions_title));
        // The result returns to onActivityResult under TERMS_AND_CONDITIONS_REQUEST, and only
        // RESULT_OK goes on to create the account.
        startActivityForResult(intent, TERMS_AND_CONDITIONS_REQUEST);
    }

    private String getSelectedGender() {
        // Dereferences the selected item with no null check, so it is called only after
        // areValidInputFields has passed.
        return (String) ((DropdownAdapterData) mGender.getSelectedItem()).getId();
    }

    private String getSelectedCountry() {
        // Same precondition as getSelectedGender; returns the country code id.
        return (String) ((DropdownAdapterData) mCountries.getSelectedItem()).getId();
    }

    private int getSelectedHeight() {
        // Unboxes the Integer id, which is in centimeters for every unit setting.
        return (Integer) ((DropdownAdapterData) mHeight.getSelectedItem()).getId();
    }

    private int getSelectedWeight() {
        // Unboxes the Integer id, which is in kilograms for every unit setting.
        return (Integer) ((DropdownAdapterData) mWeight.getSelectedItem()).getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user backing out of the terms, leaves the form as it is
        // and sends no request.
        if (requestCode == TERMS_AND_CONDITIONS_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // Create and register a MySports user
                createAndRegisterUser();
            } catch (ParseException exception) {
                Log.e(TAG, "Error creating user " + exception.getMessage());
            }
        }
        // Called for every result, so results this class does not handle still reach the base
        // activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, marking just that field:
     * email, password, first name, last name, country, date of birth and age (US only), gender,
     * weight, height. Returns true only after every check passes.
     */
    private boolean areValidInputFields() {
        boolean isValid = false;
        // The email must be non-empty and match the EMAIL_ADDRESS pattern; on failure control
        // falls to the last else, which focuses and flags the email field and returns the
        // still-false isValid.
        if (!TextUtils.isEmpty(mEmail.getText()) && Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
            // The password needs at least 6 characters; a 5-character password reaches the else
            // below and flags the password field.
            if (!TextUtils.isEmpty(mPassword.getText()) && (mPassword.getText().length() >= 6)) {
                if (TextUtils.isEmpty(mFirstName.getText())) {
                    mFirstName.requestFocus();
                    mFirstName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                    return false;
                }
                if (TextUtils.isEmpty(mLastName.getText())) {
                    mLastName.requestFocus();
                    mLastName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                    return false;
                }
                // user is required to select a country
                if (mCountries.getSelectedItem() != null
                        && ((DropdownAdapterData) mCountries.getSelectedItem()).getId() != null) {
                    mCountriesWarnLine.setVisibility(View.INVISIBLE);
                } else {
                    mCountriesWarnLine.setVisibility(View.VISIBLE);
                    return false;
                }

                /*
                 * Date of birth is required only for US
                 */
                if (mAgeValidation) {
                    // An empty date for a US user shows the invalid-years alert and flags the
                    // field.
                    if (TextUtils.isEmpty(mDateOfBirth.getText())) {
                        final String alertMessageUsUnderYears = getResources().getString(
                                R.string.sign_up_invalid_years_alert_message);
                        showAlert(R.string.pop_up_title, alertMessageUsUnderYears);
                        mDateOfBirth.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                        return false;
                    } else {
                        try {
                            Calendar dateOfBirthCal = Calendar.getInstance();
                            dateOfBirthCal.setTime(SimpleDateFormat.getDateInstance().parse(
                                    mDateOfBirth.getText().toString()));
                            Calendar currentTimeCal = Calendar.getInstance();
                            // && binds tighter than ||, so this is three cases: a year difference
                            // under 13; exactly 13 with the current month before the birth month;
                            // exactly 13 in the same month with the current day before the birth
                            // day. E.g. a 13-year difference with current month 3 and birth month
                            // 5 is rejected, while the same month and day 10 against birth day 10
                            // passes, so the 13th birthday itself counts.
                            if ((currentTimeCal.get(Calendar.YEAR) - dateOfBirthCal
                                    .get(Calendar.YEAR)) < US_YEARS_LIMIT
                                    || ((currentTimeCal.get(Calendar.YEAR) - dateOfBirthCal
                                            .get(Calendar.YEAR)) == US_YEARS_LIMIT)
                                    && currentTimeCal.get(Calendar.MONTH) < dateOfBirthCal
                                            .get(Calendar.MONTH)
                                    || (currentTimeCal.get(Calendar.YEAR) - dateOfBirthCal
                                            .get(Calendar.YEAR)) == US_YEARS_LIMIT
                                    && currentTimeCal.get(Calendar.MONTH) == dateOfBirthCal
                                            .get(Calendar.MONTH)
                                    && currentTimeCal.get(Calendar.DATE) < dateOfBirthCal
                                            .get(Calendar.DATE)) {
                                final String alertMessageUsUnderYears = getResources().getString(
                                        R.string.sign_up_under_years_alert_message);
                                showAlert(R.string.pop_up_title, alertMessageUsUnderYears);
                                return false;
                            }
                        } catch (ParseException exception) {
                            Log.e(TAG, "Error parsing date of birth " + exception.getMessage());
                        }
                    }
                }

                // Gender, weight and height follow the country pattern: a missing choice focuses
                // that dropdown and shows its warning line, a valid one hides it.
                if (mGender.getSelectedItem() != null
                        && ((DropdownAdapterData) mGender.getSelectedItem()).getId() != null) {
                    mGenderWarnLine.setVisibility(View.INVISIBLE);
                } else {
                    mGender.requestFocus();
                    mGenderWarnLine.setVisibility(View.VISIBLE);
                    return false;
                }

                if (mWeight.getSelectedItem() != null
                        && ((DropdownAdapterData) mWeight.getSelectedItem()).getId() != null) {
                    mWeightWarnLine.setVisibility(View.INVISIBLE);
                } else {
                    mWeight.requestFocus();
                    mWeightWarnLine.setVisibility(View.VISIBLE);
                    return false;
                }

                if (mHeight.getSelectedItem() != null
                        && ((DropdownAdapterData) mHeight.getSelectedItem()).getId() != null) {
                    mHeightWarnLine.setVisibility(View.INVISIBLE);
                } else {
                    mHeight.requestFocus();
                    mHeightWarnLine.setVisibility(View.VISIBLE);
                    return false;
                }
                // Reached only when every check above has passed.
                isValid = true;
            } else {
                mPassword.requestFocus();
                mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
            }
        } else {
            mEmail.requestFocus();
            mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
        }

        return isValid;
    }
}
