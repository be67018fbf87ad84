/*
 * Shows network members as list rows, with no filtering. The caller's list is kept by reference,
 * and count, items and rows all read it directly. getView reuses row views through a ViewHolder in
 * the view tag, then sets the member's icon from devicetype and isonline. It shows the speed block
 * only for devicetype 0, and fills the speed texts from the p2p or transfer counters according to
 * connect_type.
 */
package com.brivatia.pgymanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.Member;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {
	/**
	 * Held by reference, so changes to it reach the rows only after notifyDataSetChanged is
	 * called.
	 */
	private ArrayList<Member> members;
	private ArrayList<Member> sortMember;
	private Context context;

	public MemberListAdapter(Context context, ArrayList<Member> members) {
		super();
		this.context = context;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Member getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Member member = members.get(position);
		// Inflation and view lookups run only for a new row; recycled rows reuse the holder stored
		// in the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_member, null);
			holder = new ViewHolder();
			holder.iv_ic_member = convertView
					.findViewById(R.id.iv_ic_member);
			holder.tv_member_name = convertView
					.findViewById(R.id.tv_member_name);
			holder.tv_member_ip = convertView
					.findViewById(R.id.tv_member_ip);
			holder.iv_iscurrent = convertView
					.findViewById(R.id.iv_iscurrent);
			holder.tv_connect_type = convertView
					.findViewById(R.id.tv_connect_type);
			holder.tv_up_speed = convertView
					.findViewById(R.id.tv_up_speed);
			holder.tv_up_speed_unit = convertView
					.findViewById(R.id.tv_up_speed_unit);
			holder.tv_down_speed = convertView
					.findViewById(R.id.tv_down_speed);
			holder.tv_down_speed_unit = convertView
					.findViewById(R.id.tv_down_speed_unit);
			holder.iv_up_speed = convertView
					.findViewById(R.id.iv_up_speed);
			holder.iv_down_speed = convertView
					.findViewById(R.id.iv_down_speed);
			holder.iv_member_stepinto = convertView
					.findViewById(R.id.iv_member_stepinto);
			holder.bottom_line = convertView
					.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Icon level comes from type and state: type 0 online 0, type 0 offline 1, type 1 online
		// 2, type 1 offline 3; any other type leaves the level unset.
		if (member.devicetype == 0) {
			if (member.isonline) {
				holder.iv_ic_member.setImageLevel(0);
			} else {
				holder.iv_ic_member.setImageLevel(1);
			}
		} else if (member.devicetype == 1) {
			if (member.isonline) {
				holder.iv_ic_member.setImageLevel(2);
			} else {
				holder.iv_ic_member.setImageLevel(3);
			}
		}
		holder.tv_member_name.setText(member.name);
		holder.tv_member_ip.setText(member.ip);
		// INVISIBLE keeps the marker's space, so names line up whether or not the member is
		// current.
		if (member.iscurrent) {
			holder.iv_iscurrent.setVisibility(View.VISIBLE);
		} else {
			holder.iv_iscurrent.setVisibility(View.INVISIBLE);
		}
		// Only devicetype 0 shows the connection label, speeds, arrows and step-into icon; every
		// view is set in both branches because a recycled row may come from the other kind.
		if (member.devicetype == 0) {
			holder.tv_connect_type.setVisibility(View.VISIBLE);
			holder.iv_up_speed.setVisibility(View.VISIBLE);
			holder.iv_down_speed.setVisibility(View.VISIBLE);
			holder.tv_up_speed.setVisibility(View.VISIBLE);
			holder.tv_up_speed_unit.setVisibility(View.VISIBLE);
			holder.tv_down_speed.setVisibility(View.VISIBLE);
			holder.tv_down_speed_unit.setVisibility(View.VISIBLE);
			holder.iv_member_stepinto.setVisibility(View.VISIBLE);
		} else {
			holder.tv_connect_type.setVisibility(View.INVISIBLE);
			holder.iv_up_speed.setVisibility(View.INVISIBLE);
			holder.iv_down_speed.setVisibility(View.INVISIBLE);
			holder.tv_up_speed.setVisibility(View.INVISIBLE);
			holder.tv_up_speed_unit.setVisibility(View.INVISIBLE);
			holder.tv_down_speed.setVisibility(View.INVISIBLE);
			holder.tv_down_speed_unit.setVisibility(View.INVISIBLE);
			holder.iv_member_stepinto.setVisibility(View.INVISIBLE);
		}
		// connect_type picks which counters fill the same up and down slots. For example,
		// "transfer" with trans_send_speed 12 and unit "KB/s" shows "12" and "KB/s" as the up
		// speed. Any value other than the three listed leaves the texts from the row's previous
		// member.
		if ("p2p".equals(member.connect_type)) {
			// The p2p label is a literal, while the other two labels come from string resources.
			holder.tv_connect_type.setText("P2P");
			// Appending "" makes a String, so setText takes it as text rather than as a resource
			// id.
			holder.tv_up_speed.setText(member.p2p_send_speed + "");
			holder.tv_up_speed_unit.setText(member.p2p_send_speed_unit);
			holder.tv_down_speed.setText(member.p2p_recv_speed + "");
			holder.tv_down_speed_unit.setText(member.p2p_recv_speed_unit);
		} else if ("transfer".equals(member.connect_type)) {
			holder.tv_connect_type.setText(R.string.transfer);
			holder.tv_up_speed.setText(member.trans_send_speed + "");
			holder.tv_up_speed_unit.setText(member.trans_send_speed_unit);
			holder.tv_down_speed.setText(member.trans_recv_speed + "");
			holder.tv_down_speed_unit.setText(member.trans_recv_speed_unit);
		} else if ("unknow".equals(member.connect_type)) {
			holder.tv_connect_type.setText(R.string.unknow);
			// For an unknown connection fixed zero values are shown instead of member fields.
			holder.tv_up_speed.setText("0");
			holder.tv_up_speed_unit.setText("bps");
			holder.tv_down_speed.setText("0");
			holder.tv_down_speed_unit.setText("bps");
		}
		// Arrow levels follow only isonline (0 online, 1 offline), so they are also set on rows
		// where the arrows are hidden.
		if (member.isonline) {
			holder.iv_down_speed.setImageLevel(0);
			holder.iv_up_speed.setImageLevel(0);

		} else {
			holder.iv_down_speed.setImageLevel(1);
			holder.iv_up_speed.setImageLevel(1);
		}
		// The last row hides its divider; both branches run because recycled rows may have been
		// last before.
		if (position == getCount() - 1) {
			holder.bottom_line.setVisibility(View.INVISIBLE);
		} else {
			holder.bottom_line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView iv_ic_member;
		TextView tv_member_name;
		TextView tv_member_ip;
		ImageView iv_iscurrent;
		ImageView iv_member_stepinto;
		TextView tv_connect_type;
		TextView tv_up_speed;
		TextView tv_up_speed_unit;
		TextView tv_down_speed;
		TextView tv_down_speed_unit;
		ImageView iv_down_speed;
		ImageView iv_up_speed;
		View bottom_line;
	}
}
