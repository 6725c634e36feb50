/*
 * Shows a list of routes, one row per route, with the elapsed time, the start and end times, and
 * the origin and end places. Rows are reused through a holder kept in the row's tag. Missing times
 * become "--", and the location string is split into its two places.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalravik.android.R;
import com.fenvoro.android.bean.RouteEntity;

import java.util.List;

public class RouteEntityAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<RouteEntity> dataSource;

	public RouteEntityAdapter(Context context, List<RouteEntity> arrayList) {
		this.mContext = context;
		this.dataSource = arrayList;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int index) {
		return dataSource == null ? null : dataSource.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The row is inflated without a parent and is not attached, because the list view adds
			// it itself.
			convertView = mInflater.inflate(R.layout.listitem_route, null,
					false);
			holder = new ViewHolder();

			holder.tv_duration = (TextView) convertView
					.findViewById(R.id.tv_duration);
			holder.tv_origin = (TextView) convertView
					.findViewById(R.id.tv_origin);
			holder.tv_end = (TextView) convertView.findViewById(R.id.tv_end);

			// Keeping the holder in the row's tag lets a recycled row skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RouteEntity info = dataSource.get(index);
		// A null entry leaves the recycled row showing the previous route's text.
		if (info != null) {
			// Each null time becomes "--". For example, elapsed "00:30", start "08:00" and a null
			// end show "00:30" on one line and "08:00 / --" on the next.
			String duration = info.getElapsedTime() == null ? "--" : info
					.getElapsedTime();
			String startTime = info.getStartTime() == null ? "--" : info
					.getStartTime();
			String endTime = info.getEndTime() == null ? "--" : info
					.getEndTime();
			holder.tv_duration.setText(duration + "\n" + startTime + " / "
					+ endTime);

			// The location must be "origin:end". split drops trailing empty parts, so "A:" gives
			// one part. Any part count other than two shows both places as "--", so a recycled row
			// does not keep the places of the route it showed before.
			String[] arr = info.getLocation().split(":");
			if (arr.length == 2) {
				// A part that is the literal text "null" also shows as "--", so "null:Park" shows
				// "--" and "Park".
				holder.tv_origin.setText("null".equals(arr[0]) ? "--" : arr[0]);
				holder.tv_end.setText("null".equals(arr[1]) ? "--" : arr[1]);
			} else {
				holder.tv_origin.setText("--");
				holder.tv_end.setText("--");
			}
		}
		return convertView;
	}

	/**
	 * Holds the three text views of one row, looked up once at inflate.
	 */
	private class ViewHolder {
		TextView tv_origin;
		TextView tv_end;
		TextView tv_duration;
	}
}
