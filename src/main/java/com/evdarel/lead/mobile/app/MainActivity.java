package com.evdarel.lead.mobile.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml's <content src> by CordovaActivity.
        loadUrl(launchUrl);
    }
}
