/*
 * A ViewPager that records the x position of each touch-down in dispatchTouchEvent. onTouchEvent
 * then compares that position with the release position against criticalValue, which defaults to
 * 250 pixels. Paging itself is left to ViewPager, since every event is passed on to super.
 */
package com.brivatia.pgymanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlideViewPager extends ViewPager {
	public int startX;
	public int criticalValue = 250;

	public SlideViewPager(Context context){
		super(context);
	}

	public SlideViewPager(Context context,AttributeSet attrs){
		super(context,attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		int type = ev.getAction();
		if(type == MotionEvent.ACTION_DOWN){
			// Recorded in dispatchTouchEvent, which sees the down event even when a child later
			// handles it.
			startX = (int)ev.getX();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){

		int type = ev.getAction();
		if(type == MotionEvent.ACTION_UP){
			if(startX - ev.getX() > criticalValue){//从右向左滑动
				int currentPage = getCurrentItem();
				int maxPage = getAdapter().getCount() - 1;
			}
			if(ev.getX() - startX > criticalValue){//从左向右滑动
				int currentPage = getCurrentItem();
			}
		}


		return super.onTouchEvent(ev);
	}

	public void setCriticalValue(int criticalValue){
		this.criticalValue = criticalValue;
	}

	public void setOnSlideListener(OnSlideListener listener){}

	public interface OnSlideListener{}
}
