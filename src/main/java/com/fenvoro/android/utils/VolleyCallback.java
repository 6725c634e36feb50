/*
 * Receives a service reply that has already been parsed into a JSONObject.
 */
package com.fenvoro.android.utils;

import org.json.JSONObject;

public interface VolleyCallback
{
    public void onResponse(JSONObject json);
}
