package com.galsario.remote.viewpager;

import androidx.viewpager.widget.ViewPager;

/**
 * An indicator that also listens for page changes, so its selection follows swipes once it is
 * registered on the pager.
 */
public interface ViewPagerIndicator extends ViewPager.OnPageChangeListener
{
	/**
	 * Set view pager for this indicator. It will throw IllegalStateException if
	 * the adapter of the viewpager is null.
	 * 
	 * @param viewPager viewpager
	 */
	public void setViewPager(ViewPager viewPager);
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	/**
	 * Binds the pager and selects startPosition on both the pager and the indicator.
	 */
	public void setup(ViewPager viewpager, int startPosition);
	
	/**
	 * Select an item for the given viewpager.
	 * 
	 * @param index the index of the item to be selected
	 * @param viewPager the viewpager to select item
	 */
	public void selectItem(int index, ViewPager viewPager);
	
	/**
	 * Set current selected item with the given index
	 * 
	 * @param index selected item index
	 */
	public void setCurrentItem(int index);
	
	/**
	 * Get the index of the current item.
	 * 
	 * @return index of the current item
	 */
	public int getCurrentItem();
	
	/**
	 * Update the status for the indicator items.
	 */
	public void updateIndicatorState();
}
