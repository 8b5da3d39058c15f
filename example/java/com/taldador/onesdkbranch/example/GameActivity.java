/*
 * Stands in for the game. onCreate hands the SDK this activity and a listener, then asks for login
 * in the same call, so init always comes before login. Each listener callback prints its name and
 * payload to standard output with a "game:" prefix, which is how callbacks show up in ExampleRun's
 * output.
 */
package com.taldador.onesdkbranch.example;

import android.app.Activity;
import android.os.Bundle;

import com.taldador.onesdkbranch.listener.oneSDKBranchListener;
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch;

import org.json.JSONObject;

/**
 * The game's part: it starts the SDK with a listener that prints each callback, then opens the
 * SDK's login screen.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneSDKBranch.initSDK(this, new oneSDKBranchListener() {
            @Override
            public void onLoginSuccess(JSONObject params) {
                System.out.println("game: onLoginSuccess " + params);
            }

            @Override
            public void onLoginFailed(JSONObject params) {
                System.out.println("game: onLoginFailed " + params);
            }

            @Override
            public void onPaySuccess(JSONObject params) {
                System.out.println("game: onPaySuccess " + params);
            }

            @Override
            public void onPayFailed(JSONObject params) {
                System.out.println("game: onPayFailed " + params);
            }

            // The switch-account and delete-account success callbacks carry no payload, so only
            // their names are printed.
            @Override
            public void onSwitchAccountSuccess() {
                System.out.println("game: onSwitchAccountSuccess");
            }

            @Override
            public void onSwitchAccountFailed(JSONObject params) {
                System.out.println("game: onSwitchAccountFailed " + params);
            }

            @Override
            public void onDeleteAccountSuccess() {
                System.out.println("game: onDeleteAccountSuccess");
            }

            @Override
            public void onDeleteAccountFailed(JSONObject params) {
                System.out.println("game: onDeleteAccountFailed " + params);
            }

            @Override
            public void onSwitchLanguage(String lang) {
                System.out.println("game: onSwitchLanguage " + lang);
            }
        });
        // The login request comes right after initSDK. ExampleRun picks up the screen it opens
        // with getNextStartedActivity.
        oneSDKBranch.sendLogin();
    }
}
