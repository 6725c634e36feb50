package com.fenvoro.android.utils;

import org.json.JSONObject;

public interface IVolleyCallback
{
    public void onResponse(JSONObject json);
}
