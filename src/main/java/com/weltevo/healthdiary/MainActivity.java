/*
 * Hosts the app's bundled HTML page in a WebView and builds the state, storage and controller
 * objects that the page's JavaScript bridge works through. onCreate makes the state objects first,
 * then the controllers, then the bridge. It then exposes the bridge to the page, loads the page
 * and creates the banner ads last. Consent is only set up once the page reports that it has
 * started. Lifecycle and back-key events are passed on to the controllers, whose public flags
 * decide what the back key closes.
 */
package com.weltevo.healthdiary;

import resid.LayoutIds;
import resid.ViewIds;

import R.AppState;
import R.BannerAds;
import R.ConsentManager;
import R.DialogController;
import R.JsBridge;
import R.SecondaryState;

import app.health.ActivityLogger;
import app.health.HealthDataStore;
import app.sound.RingtoneDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The start: a WebView page whose bridge drives the controllers below.
 */
public class MainActivity extends Activity {
    public WebView webView;
    public JsBridge webInterface;
    public AppState appState;
    public SecondaryState secondaryState;
    public HealthDataStore database;
    public ActivityLogger pageController;
    public DialogController actionHelper;
    public RingtoneDialog soundController;
    public ConsentManager consentManager;
    public BannerAds bannerAds;
    public boolean openPage1 = false;
    public boolean openPage3 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayout);
        webView = findViewById(ViewIds.webView);
        // True only when the launching intent carries STEPCOUNTER set to true; an intent without
        // the extra gives false.
        openPage1 = getIntent().getBooleanExtra("STEPCOUNTER", false);

        appState = new AppState(this);
        secondaryState = new SecondaryState(this);
        database = new HealthDataStore(this);
        pageController = new ActivityLogger(this);
        soundController = new RingtoneDialog(this);
        // Reads the views and appState, so it comes after both.
        actionHelper = new DialogController(this);
        // The bridge has to exist before it is registered below, and the page that calls it is
        // loaded only after that.
        webInterface = new JsBridge(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts on the page reach the bridge's public methods through the global name "Android".
        webView.addJavascriptInterface(webInterface, "Android");
        webView.loadUrl("file:///android_asset/index.html");
        bannerAds = new BannerAds(this);
    }

    /** Called once the page has started; consent can then reach the page. */
    public void onPageInitialized() {
        // The null check keeps the first ConsentManager when the page reports its start again.
        if (consentManager == null) consentManager = new ConsentManager(this);
    }

    public void onBannerTimer() {
        bannerAds.loadBanner();
    }

    public void onRateButtonClicked() {
        actionHelper.openStoreListing();
    }

    public void reloadView() {
        webView.reload();
    }

    public void requestNotificationPermission() {
        actionHelper.openAppSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageController.refreshView(true);
    }

    @Override
    protected void onPause() {
        // Sensor state is saved, then the timers stop, both before the system's own pause handling
        // runs.
        pageController.saveSensorState();
        pageController.stopTimers();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a new intent with STEPCOUNTER set to true opens the steps page; any other intent
        // leaves the current view as it is.
        if (intent.getBooleanExtra("STEPCOUNTER", false)) actionHelper.openStepsPage();
    }

    @Override
    public void onBackPressed() {
        // Each press closes one thing, checked in this order: the rate panel, an open page, then
        // the steps page's count. Only when none of these is showing does the activity finish.
        if (actionHelper.rateVisible) actionHelper.hideRatePanel();
        else if (actionHelper.pageVisible) actionHelper.closePage();
        else if (actionHelper.stepsPageShown) actionHelper.stopStepCount();
        else super.onBackPressed();
    }
}
