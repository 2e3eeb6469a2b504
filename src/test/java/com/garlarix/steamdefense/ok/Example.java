/*
 * Drives one login and one invite through the adapter without assertions, for reading the output
 * by hand. The game's activity is a plain Activity whose started intent is used to build
 * OdnoklassnikiActivity, and idling the main looper is what lets the posted authorization answer
 * and the requests run. The dialog is dismissed before the invite, and the log is read at the end.
 */
package com.garlarix.steamdefense.ok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, not one of the tests: plays Unity's part under Robolectric on the account file named
 * by -Dok.account (stubs/sample-account.json by default) and prints what reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        if (System.getProperty("ok.account") == null)
            System.setProperty("ok.account", "stubs/sample-account.json");
        // AsyncTask work runs at once on the calling thread, so only the main looper has to be
        // idled for answers to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        OdnoklassnikiAdapter.login("russian");
        // Robolectric only records the intent that login starts, so the activity is built and run
        // from that intent here.
        Robolectric.buildActivity(OdnoklassnikiActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();
        // Odnoklassniki posts its authorization answer to the main looper, so the dialog exists
        // only after this.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        OdnoklassnikiAdapter.inviteFriends();
        // Runs what inviteFriends left on the main thread before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // UnityPlayer logs each UnitySendMessage under its own tag, so this prints every message
        // the game would get.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("UnityPlayer") || item.msg.startsWith("friends.appInvite response"))
                System.out.println(item.msg);
    }
}
