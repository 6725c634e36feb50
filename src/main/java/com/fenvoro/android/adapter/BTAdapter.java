/*
 * Binds a list of BTEntity rows to the listitem_bt layout, each row showing a name, address and
 * status. The constructor keeps the caller's list itself, not a copy. A caller can therefore
 * change an entity's status, call notifyDataSetChanged and see the row update. A null list shows
 * as zero rows.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalravik.android.R;
import com.fenvoro.android.bean.BTEntity;

import java.util.List;

/**
 * Adapter for Bluetooth device rows: name, address and connection status.
 */
public class BTAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<BTEntity> dataSource;

	public BTAdapter(Context context, List<BTEntity> arrayList) {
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
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as its tag, so the three findViewById
		// lookups run only once per inflated row.
		if (convertView == null) {
			// With no parent given, the ListView does not apply the layout params of the row's
			// root.
			convertView = mInflater.inflate(R.layout.listitem_bt, null, false);
			holder = new ViewHolder();

			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BTEntity info = dataSource.get(index);
		// A null entry skips the update, so a recycled row keeps the texts of the device it showed
		// before.
		if (info != null) {
			// A device may report no name; the row then shows an empty name.
			holder.tv_name.setText(info.name);
			holder.tv_address.setText(info.address);
			holder.tv_status.setText(info.status);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tv_name;
		TextView tv_address;
		TextView tv_status;
	}
}
