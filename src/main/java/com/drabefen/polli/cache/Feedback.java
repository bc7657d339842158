/*
 * Holds one cached feedback record as its parsed JSON payload.
 */
package com.drabefen.polli.cache;

import org.json.JSONObject;

public class Feedback {

    public JSONObject Data;

    public Feedback(JSONObject data) {
        Data = data;
    }
}
