/*
 * Stand-in for the Ok.Ru Android SDK's OkTokenRequestListener: the answers to an authorization
 * request.
 */
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String token);

    void onCancel();

    void onError();
}
