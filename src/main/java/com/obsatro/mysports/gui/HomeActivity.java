package com.obsatro.mysports.gui;

/**
 * Activity for the home screen of the application.
 */
public class HomeActivity extends BaseHomeActivity {
}
