/*
 * Shows a row of dots, one per adapter page, and marks the selected page by enabling only its dot.
 * setup makes this view the pager's page change listener, rebuilds the dots from the adapter count
 * and then selects the start page. After that, onPageSelected callbacks move the enabled dot.
 * currentItem holds the selected index and is read back through getCurrentItem.
 */
package com.galsario.remote.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;

import java.util.ArrayList;
import java.util.List;

public class BaseViewPagerIndicator extends LinearLayout implements 
	ViewPagerIndicator
{
	private List<View> indicators = new ArrayList<View>();
	private int currentItem = 0;
	private int indicatorIconResId;

	public BaseViewPagerIndicator(Context context)
	{
		super(context);
		// The default icon comes from the overridable getter, so a subclass can change it without
		// calling the setter.
		indicatorIconResId = getIndicatorIconResId();
	}

	public BaseViewPagerIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		indicatorIconResId = getIndicatorIconResId();
	}
	
	public BaseViewPagerIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		indicatorIconResId = getIndicatorIconResId();
	}
	
	/**
	 * Only dots built by a later createIndicators call use the new icon; existing ImageViews keep
	 * their image.
	 */
	public void setIndicatorIconResId(int resId)
	{
		indicatorIconResId = resId;
	}
	
	private void createIndicators(ViewPager viewPager)
	{
		if (null == viewPager)
		{
			return;
		}
		
		// Both the list and the child views are emptied, so calling setViewPager again replaces
		// the dots instead of adding more.
		indicators.clear();
		removeAllViews();
		// setViewPager has already thrown if the adapter is null, so getAdapter is not null here.
		int count = viewPager.getAdapter().getCount();
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 2;
		layoutParams.rightMargin = 2;
		layoutParams.gravity = Gravity.CENTER;
		
		for (int i = 0; i < count; i++)
		{
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(indicatorIconResId);
			// With a single page the only dot is hidden; with zero pages the loop makes none.
			if (count <= 1)
			{
				imageView.setVisibility(View.GONE);
			}
			indicators.add(imageView);
			// All dots share one LayoutParams object, with 2 px side margins and centered gravity.
			addView(imageView, layoutParams);
		}
	}
	
	@Override
	public void setViewPager(ViewPager viewPager)
	{
		if (null == viewPager)
		{
			return;
		}
		viewPager.setOnPageChangeListener(null);
		if (viewPager.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager.setOnPageChangeListener(this);
		createIndicators(viewPager);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
	}

	@Override
	public void setup(ViewPager viewPager, int startPosition)
	{
		setViewPager(viewPager);
		// The pager moves first and then the index is stored, which also updates the dots.
		selectItem(startPosition, viewPager);
	}

	@Override
	public void selectItem(int index, ViewPager viewPager)
	{
		if (null != viewPager)
		{
			viewPager.setCurrentItem(index);
		}
		setCurrentItem(index);
	}

	@Override
	public void setCurrentItem(int index)
	{
		currentItem = index;
		updateIndicatorState();
	}

	@Override
	public int getCurrentItem()
	{
		return currentItem;
	}

	@Override
	public void updateIndicatorState()
	{
		// An index at or above the list size is pulled back to the last index. All views are then
		// disabled, and only the one at currentItem is enabled.
		if(currentItem >= indicators.size())
			currentItem = indicators.size() - 1;
		
		for (View view : indicators)
		{
			view.setEnabled(false);
		}
		
		// Example: with three dots an index of 5 becomes 2. With no dots currentItem becomes -1,
		// get throws, and the catch leaves nothing enabled; any other negative index also ends
		// here.
		try{
			indicators.get(currentItem).setEnabled(true);
		}catch(IndexOutOfBoundsException e){}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageSelected(int arg0)
	{
		// Keeps the enabled dot in step with the page the user swipes to.
		setCurrentItem(arg0);
	}
	
	protected int getIndicatorIconResId()
	{
		return R.drawable.page_indicator_selector;
	}
}
