package com.brivatia.pgymanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.Router;

import java.util.ArrayList;

public class RouterListAdapter extends BaseAdapter {
	/**
	 * 显示全部
	 */
	public static final int ALL = 0;
	/**
	 * 显示已分组
	 */
	public static final int GROUPED = 1;
	/**
	 * 显示未分组
	 */
	public static final int UNGROUPED = 2;
	/**
	 * 初始化显示为全部
	 */
	private int style = 0;
	/**
	 * 搜索关键字
	 */
	private String searchStr = "";
	/**
	 * 数据集
	 */
	private ArrayList<Router> routerlist;
	/**
	 * 显示的数据集
	 */
	private ArrayList<Router> displayrouterlist;
	private Context context;

	public RouterListAdapter(Context context, ArrayList<Router> routerlist) {
		super();
		this.routerlist = routerlist;
		// Same object as routerlist until the first format call replaces it.
		this.displayrouterlist = routerlist;
		this.context = context;
	}

	@Override
	public int getCount() {
		return displayrouterlist.size();
	}

	@Override
	public Router getItem(int position) {
		return displayrouterlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 设置显示类型并重新格式化展示列表
	 * 
	 * @param style
	 */
	public void checkStyle(int style) {

		this.style = style;
		format();
	}

	/**
	 * 获取展示数据集
	 */
	public ArrayList<Router> getDisplayrouterlist() {
		// Returns the list in use now; a list returned before a later format call is not updated
		// by it, since format installs a new list.
		return displayrouterlist;
	}

	/**
	 * 按照显示类型和搜索关键字格式化数据 并更新
	 */
	public void format() {
		// A fresh list is built and installed each time; an empty source gives an empty list.
		ArrayList<Router> displayrouterlist = new ArrayList<Router>();
		// With a null source the new empty list is thrown away, nothing is notified, and the old
		// display list stays.
		if (routerlist != null) {

			for (int i = 0; i < routerlist.size(); i++) {
				Router router = routerlist.get(i);
				// 判断是否属于相应的类型 ，如果不属于则直接跳过
				if (style == RouterListAdapter.GROUPED) {
					// GROUPED keeps only routers with isnetworked set, and UNGROUPED only those
					// without it.
					if (!router.isnetworked) {
						continue;
					}
				} else if (style == RouterListAdapter.UNGROUPED) {
					if (router.isnetworked) {
						continue;
					}
				} else if (style != RouterListAdapter.ALL) {
					continue;
				}

				// The prefix match is case-sensitive, and an empty search matches all. sn, mac and
				// ip must not be null here; a null name, which getView allows, matches by the rest.
				if ((router.name != null && router.name.startsWith(searchStr))
						|| router.sn.startsWith(searchStr)
						|| router.mac.startsWith(searchStr)
						|| router.ip.startsWith(searchStr)) {
					// Example: with style GROUPED and search "AB", a networked router with a null
					// name and sn "AB123" is kept because of its sn.
					displayrouterlist.add(router);

				}
			}

			// The list is installed before the notify call so the refreshed view reads the
			// filtered rows.
			setDisplayrouterlist(displayrouterlist);
			notifyDataSetChanged();
		}
	}

	/**
	 * 格式化关键字，获得格式化数据请使用getDisplayrouterlist()
	 * 
	 * @param searchStr
	 */
	public void formatSearch(String searchStr) {
		// The current style stays in force, so the search narrows the rows that style already
		// selects.
		this.searchStr = searchStr;
		format();
	}

	public void setDisplayrouterlist(ArrayList<Router> displayrouterlist) {
		// Replaces the shown list without notifying the view; the next format call overwrites it.
		this.displayrouterlist = displayrouterlist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The position indexes the filtered list, not routerlist.
		Router router = displayrouterlist.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_routerlist, null);
			viewHolder.iv_router_status = convertView
					.findViewById(R.id.iv_router_status);
			viewHolder.tv_router_name = convertView
					.findViewById(R.id.tv_router_name);
			viewHolder.tv_belongs_netgroup = convertView
					.findViewById(R.id.tv_belongs_netgroup);
			viewHolder.bottom_line = convertView.findViewById(R.id.bottom_line);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The status drawable is fetched from resources on every bind, online or offline.
		if (router.isonline) {
			viewHolder.iv_router_status.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.router_online));
		} else {
			viewHolder.iv_router_status.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.router_offline));
		}
		// A null name falls back to sn, the same field format matches on when name is null.
		if (router.name != null) {
			viewHolder.tv_router_name.setText(router.name);
		} else {
			viewHolder.tv_router_name.setText(router.sn);
		}
		// A null or empty network name shows "-" for a router that belongs to no group.
		if (router.networkname != null && !"".equals(router.networkname)) {
			viewHolder.tv_belongs_netgroup.setText(router.networkname);
		} else {
			viewHolder.tv_belongs_netgroup.setText("-");
		}
		// The last row hides its divider; both branches run because rows are recycled.
		if (position == getCount() - 1) {
			viewHolder.bottom_line.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.bottom_line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView iv_router_status;
		TextView tv_router_name;
		TextView tv_belongs_netgroup;
		View bottom_line;
	}
}
