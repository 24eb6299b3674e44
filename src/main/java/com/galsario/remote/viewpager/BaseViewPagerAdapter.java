package com.galsario.remote.viewpager;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Adapter with a page count fixed at construction. Page views come from the item listener; with no
 * listener, or when it returns null, the page object is null and nothing is added to the pager.
 */
public class BaseViewPagerAdapter extends PagerAdapter
{
	private static final String TAG = "ST-View";
	
	private int pageCount = 0;
	private OnInstantiateItemListener itemListener;
	
	public interface OnInstantiateItemListener
	{
		/**
		 * Create item view with the given index.
		 * 
		 * @param index the index of the view
		 * @return the created item view
		 */
		public abstract View createItemView(int index);
		
		public abstract void destroyItemView(View view, int index);
	}
	
	public BaseViewPagerAdapter(int count)
	{
		pageCount = count;
	}
	
	/**
	 * Set the instantiate item listener to initialize a new item view
	 * 
	 * @param listener the item listener
	 */
	public void setItemListener(OnInstantiateItemListener listener)
	{
		itemListener = listener;
	}

	@Override
	public int getCount()
	{
		return pageCount;
	}
	
	@Override
	public Object instantiateItem(View container, int position)
	{
		View view = null;
		if (null != itemListener)
		{
			view = itemListener.createItemView(position);
			if (null != view)
			{
				((ViewPager) container).addView(view, 0);
			}
		}
		
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object)
	{
		// The listener sees the view before it is taken out of the pager.
		if(null != itemListener)
			itemListener.destroyItemView((View)object, position);
		try{
			((ViewPager) container).removeView((View) object);

		}catch(Exception e){}
		
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The page object is the page view itself, so keys are matched by identity.
		return view == object;
	}

	@Override
	public Parcelable saveState()
	{
		// No adapter state is saved, and restoreState ignores what it gets.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}
	
	
	/**
	 * Called when a change in the shown pages is going to start being made.
	 *
	 * @param container The containing View which is displaying this adapter's
	 * page views.
	 */
	@Override
	public void startUpdate(View container)
	{
	}
}
