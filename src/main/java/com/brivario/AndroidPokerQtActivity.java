/*
 * Builds both bridges only after QtActivity's own onCreate has run, so the getters return null
 * until then. Every activity result is first handled by QtActivity and then given to the image
 * picker, whatever its request code. The picker's answer to its pick therefore arrives through
 * this activity.
 */
package com.brivario;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.brivario.localnotification.AndroidLocalNotificationAdapter;
import com.brivario.utils.AndroidImagePicker;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The launcher activity. It owns the Java bridges that the native side reaches through the getters.
 */
public class AndroidPokerQtActivity extends QtActivity {
    private AndroidLocalNotificationAdapter localNotificationAdapter;
    private AndroidImagePicker imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localNotificationAdapter = new AndroidLocalNotificationAdapter(this);
        imagePicker = new AndroidImagePicker(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All results go to the picker unfiltered.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Keep
    public AndroidLocalNotificationAdapter getLocalNotificationAdapter() {
        return localNotificationAdapter;
    }

    @Keep
    public AndroidImagePicker getImagePicker() {
        return imagePicker;
    }
}
