package com.galsario.remote.viewpager;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds pages from getItems(), one per item, and keeps the current page index across view
 * recreation and saved state. Subclasses supply page views through createItemView.
 */
public abstract class BaseViewPager implements
		BaseViewPagerAdapter.OnInstantiateItemListener
{
	private static final String TAG = "ST-View";
	private static final Logger LOG = LoggerFactory.getLogger(TAG);

	protected Context context;
	protected BaseViewPagerAdapter adapter;
	private BaseViewPagerIndicator indicator;
	protected ViewPager viewPager;
	protected List<Integer> positions;
	protected View rootView;
	
	protected LayoutInflater inflater;
	
	public static final String INDEX_KEY = "ViewpagerIndex";
	
	protected int pageCount = 0;
	protected int currentPage = 0;
	private boolean initialized = false;
	private int orientation;

	public BaseViewPager(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) this.context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Create view for fragments. This method can
	 * be used to create onCreateView for the given content.
	 * 
	 * @return the inflated root view
	 */
	public View createView()
	{
		// Takes the indicator's index before clearViews drops the indicator, so the current page
		// survives recreating the view.
		syncCurrentPage();
		clearViews();
		Configuration config = context.getResources().getConfiguration();
		// isOrientationChanged compares against this value.
		orientation = config.orientation;
		// Inflated without a parent; the caller attaches the returned view.
		rootView = inflater.inflate(getLayoutResId(), null);
		
		return rootView;
	}
	
	public void onContentChanged()
	{
		LOG.trace("BaseViewPager::onContentChanged");
		// initialized is reset only by clearViews, so a repeat call without createView in between
		// only logs.
		if(!initialized)
			initViews();
		else
			LOG.warn("BaseViewPager::Doesn't support double init");
	}
	
	/**
	 * Rebuilds the adapter from the current items without running onViewCreated or replacing the
	 * indicator. rootView from createView is required.
	 */
	public void initPager()
	{
		viewPager = (ViewPager)rootView.findViewById(getViewPagerResId());
		viewPager.setAdapter(null);
		adapter = new BaseViewPagerAdapter(updatePageCount());
		adapter.setItemListener(this);
		viewPager.setAdapter(adapter);
		if(null != indicator)
		{
			indicator.setup(viewPager, currentPage);
		}
	}

	/**
	 * Init the base view pager content.
	 */
	private void initViews()
	{
		viewPager = (ViewPager) rootView.findViewById(getViewPagerResId());
		viewPager.setAdapter(null);
		adapter = new BaseViewPagerAdapter(updatePageCount());
		adapter.setItemListener(this);
		viewPager.setAdapter(adapter);
		// At this point the adapter is set but the indicator is not, so subclasses see viewPager
		// without an indicator.
		onViewCreated(rootView, context);
		initIndicator();
		initialized = true;
	}
	
	protected int getViewPagerResId()
	{
		return R.id.viewpager;
	}
	
	protected int getIndicatorResId()
	{
		return R.id.page_indicator;
	}
	
	private void initIndicator()
	{
		// The layout may hold its own indicator under this id. Otherwise one is inflated and added
		// only when getIndicatorMarginBottom is zero or more.
		indicator = (BaseViewPagerIndicator) rootView.findViewById(getIndicatorResId());
		if (indicator == null)
		{
			indicator = (BaseViewPagerIndicator) inflater.inflate(
					getIndicatorLayoutResId(), null);
			addIndicatorView();
		}
		
		int resId = getIndicatorIconResId();
		// 0, the default, keeps the indicator's own icon.
		if (resId > 0)
		{
			indicator.setIndicatorIconResId(resId);
		}
		indicator.setup(viewPager, currentPage);
	}
	
	protected int getIndicatorLayoutResId()
	{
		return R.layout.viewpager_indicator_layout;
	}
	
	protected void addIndicatorView()
	{
		int margin = getIndicatorMarginBottom();
		if (margin >= 0)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = margin;
			((ViewGroup)rootView).addView(indicator, params);
		}
	}
	
	private int syncCurrentPage()
	{
		if (indicator != null)
		{
			currentPage = indicator.getCurrentItem();
		}
		return currentPage;
	}
	
	public void selectPage(int index)
	{
		// Clamps to 0..pageCount-1, e.g. pageCount 5, index 7 gives 4. With pageCount 0 the result
		// is -1.
		if (index < 0)
		{
			currentPage = 0;
		}
		else if (index >= pageCount)
		{
			currentPage = pageCount - 1;
		}
		else
		{
			currentPage = index;
		}
		
		if (null != viewPager)
		{
			viewPager.setCurrentItem(currentPage);
		}
	}
	/**
	 * Cycle entry views.
	 */
	protected void clearViews()
	{
		LOG.trace("BaseViewPager::cycleEntryViews+");
		if (null != viewPager)
		{
			// With the listener cleared, the destroyItem calls from setAdapter(null) skip
			// destroyItemView and only remove views.
			adapter.setItemListener((BaseViewPagerAdapter.OnInstantiateItemListener)null);
			viewPager.setAdapter(null);
			viewPager.removeAllViews();
		}
		
		// Cycle the root view.
		if (rootView != null)
		{
			((ViewGroup)rootView).removeAllViews();
		}
		
		if (null != indicator)
		{
			indicator.removeAllViews();
		}
		
		adapter = null;
		viewPager = null;
		rootView = null;
		indicator = null;
		// Reset so the next onContentChanged runs initViews again.
		initialized = false;
		
		LOG.trace("BaseViewPager::cycleEntryViews-");
	}
	
	protected void destroy()
	{
		// Cycle all views
		clearViews();
		// After this, createView and isOrientationChanged cannot be used.
		context = null;
	}

	/**
	 * Get all items of the pager.
	 * 
	 * @return the items, one per page
	 */
	protected abstract List<Object> getItems();

	private int updatePageCount()
	{
		List<Object> items = getItems();
		// A null list keeps the previous pageCount.
		if (items != null)
			pageCount = items.size();
		return pageCount;
	}

	/**
	 * Restore the current state from the saved instance state
	 * and select the restored page.
	 * 
	 * @param savedInstanceState saved instance state
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		restoreState(savedInstanceState);
		// Once the pager exists, the restored index is clamped against the current pageCount.
		// Before that, only currentPage changes.
		if (null != viewPager)
		{
			selectPage(currentPage);
		}
	}
	
	/**
	 * Restore state from the saved instance state.
	 * 
	 * @param savedInstanceState saved state
	 */
	protected void restoreState(Bundle savedInstanceState)
	{
		readIndex(savedInstanceState);
	}
	
	/**
	 * Save the current page index so that it can be restored in
	 * {@link #onRestoreInstanceState(Bundle)}.
	 * 
	 * @param outState the bundle to write to
	 * @return the given bundle, or null if it is null
	 */
	private Bundle saveState(Bundle outState)
	{
		LOG.trace("BaseViewPager::onSaveInstanceState");
		
		if (null == outState)
		{
			return null;
		}
		// When an indicator exists, its index wins over currentPage.
		currentPage = syncCurrentPage();
		outState.putInt(INDEX_KEY, currentPage);
		return outState;
	}
	
	private void readIndex(Bundle savedInstanceState)
	{
		LOG.trace("BaseViewPager::onRestoreInstanceState");
		
		if (null == savedInstanceState)
		{
			return;
		}
		// A missing key gives page 0.
		currentPage = savedInstanceState.getInt(INDEX_KEY, 0);
	}
	
	protected void onViewCreated(View view, Context context)
	{}
	
	/**
	 * Callback invoked when the orientation is changed. Subclass can override
	 * this method to do something.
	 */
	protected void onOrientationChanged(){}
	
	protected int getIndicatorIconResId()
	{
		return 0;
	}
	
	protected int getLayoutResId()
	{
		return R.layout.viewpage_main_base;
	}
	
	protected int getIndicatorMarginBottom()
	{
		// Negative means an inflated indicator is not added to the layout.
		return -1;
	}

	@Override
	public View createItemView(int position)
	{
		// Returns no view by default, so pages stay empty unless a subclass overrides this.
		return null;
	}

	@Override
	public void destroyItemView(View view, int position) {
	}

	public void resetPage(){
		currentPage = 0;
	}
	
	public boolean isOrientationChanged()
	{
		Configuration config = context.getResources().getConfiguration();
		// The stored orientation changes only in createView, so this fires onOrientationChanged on
		// every call until then.
		if (orientation != config.orientation)
		{
			onOrientationChanged();
			return true;
		}
		return false;
	}
}
