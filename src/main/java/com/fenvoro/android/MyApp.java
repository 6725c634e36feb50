/*
 * Keeps the app-wide state. onCreate stores the single instance and builds the one Volley queue,
 * and other code reaches both through getInstance. post turns a parameter map into a JSON POST to
 * a service method, tags it, and hands the parsed reply to the caller's listener; an error is only
 * logged, so the listener never hears of it. The tsn, password and the three mode indexes are
 * in-memory fields only, so in each new process they start as null or -1.
 */
package com.fenvoro.android;

import android.app.Application;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fenvoro.android.services.PullMsgService;
import com.fenvoro.android.utils.HttpConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the signed-in account, the cached watch modes and the one request queue through which
 * every screen talks to the watch service.
 */
public class MyApp extends Application {

	/**
	 * Assigned in onCreate, so getInstance and post work only once the Application object has been
	 * created.
	 */
	private static MyApp instance;

	private RequestQueue requestQueue;

	private String tsn;

	private String pwd;

	/**
	 * Mode indexes as the service reports them; -1 until known, which makes the mode screens fetch.
	 */
	private int alarmIndex = -1;

	private int workIndex = -1;

	private int talkIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		requestQueue = Volley.newRequestQueue(this);
	}

	public static MyApp getInstance() {
		return instance;
	}

	/**
	 * Posts the params as a JSON body to the service method; the service answers {"d": ...}.
	 */
	public static void post(String method, String tag, Map<String, String> params,
			Response.Listener<JSONObject> listener) {
		// The URL is HttpConfig.WS_ADDR with the method name appended directly, so "UserRegister"
		// becomes WS_ADDR + "UserRegister".
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HttpConfig.WS_ADDR + method,
				new JSONObject(params), listener, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("MyApp", method + ": " + error);
					}
				});
		// The tag lets a screen drop its own pending requests with the queue's cancelAll(tag).
		request.setTag(tag);
		instance.requestQueue.add(request);
	}

	/**
	 * Stops the background message polling when the user leaves the app.
	 */
	public void exit() {
		PullMsgService.actionStop(this);
	}

	public String getTsn() {
		return tsn;
	}

	public void setTsn(String tsn) {
		this.tsn = tsn;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getAlarmIndex() {
		return alarmIndex;
	}

	public void setAlarmIndex(int alarmIndex) {
		this.alarmIndex = alarmIndex;
	}

	public int getWorkIndex() {
		return workIndex;
	}

	public void setWorkIndex(int workIndex) {
		this.workIndex = workIndex;
	}

	public int getTalkIndex() {
		return talkIndex;
	}

	public void setTalkIndex(int talkIndex) {
		this.talkIndex = talkIndex;
	}
}
