/*
 * Bridges the Unity game and the Ok.ru login activity through static methods. The game calls
 * login, inviteFriends and inviteFriendsByUids. The activity calls back with the token, user info
 * and friend lists, and each one is forwarded as a message to the IntegrationService game object.
 * login sets LANG, which getUnityString uses to pick localized strings.
 */
package com.garlarix.steamdefense.ok;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

public class OdnoklassnikiAdapter {
	public final static String TAG  = "Unity";
	
	public static String myInfo;
	public static String friendUidsByDevices;
	
	public static String LANG = "_en";
	
    /**
     * Any exception from the send is only logged and never reaches the caller.
     */
    private static void sendMessageToUnity(String gameObjectName, String functionName, String message)
	{
    	try{
	    	Log.i(TAG, "UnityPlayer.UnitySendMessage(" + gameObjectName + ", " + functionName + ")");
	    	UnityPlayer.UnitySendMessage(gameObjectName, functionName, message);
    	}catch(Exception e){
    		Log.w(TAG, e);
    	}
	}
    
    public static void login(String language) {
    	Log.i(TAG, "Login request");
    	try{
    		setLang(language);    		
        	// Skips starting the activity while one exists and holds a token. The reorder-to-front
        	// flag brings an existing instance forward instead of stacking a new one.
        	if(!OdnoklassnikiActivity.isLoggedIn()) {
        		Intent intent = new Intent(UnityPlayer.currentActivity, OdnoklassnikiActivity.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		UnityPlayer.currentActivity.startActivity(intent);
        	}
    	}catch(Exception e){
    		Log.e(TAG, "Exception caught: ", e);
    	}
    }
    
    /**
     * "russian" (any case) sets LANG to "_ru", any other language to "_en". Null or empty keeps
     * the current suffix.
     */
    private static void setLang(String language){
    	if(language == null || language.length() == 0)
    		return;
    	if(language.equalsIgnoreCase("russian")){
    		LANG = "_ru";
    	}else{
    		LANG = "_en";
    	}
    }
    
    public static void loginCallback(String token) {
    	// An empty token sends nothing, so Unity gets neither a success nor a failure message.
    	if(token == null || token.length() == 0)
    		return;
    	
    	sendMessageToUnity("IntegrationService", "OkLoginCallback", token);
    }
    
    public static void failedLoginCallback() {
    	sendMessageToUnity("IntegrationService", "OkFailedLoginCallback", "");
    	// Finishes the login activity after Unity has been told.
    	OdnoklassnikiActivity.destroy();
    }
    
    public static void reportMyInfo() {
    	// Overwrites myInfo with the processed JSON, or with null when parsing fails.
    	myInfo = processMyInfo(myInfo);
    	if(myInfo == null || myInfo.length() == 0)
    		return;
    	sendMessageToUnity("IntegrationService", "OkMyInfoCallback", myInfo);
    }
    
    private static String processMyInfo(String info){
    	String returnValue = null;
    	try{
    		JSONObject jsonObj = new JSONObject(info);
    		jsonObj.remove("location");
    		
    		JSONObject newJSONObj = new JSONObject();
    		Iterator<String> iter = jsonObj.keys();
    		while (iter.hasNext()) {
    			String key = iter.next();
    			// getString turns every value into a string, so {"age":30} becomes {"age":"30"}.
    			newJSONObj.put(key, jsonObj.getString(key));
    		}    		
    		returnValue = newJSONObj.toString();
    	}catch(Exception e){
    		Log.e(TAG, "Exception caught: ", e);
    		returnValue = null;
    	}
    	return returnValue;
    }
    
    public static void reportFriends(String friendInfo) {
    	if(friendInfo == null || friendInfo.length() == 0)
    		return;
    	sendMessageToUnity("IntegrationService", "OkFriendInfoCallback", friendInfo);
    }
    
    public static void reportFriendsByDevices(String friendInfo) {
    	if(friendInfo == null || friendInfo.length() == 0)
    		return;
    	sendMessageToUnity("IntegrationService", "OkFriendsByDevicesCallback", friendInfo);
    }
    
    public static void inviteFriends() {
    	OdnoklassnikiActivity.inviteFriends();
    }
    
    public static void inviteFriendsByUids(String friendsToInvite) {  	
    	OdnoklassnikiActivity.inviteFriends(friendsToInvite);
    }
    
	public static String getUnityString(String resName) {
		String out = "";
		try {
			Activity activity = UnityPlayer.currentActivity;
	        Resources resources = activity.getResources();
	        // Appends the language suffix to the name: ok_auth_success with LANG "_ru" becomes
	        // ok_auth_success_ru. An unknown name gives id 0, getString then throws, and out stays
	        // empty.
	        int resId = resources.getIdentifier(resName + LANG, "string", activity.getPackageName());
			out = activity.getString(resId);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
        return out;
    }
}
