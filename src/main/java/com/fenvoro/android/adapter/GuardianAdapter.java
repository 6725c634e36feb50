/*
 * Binds a list of guardian entries to rows, each row showing a numbered label, a name field, a
 * phone field and a close button. Rows are reused: the views of a row are found once and kept in a
 * holder stored in the row's tag. The close button's tag holds the position the row shows now, so
 * the one listener made per row can report which row was tapped.
 */
package com.fenvoro.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.bean.GuardianEntity;

import java.util.List;

public class GuardianAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Activity mActivity;
	private List<GuardianEntity> mData;

	public GuardianAdapter(Activity activity, List<GuardianEntity> data) {
		this.mActivity = activity;
		this.mData = data;
		this.mInflater = LayoutInflater.from(mActivity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows and getView is not
		// called.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int postion) {
		return mData != null ? mData.get(postion) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it names a slot in the list, not a particular entry.
		return position;
	}

	@Override
	public View getView(final int postion, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_guardian, null);
			holder = new ViewHolder();

			holder.tv_guardian_index = (TextView) convertView
					.findViewById(R.id.tv_guardian_index);
			holder.btn_close = (ImageButton) convertView
					.findViewById(R.id.btn_close);
			holder.txt_name = (EditText) convertView
					.findViewById(R.id.txt_name);
			holder.txt_phone = (EditText) convertView
					.findViewById(R.id.txt_phone);
			// The listener is created only when a row is first inflated, so it reads the position
			// the row shows now from the button's tag, set below on every bind.
			holder.btn_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toast shows the fixed prefix followed by the zero-based position from
					// the tag, for example 2 for the third row.
					Toast.makeText(mActivity, "删除：" + v.getTag(),
							Toast.LENGTH_SHORT).show();
				}
			});
			// Keeping the holder in the row's tag lets a recycled row skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GuardianEntity info = mData.get(postion);
		holder.btn_close.setTag(postion);
		// A null entry leaves the label and fields with whatever text the recycled row showed
		// before.
		if (info != null) {
			// The label number is one-based: position 0 shows the guardian text followed by 1.
			holder.tv_guardian_index.setText(mActivity
					.getString(R.string.guardian) + (postion + 1));
			holder.txt_name.setText(info.getName());
			holder.txt_phone.setText(info.getPhone());
		}
		return convertView;
	}

	/**
	 * Holds the views of one row, looked up once when the row is inflated.
	 */
	class ViewHolder {
		public TextView tv_guardian_index;
		public ImageButton btn_close;
		public EditText txt_name;
		public EditText txt_phone;
	}
}
