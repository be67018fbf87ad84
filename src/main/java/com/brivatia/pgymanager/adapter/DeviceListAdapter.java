/*
 * Shows network devices as rows of a list and filters them by a search prefix. The constructor
 * uses the caller's list as both the source and the display list, so every device shows until the
 * first search. formatSearch stores the keyword and calls format. format builds a new display list
 * of the devices whose ip, mac or hostname starts with that keyword, installs it, then notifies
 * the view. getCount, getItem and getView all read the display list, so positions always index the
 * filtered rows, and getView reuses row views through a ViewHolder kept in each view's tag.
 */
package com.brivatia.pgymanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.Device;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * 搜索关键字
	 */
	private String searchStr = "";
	/**
	 * Source list, held by reference; this class only reads it, in format.
	 */
	private ArrayList<Device> devices;
	/**
	 * 用来展示到界面的数据集
	 */
	private ArrayList<Device> displayDevices;
	private Context context;

	public DeviceListAdapter(Context context, ArrayList<Device> devices) {
		super();
		this.context = context;
		this.devices = devices;
		// This is the same object as devices until format first runs; after that it is a new list
		// each time.
		displayDevices = devices;
	}

	@Override
	public int getCount() {
		return displayDevices.size();
	}

	@Override
	public Device getItem(int position) {
		return displayDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same id can name another device after the filter
		// changes.
		return position;
	}

	/**
	 * The keyword must not be null, because String.startsWith throws on null; an empty string
	 * shows every device.
	 */
	public void formatSearch(String searchStr) {
		this.searchStr = searchStr;
		format();
	}

	private void format() {
		// With a null source list nothing is filtered or notified, and the previous display list
		// stays in place; an empty one gives an empty list.
		if (devices != null) {
			ArrayList<Device> displaydevices = new ArrayList<Device>();

			for (Device device : devices) {
				if (device.ip.startsWith(searchStr)
						|| device.mac.startsWith(searchStr)
						|| device.hostname.startsWith(searchStr)) {
					displaydevices.add(device);

				}

			}
			// The new list is installed before the notify call, so the view reads the filtered
			// rows when it refreshes.
			setDisplayList(displaydevices);
			notifyDataSetChanged();
		}
	}

	private void setDisplayList(ArrayList<Device> devices) {

		this.displayDevices = devices;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Device device = displayDevices.get(position);
		// Views are inflated and looked up only for a new row; a recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_devicelist, null);
			holder.iv_icon_device = convertView
					.findViewById(R.id.iv_icon_device);
			holder.tv_device_name = convertView
					.findViewById(R.id.tv_device_name);
			holder.iv_device_type = convertView
					.findViewById(R.id.iv_device_type);
			holder.tv_device_ip = convertView
					.findViewById(R.id.tv_device_ip);
			holder.tv_device_upspeed = convertView
					.findViewById(R.id.tv_device_upspeed);
			holder.tv_device_upspeed_unit = convertView
					.findViewById(R.id.tv_device_upspeed_unit);
			holder.tv_device_downspeed = convertView
					.findViewById(R.id.tv_device_downspeed);
			holder.tv_device_downspeed_unit = convertView
					.findViewById(R.id.tv_device_downspeed_unit);
			holder.bottom_line = convertView
					.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The brand, compared exactly and case-sensitively, picks the icon level: apple 0, xiaomi
		// 2, huawei 3, and anything else (including null) 1.
		if ("xiaomi".equals(device.brand)) {
			holder.iv_icon_device.setImageLevel(2);
		} else if ("apple".equals(device.brand)) {
			holder.iv_icon_device.setImageLevel(0);
		} else if ("huawei".equals(device.brand)) {
			holder.iv_icon_device.setImageLevel(3);
		} else {
			holder.iv_icon_device.setImageLevel(1);
		}
		holder.tv_device_name.setText(device.hostname);
		// For a type other than eth or wifi no level is set, so the view keeps the level it last
		// had.
		if ("eth".equals(device.type)) {
			holder.iv_device_type.setImageLevel(0);
		} else if ("wifi".equals(device.type)) {
			holder.iv_device_type.setImageLevel(1);
		}
		holder.tv_device_ip.setText(device.ip);
		// Appending "" turns the speed into a String, so the CharSequence form of setText is used.
		holder.tv_device_upspeed.setText(device.up_speed + "");
		holder.tv_device_upspeed_unit.setText(device.up_speed_unit);
		holder.tv_device_downspeed.setText(device.down_speed + "");
		holder.tv_device_downspeed_unit.setText(device.down_speed_unit);
		// Only the last row hides its divider; INVISIBLE keeps its space, and both branches set it
		// because rows are recycled.
		if (position == getCount() - 1) {
			holder.bottom_line.setVisibility(View.INVISIBLE);
		} else {
			holder.bottom_line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView iv_icon_device;
		TextView tv_device_name;
		ImageView iv_device_type;
		TextView tv_device_ip;
		TextView tv_device_upspeed;
		TextView tv_device_upspeed_unit;
		TextView tv_device_downspeed;
		TextView tv_device_downspeed_unit;
		View bottom_line;
	}

}
