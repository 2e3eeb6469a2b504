/*
 * Signs the player into Ok.ru from a Unity game and passes the results back to the game through
 * OdnoklassnikiAdapter. onCreate builds the SDK wrapper, registers a token listener and asks for
 * authorization. On success the token goes to Unity, and three background tasks fetch the current
 * user, the friends who use the app and the friends with Android devices; the two friend tasks
 * chain into a users.getInfo request. The outcome is shown in a dialog chosen through the static
 * CURRENT_DIALOG_ID. The activity and wrapper are kept in static fields so the static isLoggedIn
 * and inviteFriends can reach them, which works only after onCreate has run.
 */
package com.garlarix.steamdefense.ok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class OdnoklassnikiActivity extends Activity {
	
	/**
	 * Application id, public and secret keys.
	 */
	protected static final String APP_ID = "YOUR_APP_ID";
	protected static final String APP_KEY = "YOUR_APP_KEY";
	protected static final String APP_SECRET = "YOUR_APP_SECRET";
	
	/**
	 * Sent as the single element of the scopes array, so both scopes travel together in one
	 * semicolon-separated string.
	 */
	protected static final String PERMISSIONS = "VALUABLE_ACCESS;APP_INVITE";        

	/**
	 * Set in onCreate and cleared by destroy(); isLoggedIn treats a non-null value as a sign that
	 * a login activity exists.
	 */
	private static Activity activity;
	/**
	 * Ok.Ru API wrapper instance
	 */
	private static Odnoklassniki mOdnoklassniki;
	
    /**
     * Dialogs IDs
     */
	private static int CURRENT_DIALOG_ID = 0;
    /**
     * These are the three outcomes of authorization; the starting value 0 matches none of them, so
     * onCreateDialog returns null for it.
     */
    private final static int SUCCESS_DIALOG_ID = 1;
    private final static int CANCEL_DIALOG_ID = 2;
    private final static int ERROR_DIALOG_ID = 3;
    
    /**
     * Returns false before the first onCreate and after destroy(). The && keeps hasAccessToken
     * from being called while no activity exists.
     */
    public static boolean isLoggedIn() {
    	return activity != null && mOdnoklassniki.hasAccessToken();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.d(OdnoklassnikiAdapter.TAG, "OdnoklassnikiActivity.onCreate()");
        super.onCreate(savedInstanceState);
        // Stored before the wrapper is created so the static helpers and the authorization call
        // below can reach this instance.
        activity = this;    
        /*
         * Initializing Ok.Ru API wrapper instance
         */
        mOdnoklassniki = Odnoklassniki.createInstance(this, APP_ID, APP_SECRET, APP_KEY);
        // The listener drives the whole flow: each outcome records its dialog id and then shows
        // that dialog.
        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                /*
                 * Successfully authorized by Ok.Ru and received token
                 */
                OdnoklassnikiAdapter.loginCallback(token);
                // These run only after a successful authorization. Each task calls the API through
                // the shared wrapper and reports back to Unity on its own.
                new GetCurrentUserTask().execute();
                new GetFriendsTask().execute();
                new GetFriendsByDevicesTask().execute();
                CURRENT_DIALOG_ID = SUCCESS_DIALOG_ID;
                showDialog(CURRENT_DIALOG_ID);
            }

            @Override
            public void onCancel(){
            	// Cancel and error both lead to a dialog whose button reports a failed login to
            	// Unity and finishes this activity.
            	CURRENT_DIALOG_ID = CANCEL_DIALOG_ID;
                showDialog(CURRENT_DIALOG_ID);
            }

            @Override
            public void onError(){
                CURRENT_DIALOG_ID = ERROR_DIALOG_ID;
                showDialog(CURRENT_DIALOG_ID);
            }
        });
        // Results arrive only through the listener registered above, so the listener has to be set
        // before this call.
        mOdnoklassniki.requestAuthorization(activity, false, new String[]{PERMISSIONS});
    }

    /**
     * Showing alert dialogs
     */
	@Override
    protected Dialog onCreateDialog(final int id) {
        // Android caches dialogs shown through showDialog by id, so this runs once per id for the
        // life of the activity. The message and button text come from the Unity activity's string
        // resources in the current language.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	final DialogInterface.OnClickListener failListener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int which) {
    			OdnoklassnikiAdapter.failedLoginCallback();
    		}
    	};
    	/*
    	 * Showing dialog based on id
    	 */
        switch (CURRENT_DIALOG_ID) {
            // The activity is not finished here, so isLoggedIn() stays true.
            case SUCCESS_DIALOG_ID:
                dialog.setMessage(OdnoklassnikiAdapter.getUnityString("ok_auth_success"));
                dialog.setNeutralButton(OdnoklassnikiAdapter.getUnityString("ok_auth_neutral_button"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) 
                    {
                    	// Brings the Unity game's own activity back to the front without finishing
                    	// this one.
                    	Intent intent = UnityPlayer.currentActivity.getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                });
                break;
            case CANCEL_DIALOG_ID:
                dialog.setMessage(OdnoklassnikiAdapter.getUnityString("ok_auth_cancelled"));
                dialog.setNeutralButton(OdnoklassnikiAdapter.getUnityString("ok_auth_neutral_button"), failListener);
                break;
            case ERROR_DIALOG_ID:
                dialog.setMessage(OdnoklassnikiAdapter.getUnityString("ok_auth_error"));
                dialog.setNeutralButton(OdnoklassnikiAdapter.getUnityString("ok_auth_neutral_button"), failListener);
                break;
            default:
                // Reached when CURRENT_DIALOG_ID is still 0, and then no dialog is shown.
                return null;
        }
        return dialog.create();
    }
    
    public static void inviteFriends()
    {
    	// Uses the list filled by GetFriendsByDevicesTask. Until that task succeeds the list is
    	// null, and nothing is sent.
    	inviteFriends(OdnoklassnikiAdapter.friendUidsByDevices);
    }
    
    public static void inviteFriends(String friendsToInvite)
    {
    	Log.d(OdnoklassnikiAdapter.TAG, "Inviting friends...");
    	
    	Log.d(OdnoklassnikiAdapter.TAG, "Friends uids: " + friendsToInvite);
    	// A null or empty list returns before any request is made, for example when the player has
    	// no friends on Android devices.
    	if(friendsToInvite == null || friendsToInvite.length() == 0)
    		return;
    	
    	new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... voids) {
	            String response = null;
	            /*
	             * Creating and signing Ok.ru request
	             */
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	// The invitation text is loaded in the language chosen at login.
	        	params.put("text", OdnoklassnikiAdapter.getUnityString("ok_app_invite"));
	        	params.put("uids", friendsToInvite);
	        	params.put("devices", "ANDROID");
	            try {
	            	Log.d(OdnoklassnikiAdapter.TAG, "Running invite async task...");
	                // If onCreate never ran, mOdnoklassniki is null and this call throws. The
	                // catch logs the exception and the result stays null.
	                response = mOdnoklassniki.request("friends.appInvite", params, "get");	                
	            } catch (Exception e) {
	                Log.e(OdnoklassnikiAdapter.TAG, "Failed to invite friends", e);
	            }
	            return response;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	        	// The response is only logged; nothing is reported to Unity.
	        	if(result != null){
	        		Log.i(OdnoklassnikiAdapter.TAG, "friends.appInvite response: " + result);
	            }else{
	            	Log.d(OdnoklassnikiAdapter.TAG, "Null response on invite");
	            }
	        }
	        
	    }.execute();
    }
    
    /**
     * Task for taking info about current user
     */
    protected final class GetCurrentUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            /*
             * Creating and signing Ok.ru request
             */
            try {
                // No parameters are needed, so null is passed for the map.
                response = mOdnoklassniki.request("users.getCurrentUser", null, "get");
            } catch (Exception e) {
                Log.e(OdnoklassnikiAdapter.TAG, "Failed to get current user info", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
        	// A failed request leaves myInfo unchanged and sends nothing to Unity.
        	if(result != null)
        	{
        		// Stored first because reportMyInfo takes no argument; it reads the shared field
        		// and rewrites it.
        		OdnoklassnikiAdapter.myInfo = result;
        		OdnoklassnikiAdapter.reportMyInfo();
        	}
        }
    }

    protected final class GetFriendsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            /*
             * Creating and signing Ok.ru request
             */
            try {
                // Expects a JSON object with a "uids" array of friends who use the app.
                response = mOdnoklassniki.request("friends.getAppUsers", null, "get");
            } catch (Exception e) {
                Log.e(OdnoklassnikiAdapter.TAG, "Failed to get friends", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
        	try{
	        	if(result != null){
	        		Log.d(OdnoklassnikiAdapter.TAG, "Result from friends get: " + result);
	        		StringBuilder builder = new StringBuilder();
	        		
	        		JSONArray jsonArray;
	        		try
	        		{
		        		JSONObject jsonObj = new JSONObject(result);
		        		jsonArray = jsonObj.getJSONArray("uids");
	        		}
	        		catch(JSONException e){
	        			// A response without a "uids" array ends the task silently, and Unity gets
	        			// no friend list.
	        			return;
	        		}
	        		// Joins the uids with commas, stopping after index 50
	        		for (int index = 0; index < jsonArray.length(); index++) {
	        			String uid = jsonArray.getString(index);
	        			builder.append(uid);
	        			// With the three uids a, b and c this builds "a,b,c". With 60 uids the
	        			// break at index 50 keeps 51 uids and leaves no trailing comma.
	        			if(index < 50 && index < jsonArray.length() - 1)
	        				builder.append(",");
	        			else
	        				break;
	        		}
	        		/*
		             * Creating and signing Ok.ru request
		             */
		        	final HashMap<String, String> params = new HashMap<String, String>();
		        	// An empty uids array still sends users.getInfo, with an empty uids value.
		        	params.put("uids",builder.toString());
		        	params.put("fields", "first_name,last_name,pic_5");
		        	new AsyncTask<Void, Void, String>() {
				        @Override
				        protected String doInBackground(Void... voids) {
				            String response = null;
				            /*
				             * Creating and signing Ok.ru request
				             */
				            try {
				                // params is final so that this background thread can read it.
				                response = mOdnoklassniki.request("users.getInfo", params, "get");
				            } catch (Exception e) {
				                Log.e(OdnoklassnikiAdapter.TAG, "Failed to get friends", e);
				            }
				            return response;
				        }

				        @Override
				        protected void onPostExecute(String result) {
				            /*
				             * Processing received friends info
				             */
				            OdnoklassnikiAdapter.reportFriends(result);
				        }
				        
				    }.execute();
	        	}
        	}catch(Exception e){
        		// This outer catch also covers a failing getString on an array element, so any
        		// such failure ends the task with only a log entry.
        		Log.e(OdnoklassnikiAdapter.TAG, "Failed to get friends", e);
        	}
        }
    }

    protected final class GetFriendsByDevicesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            /*
             * Creating and signing Ok.ru request
             */
        	HashMap<String, String> params = new HashMap<String, String>();
        	params.put("devices", "ANDROID");
        	
            try {
                // Asks for friends who have the app on Android devices.
                response = mOdnoklassniki.request("friends.getByDevices", params, "get");
            } catch (Exception e) {
                Log.e(OdnoklassnikiAdapter.TAG, "Failed to get friends", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
        	try{
	        	StringBuilder builder = new StringBuilder();
	        	Log.d(OdnoklassnikiAdapter.TAG, "friendsByDevices response: " + result);
	        	// Expects a bare JSON array of uids. A response that is not one throws here and is
	        	// caught below, which leaves friendUidsByDevices as it was.
	        	JSONArray jsonArray = new JSONArray(result);
	        	// Joins the uids with commas, stopping after index 50
        		for (int index = 0; index < jsonArray.length(); index++) {
        			String uid = jsonArray.getString(index);
        			builder.append(uid);
        			if(index < 50 && index < jsonArray.length() - 1)
        				builder.append(",");
        			else
        				break;
        		}
	        	
        		// Shared with inviteFriends(), which invites exactly this list.
        		OdnoklassnikiAdapter.friendUidsByDevices = builder.toString();
        		
	        	/*
	             * Creating and signing Ok.ru request
	             */
	        	final HashMap<String, String> params = new HashMap<String, String>();
	        	params.put("uids", OdnoklassnikiAdapter.friendUidsByDevices);
	        	params.put("fields", "first_name,last_name,pic_5");
	        	new AsyncTask<Void, Void, String>() {
			        @Override
			        protected String doInBackground(Void... voids) {
			            String response = null;
			            /*
			             * Creating and signing Ok.ru request
			             */
			            try {
			                response = mOdnoklassniki.request("users.getInfo", params, "get");
			            } catch (Exception e) {
			                Log.e(OdnoklassnikiAdapter.TAG, "Failed to get friends", e);
			            }
			            return response;
			        }
	
			        @Override
			        protected void onPostExecute(String result) {
			            /*
			             * Processing received friends info
			             */
			            OdnoklassnikiAdapter.reportFriendsByDevices(result);
			        }
			        
			    }.execute();
        	}catch(Exception e){
        		// The exception is logged only as a warning, and Unity receives no
        		// friends-by-devices message.
        		Log.w(OdnoklassnikiAdapter.TAG, e);
        	}
        }
    }
    
    @Override
	protected void onDestroy() {
		Log.d(OdnoklassnikiAdapter.TAG, "OdnoklassnikiActivity.onDestroy()");
		// Detaches the listener so that later SDK callbacks no longer reach this activity.
		mOdnoklassniki.removeTokenRequestListener();
		super.onDestroy();
	}
    
    /**
     * Called after a failed login. Clearing activity makes isLoggedIn false, so the next login
     * starts a fresh activity.
     */
    public static void destroy() {
    	activity.finish();
    	activity = null;
    }
}
