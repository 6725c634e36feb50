/*
 * Volley success listener that passes a JSON response on to a VolleyCallback only while the
 * Context it was built with is still alive. It holds that Context weakly so that a pending request
 * does not keep it in memory.
 */
package com.fenvoro.android.utils;

import android.content.Context;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MyResponseListener implements Response.Listener<JSONObject>
{
    private VolleyCallback mCallback;
    private final WeakReference<Context> activityWeakReference; 


    public MyResponseListener(Context activity, VolleyCallback callback) {
        activityWeakReference = new WeakReference<Context>(activity);
        mCallback = callback;
    }

    @Override
    public void onResponse(JSONObject json)
    {
        Context act = activityWeakReference.get();
        // A null JSON body is dropped silently. Once the Context has been collected, the callback
        // is cleared, so every later response is ignored as well.
        if (act != null && mCallback != null) {
            if (json != null) {
                mCallback.onResponse(json);
            }
        }
        else {
            mCallback = null;
        }
    }
}
