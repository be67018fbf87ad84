/*
 * Shows network groups as list rows, read directly from the caller's list with no filtering.
 * getView reuses row views through a ViewHolder kept in the view tag. It chooses the icon and type
 * label from the group's type code, then shows the name, the device count and the visitor count.
 */
package com.brivatia.pgymanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.NetGroup;

import java.util.ArrayList;

public class NetGroupListAdapter extends BaseAdapter {
	private ArrayList<NetGroup> netGroupList;
	private Context context;

	public NetGroupListAdapter(Context context, ArrayList<NetGroup> netGroupList) {
		super();
		this.context = context;
		// Held by reference; rows follow changes to it only after notifyDataSetChanged.
		this.netGroupList = netGroupList;
	}

	@Override
	public int getCount() {
		return netGroupList.size();
	}

	@Override
	public NetGroup getItem(int position) {
		return netGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		NetGroup netGroup = netGroupList.get(position);
		// Child views are looked up once per new row, and recycled rows reuse the holder from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_netgroup, null);
			holder.iv_net_type = convertView
					.findViewById(R.id.iv_net_type);
			holder.tv_netgroup_name = convertView
					.findViewById(R.id.tv_netgroup_name);
			holder.tv_netgroup_type = convertView
					.findViewById(R.id.tv_netgroup_type);
			holder.tv_device_count = convertView
					.findViewById(R.id.tv_device_count);
			holder.tv_visitor_count = convertView
					.findViewById(R.id.tv_visitor_count);
			holder.bottom_line = convertView
					.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Type 0 gets the equal icon and label, and type 1 the distributed ones. Any other value
		// sets neither, so a recycled row keeps its previous icon and label.
		if (netGroup.type == 0) {
			holder.iv_net_type.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.netgroup_equal));
			holder.tv_netgroup_type.setText(context.getResources().getString(
					R.string.netgroup_equal));

		} else if (netGroup.type == 1) {
			holder.iv_net_type.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.netgroup_dstrbt));
			holder.tv_netgroup_type.setText(context.getResources().getString(
					R.string.netgroup_dstbt));
		}
		holder.tv_netgroup_name.setText(netGroup.name);
		// Appending "" turns the counts into Strings, so setText shows them as text and does not
		// treat them as resource ids.
		holder.tv_device_count.setText(netGroup.amount + "");
		holder.tv_visitor_count.setText(netGroup.visitoramount + "");
		// The last row hides its divider with INVISIBLE, which keeps its height; the else branch
		// restores it on recycled rows.
		if (position == getCount() - 1) {
			holder.bottom_line.setVisibility(View.INVISIBLE);
		} else {
			holder.bottom_line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView iv_net_type;
		TextView tv_netgroup_name;
		TextView tv_netgroup_type;
		TextView tv_device_count;
		TextView tv_visitor_count;
		View bottom_line;
	}
}
