/*
 * Passes a finished Facebook Graph JSON request back to the login view, together with the login
 * result captured at construction.
 */
package com.taldador.onesdkbranch.view.login

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import org.json.JSONObject

class FacebookJsonCallback(
    private val loginView: oneSDKBranchLoginView,
    private val result: LoginResult
) : GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(obj: JSONObject?, response: GraphResponse?) {
        if (obj != null) {
            loginView.handleFacebook(result, obj)
            return
        }
        // A null object ends the flow here with only the two log calls, and the login view is not
        // notified.
        oneSDKBranchLogUtils.dClose(oneSDKBranchBaseActivity.TAG, "faceBookLoginCallback object is null")
        oneSDKBranchLogUtils.dOpen(oneSDKBranchBaseActivity.TAG, "faceBookLoginCallback object is null")
    }
}
