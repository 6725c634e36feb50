/*
 * Binds a list of MessageEntity items to the listitem_message layout, one TextView of alarm text
 * per row. The list is held by reference, so callers change it and then notify the adapter. A null
 * list yields no rows.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalravik.android.R;
import com.fenvoro.android.bean.MessageEntity;

import java.util.List;

/**
 * Adapter for alarm message rows: one text per message.
 */
public class MessageAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MessageEntity> dataSource;

	public MessageAdapter(Context context, List<MessageEntity> arrayList) {
		this.mContext = context;
		this.dataSource = arrayList;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int index) {
		return dataSource == null ? null : dataSource.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position serves as the id.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and the lookup run only for a new row; a recycled row reuses the ViewHolder
		// stored as its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_message, null,
					false);
			holder = new ViewHolder();

			holder.tv_alarm = (TextView) convertView
					.findViewById(R.id.tv_alarm);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageEntity info = dataSource.get(index);
		// A null item skips the update, so a recycled row keeps its old text.
		if (info != null) {
			holder.tv_alarm.setText(info.getAlarmStr());
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tv_alarm;
	}
}
