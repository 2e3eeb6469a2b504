/*
 * Stand-in for the Ok.Ru Android SDK's Odnoklassniki, its login screen and the Ok.Ru server, with
 * just the members that the plug-in calls. The player's account is the JSON file named by the
 * system property ok.account; authorization grants its access_token, and the API methods are
 * answered from its "user" and "friends".
 */
package ru.ok.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklassniki {
    private volatile OkTokenRequestListener listener;
    /** The account read by the last authorization that granted a token; null before that. */
    private volatile JSONObject account;

    /**
     * Unlike the SDK, which keeps the app id and keys to sign its requests, this ignores all four
     * arguments.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        return new Odnoklassniki();
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public void removeTokenRequestListener() {
        listener = null;
    }

    public boolean hasAccessToken() {
        return account != null;
    }

    /** Answers on the main thread once the caller has returned, as the login screen would. */
    public void requestAuthorization(Context context, boolean useWebAuthorization, String[] permissions) {
        // The context, web-authorization flag and permissions are ignored: no login screen opens,
        // and the account file is read instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String token;
                try {
                    JSONObject read = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("ok.account"))), "UTF-8"));
                    token = read.optString("access_token", null);
                    if (token != null)
                        account = read;
                } catch (Exception e) {
                    if (listener != null)
                        listener.onError();
                    return;
                }
                if (listener == null)
                    return;
                if (token == null)
                    listener.onCancel();
                else
                    listener.onSuccess(token);
            }
        });
    }

    /**
     * No HTTP call is made: answers come from the account file, the HTTP method is ignored, and a
     * method not listed below throws IOException.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (account == null)
            throw new IOException("No access token");
        Log.i("Odnoklassniki", method + " " + params);
        JSONArray out = new JSONArray();
        try {
            JSONArray friends = account.optJSONArray("friends");
            if (friends == null)
                friends = new JSONArray();
            if (method.equals("users.getCurrentUser"))
                return account.getJSONObject("user").toString();
            if (method.equals("friends.getAppUsers")) {
                for (int i = 0; i < friends.length(); i++)
                    if (friends.getJSONObject(i).optBoolean("app_user"))
                        out.put(friends.getJSONObject(i).getString("uid"));
                return new JSONObject().put("uids", out).toString();
            }
            if (method.equals("friends.getByDevices")) {
                for (int i = 0; i < friends.length(); i++)
                    if (hasAll(friends.getJSONObject(i).optJSONArray("devices"), params.get("devices")))
                        out.put(friends.getJSONObject(i).getString("uid"));
                return out.toString();
            }
            if (method.equals("users.getInfo")) {
                JSONObject user = account.getJSONObject("user");
                for (String uid : params.get("uids").split(",")) {
                    JSONObject person = user.optString("uid").equals(uid) ? user : find(uid, friends);
                    if (person == null)
                        continue;
                    JSONObject info = new JSONObject().put("uid", uid);
                    for (String field : params.get("fields").split(","))
                        if (person.has(field))
                            info.put(field, person.get(field));
                    out.put(info);
                }
                return out.toString();
            }
            if (method.equals("friends.appInvite")) {
                for (String uid : params.get("uids").split(","))
                    if (find(uid, friends) != null)
                        out.put(uid);
                return out.toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        throw new IOException("Unknown method " + method);
    }

    private static JSONObject find(String uid, JSONArray people) throws JSONException {
        for (int i = 0; i < people.length(); i++)
            if (people.getJSONObject(i).optString("uid").equals(uid))
                return people.getJSONObject(i);
        return null;
    }

    private static boolean hasAll(JSONArray devices, String wanted) {
        for (String device : wanted.split(",")) {
            boolean found = false;
            for (int i = 0; devices != null && i < devices.length(); i++)
                found |= device.equals(devices.optString(i));
            if (!found)
                return false;
        }
        return true;
    }
}
