/*
 * Lists the messages for the current tsn, fetched from the server. Opening the screen stores the
 * current time under read_msg_time, which LocateActivity compares with notify_time to choose its
 * message badge.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.adapter.MessageAdapter;
import com.fenvoro.android.bean.MessageEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageActivity extends Activity {
	
	/**
	 * The same list instance is handed to the adapter and is refilled in place, never replaced.
	 */
	private List<MessageEntity> data;
	
	private MessageAdapter adapter;
	
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		// Written before loading, so the badge clears even if the request fails.
		long readMsgTime=System.currentTimeMillis();
		getSharedPreferences("options", Activity.MODE_PRIVATE).edit().putLong("read_msg_time",readMsgTime).commit();
		
		list =(ListView)findViewById(R.id.list);
		data =new ArrayList<MessageEntity>();
		adapter =new MessageAdapter(this, data);
		list.setAdapter(adapter);
		
		View emptyView =findViewById(R.id.emptyview);
		// The empty view shows whenever the list has no items, including before the response
		// arrives.
		list.setEmptyView(emptyView);
		
		loadMessageFromNet();
	}

	private void loadMessageFromNet(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		
		MyApp.post(HttpConfig.GET_MESSAGE, "getmessage", params, new MyResponseListener(this, new VolleyCallback() {
			
			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						Gson gson = new Gson();
						// d holds a JSON array of messages, parsed into MessageEntity objects.
						ArrayList<MessageEntity> temp=gson.fromJson(result, new TypeToken<List<MessageEntity>>(){}.getType());
						
						// Clearing and refilling the adapter's own list, then notifying it, keeps
						// the adapter and the data in step.
						data.clear();
						// Empty content parses to null and leaves the list empty.
						if (temp != null)
							data.addAll(temp);
						adapter.notifyDataSetChanged();
						
					} else {
						Toast.makeText(MessageActivity.this, getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}));
	}
}
