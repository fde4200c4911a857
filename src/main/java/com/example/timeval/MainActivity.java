/*
 * Starts the Capacitor web app and adds the TimeValOverlay plugin before the superclass onCreate,
 * where BridgeActivity creates its bridge.
 */
package com.example.timeval;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher. It registers TimeValOverlayPlugin before BridgeActivity builds the bridge.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TimeValOverlayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
