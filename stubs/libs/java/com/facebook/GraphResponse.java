/*
 * Stand-in for a Graph API response (see GraphRequest.java).
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
