/*
 * Launches MainActivity under Robolectric and prints what a user would first see. That is either
 * the consent dialog's title, message and three button labels, or the URL the WebView loaded. The
 * result depends on stored consent and on the agree system property.
 */
package com.zentalix.ktrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric, standing in for Android, launches MainActivity as the launcher would and
 * this prints what the screen shows. -Dagree=true taps 同意并继续 first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Boolean.getBoolean reads the JVM system property, so -Dagree=true taps the positive
        // button only when the dialog actually appears.
        if (d != null && Boolean.getBoolean("agree")) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Clearing the dialog after agreeing sends control to the WebView branch, which prints
            // the URL loaded after consent.
            d = null;
        }
        if (d != null) {
            System.out.println(shadowOf(d).getTitle() + "\n\n" + shadowOf(d).getMessage() + "\n");
            for (int b : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
                System.out.println("[" + d.getButton(b).getText() + "]");
            }
        } else {
            // Takes the first child of the content frame as the WebView, the same layout
            // assumption the activity tests make.
            WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
        }
    }
}
