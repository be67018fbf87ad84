package com.brivatia.pgymanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.RouterFun;

import java.util.ArrayList;

/**
 * The router functions grid: one icon and label per cell, read again on each redraw.
 */
public class RouterGridViewAdapter extends BaseAdapter {
	private ArrayList<RouterFun> routerFuns;
	private Context context;

	public RouterGridViewAdapter(Context context, ArrayList<RouterFun> routerFuns) {
		super();
		this.context = context;
		this.routerFuns = routerFuns;
	}

	@Override
	public int getCount() {
		return routerFuns.size();
	}

	@Override
	public RouterFun getItem(int position) {
		return routerFuns.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_router_func, null);
		}
		RouterFun fun = routerFuns.get(position);
		((ImageView) convertView.findViewById(R.id.iv_func)).setImageResource(fun.funcImgRes);
		((TextView) convertView.findViewById(R.id.tv_func)).setText(fun.funcStrRes);
		return convertView;
	}
}
