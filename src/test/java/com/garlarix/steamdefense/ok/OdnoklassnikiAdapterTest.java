/*
 * Checks the adapter and its login activity through logs alone. Each test writes an account JSON
 * into a temporary file whose path goes in the ok.account property, which Odnoklassniki reads when
 * its posted authorization runs. login() captures the intent the adapter starts and creates the
 * activity from it. Each test then idles the main looper so the answer, the dialog and the
 * follow-up requests run. message() and invite() then pick the last Unity call or server invite
 * out of the log, and setUp and tearDown reset the static state the adapter and activity keep
 * between tests.
 */
package com.garlarix.steamdefense.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Plays Unity's part: the game's activity calls the adapter, and the messages are read from the log. */
@RunWith(RobolectricTestRunner.class)
public class OdnoklassnikiAdapterTest {
    /**
     * Gives each test a fresh folder, into which login() writes the account file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;

    @Before
    public void setUp() {
        // Makes AsyncTask work run on the calling thread, so idling the main looper is enough for
        // every answer to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        unity = Robolectric.setupActivity(Activity.class);
        // login() reads the started intent from unity, so this must be the activity the adapter
        // starts from.
        UnityPlayer.currentActivity = unity;
        // Both fields are static and outlive a test: LANG goes back to "_en" so texts start in
        // English, and friendUidsByDevices is cleared so one test's friends can't reach the next.
        OdnoklassnikiAdapter.LANG = "_en";
        OdnoklassnikiAdapter.friendUidsByDevices = null;
    }

    @After
    public void tearDown() {
        // Ends a login a test left open, since a second login while signed in starts no activity,
        // as successSendsTheTokenAndItsButtonBringsUnityBack shows.
        if (OdnoklassnikiActivity.isLoggedIn())
            OdnoklassnikiActivity.destroy();
    }

    /** 52 friends using the app (uids 2 to 53), one on Android (100) and one on iOS (101). */
    private static String account(String token) throws Exception {
        JSONArray friends = new JSONArray();
        // 52 app users is one more than the 51 that friendInfoAsksForTheFirst51AppUsers expects
        // back, so the cap shows.
        for (int uid = 2; uid <= 53; uid++)
            friends.put(new JSONObject().put("uid", "" + uid).put("first_name", "F" + uid).put("last_name", "L" + uid).put("pic_5", "p" + uid).put("app_user", true));
        // Ann and Bob have no app_user flag, so friends.getAppUsers leaves them out, and only Ann
        // matches a request for ANDROID devices.
        friends.put(new JSONObject().put("uid", "100").put("first_name", "Ann").put("devices", new JSONArray().put("ANDROID")));
        friends.put(new JSONObject().put("uid", "101").put("first_name", "Bob").put("devices", new JSONArray().put("IOS")));
        // age is a number here, while profileDropsLocationAndSendsStrings expects the string "30"
        // and no location.
        JSONObject user = new JSONObject().put("uid", "1").put("name", "Ivan").put("age", 30).put("location", new JSONObject().put("city", "Moscow"));
        // putOpt skips a null token, so account(null) has no access_token and Odnoklassniki
        // answers onCancel.
        return new JSONObject().putOpt("access_token", token).put("user", user).put("friends", friends).toString();
    }

    /** Logs in with the account (null for none) and creates the activity that login starts. */
    private ActivityController<OdnoklassnikiActivity> login(String account) throws Exception {
        // For a null account the file is named but never created, so reading it fails and
        // Odnoklassniki answers onError.
        File file = account == null ? new File(folder.getRoot(), "missing.json") : folder.newFile();
        if (account != null)
            Files.write(file.toPath(), account.getBytes("UTF-8"));
        // The property is read when the posted authorization runs, not at login, so it must be set
        // before any idle.
        System.setProperty("ok.account", file.getPath());
        OdnoklassnikiAdapter.login("russian");
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(OdnoklassnikiActivity.class.getName(), started.getComponent().getClassName());
        // Only create() is run, so the answer is still waiting; tests call idle() or dialog() for
        // it, and closedActivityGetsNoAnswer destroys the activity first.
        return Robolectric.buildActivity(OdnoklassnikiActivity.class, started).create();
    }

    /** What follows the prefix in the last line logged with the tag, or null. */
    private static String logged(String tag, String prefix) {
        String found = null;
        // found is overwritten on each match, so the last line wins; a test that logs in twice
        // clears the log first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                found = item.msg.substring(prefix.length());
        return found;
    }

    /** The message of the last call of a Unity method, or null. */
    private static String message(String method) {
        String call = logged("UnityPlayer", "IntegrationService." + method + "(");
        // Drops the closing parenthesis: "IntegrationService.OkLoginCallback(token-1)" gives
        // "token-1", and an empty message gives "".
        return call == null ? null : call.substring(0, call.length() - 1);
    }

    /** The parameters of the last invite that reached the server, or null. */
    private static String invite() {
        // Odnoklassniki logs each request as its method, a space and the parameter map, so this
        // returns the map's text, such as one holding uids=100.
        return logged("Odnoklassniki", "friends.appInvite ");
    }

    /** Runs what waits on the main thread: the authorization answer, the requests and clicks. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The dialog follows the authorization answer, which waits on the main looper;
        // getLatestAlertDialog gives null when none was shown.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the click posts, such as the failed-login callback, before the test checks it.
        idle();
    }

    @Test
    public void loginSwitchesToRussianAndStartsTheActivity() throws Exception {
        // LANG is "_en" from setUp, so texts are English before login; an unknown key gives "".
        assertEquals("You are signed in to OK.ru.", OdnoklassnikiAdapter.getUnityString("ok_auth_success"));
        assertEquals("", OdnoklassnikiAdapter.getUnityString("no_such_text"));
        login(account("token-1"));
        // The switch to Russian is visible as soon as the activity is created, before any idle.
        assertEquals("Вы вошли в Одноклассники.", OdnoklassnikiAdapter.getUnityString("ok_auth_success"));
    }

    @Test
    public void successSendsTheTokenAndItsButtonBringsUnityBack() throws Exception {
        OdnoklassnikiActivity activity = login(account("token-1")).get();
        AlertDialog dialog = dialog();
        assertEquals("token-1", message("OkLoginCallback"));
        assertEquals("Вы вошли в Одноклассники.", shadowOf(dialog).getMessage().toString());
        press(dialog);
        Intent back = shadowOf(activity).getNextStartedActivity();
        // The button returns to the game's own activity, brought to the front rather than started
        // anew.
        assertEquals(unity.getIntent().getComponent(), back.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        OdnoklassnikiAdapter.login("russian");
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void cancelAndErrorReportAFailedLoginAndFinish() throws Exception {
        OdnoklassnikiActivity cancelled = login(account(null)).get();
        AlertDialog dialog = dialog();
        assertEquals("Вход в Одноклассники отменён.", shadowOf(dialog).getMessage().toString());
        press(dialog);
        assertEquals("", message("OkFailedLoginCallback"));
        assertTrue(cancelled.isFinishing());

        // Clears the log so message() can't find the first login's callback.
        ShadowLog.clear();
        // A missing file makes Odnoklassniki answer onError, with its own text but the same
        // failure callback.
        OdnoklassnikiActivity failed = login(null).get();
        dialog = dialog();
        assertEquals("Не удалось войти в Одноклассники.", shadowOf(dialog).getMessage().toString());
        press(dialog);
        assertEquals("", message("OkFailedLoginCallback"));
        assertTrue(failed.isFinishing());
        assertNull(message("OkLoginCallback"));
    }

    @Test
    public void profileDropsLocationAndSendsStrings() throws Exception {
        login(account("token-1"));
        // Runs the authorization and the requests that follow the token.
        idle();
        JSONObject info = new JSONObject(message("OkMyInfoCallback"));
        assertEquals("{\"uid\":\"1\",\"name\":\"Ivan\",\"age\":\"30\"}", info.toString());
    }

    @Test
    public void friendInfoAsksForTheFirst51AppUsers() throws Exception {
        login(account("token-1"));
        idle();
        JSONArray friends = new JSONArray(message("OkFriendInfoCallback"));
        // Trace: uids 2 to 53 are app users, 51 come back, and index 50 holds uid 52 with the
        // fields Odnoklassniki copied.
        assertEquals(51, friends.length());
        assertEquals("{\"uid\":\"52\",\"first_name\":\"F52\",\"last_name\":\"L52\",\"pic_5\":\"p52\"}", friends.getJSONObject(50).toString());
    }

    @Test
    public void androidFriendsAreReportedAndInvited() throws Exception {
        login(account("token-1"));
        OdnoklassnikiAdapter.inviteFriends();
        // The first call comes before idling, when no device answer has arrived, and sends no
        // invite.
        assertNull(invite());
        idle();
        // Only Ann lists ANDROID; Bob, on iOS, is left out.
        assertEquals("[{\"uid\":\"100\",\"first_name\":\"Ann\"}]", message("OkFriendsByDevicesCallback"));
        OdnoklassnikiAdapter.inviteFriends();
        idle();
        assertTrue(invite().contains("uids=100"));
        assertTrue(invite().contains("text=Присоединяйся ко мне в игре!"));
    }

    @Test
    public void invitesByUidsSendNothingForAnEmptyList() throws Exception {
        login(account("token-1"));
        idle();
        OdnoklassnikiAdapter.inviteFriendsByUids("");
        // Checked before any idle, so an empty list sends no request at all.
        assertNull(invite());
        // 999 is no friend, yet it still reaches the server's parameters unchanged.
        OdnoklassnikiAdapter.inviteFriendsByUids("2,999");
        idle();
        assertTrue(invite().contains("uids=2,999"));
    }

    @Test
    public void closedActivityGetsNoAnswer() throws Exception {
        // Destroying the activity before its posted answer runs leaves neither a dialog nor a
        // callback.
        login(account("token-1")).destroy();
        assertNull(dialog());
        assertNull(message("OkLoginCallback"));
    }
}
