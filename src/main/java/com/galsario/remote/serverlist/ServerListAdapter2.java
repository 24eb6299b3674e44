/*
 * Keeps a filtered and sorted copy of a source list for an Android list view, rebuilt whenever a
 * shared DataSetObservable fires. Calls to notifyDataSetChanged or refreshItems go to that shared
 * observable. Its observer rebuilds the copy and then passes the notification on to the adapter's
 * own views through the superclass methods. Subclasses supply getView, and the item getters read
 * only the rebuilt copy, so they show the source as of the last refresh.
 */
package com.galsario.remote.serverlist;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerListAdapter2<T> extends BaseAdapter {
	private final static Logger LOG = LoggerFactory.getLogger("ST-Probe");
	
	private DataSetObservable dataSetObservable;
	private Context context;
	private ItemFilter<T> filter;
	private Comparator<? super T> comparator;
	
	private List<T> sourceItems;
	private ArrayList<T> filteredItems = new ArrayList<T>();

	private final Object sortLock=new Object();
	private final Object filterLock=new Object();
	
    private class RefreshObserver extends DataSetObserver {
    	
		@Override
		public void onChanged() {
			final List<T> filteredSnapshot;
			
			// Copying under the list's own monitor means code that changes sourceItems while
			// holding the same monitor cannot alter the list while it is being filtered.
			synchronized (sourceItems) { // Make a synchronized snapshot, so the filtering does not have to break the monitor
				filteredSnapshot = new ArrayList<T>(sourceItems);
			}
			
			final ItemFilter<T> filterSnapshot;
			
			synchronized(filterLock) { // Make a synchronized snapshot, so it doesn't change while filtering
				filterSnapshot = filter;
			}
			
			// Without a filter, the copy is shown unfiltered. With a filter, an item is kept only
			// when the filter chain does not accept it, so an accepting filter hides that item.
			if (filterSnapshot == null)
				filteredItems = (ArrayList<T>) filteredSnapshot;
			else { // Filtered Normal Case
				int listCount = filteredSnapshot.size();
				ArrayList<T> filtered = new ArrayList<T>();
				
				for (int i = 0; i < listCount; ++i) {
                    final T item = filteredSnapshot.get(i);
                    
                    if (!filterSnapshot.accepts(item))
                        filtered.add(item);
                }

                filteredItems = filtered;
            }
            
			// An empty result invalidates the attached views instead of reporting a change.
			if (filteredItems.size() > 0) {
				if (comparator != null) synchronized (sortLock) {
					Collections.sort(filteredItems, comparator);
				}
		    	notifyDataSetChangedSuper();
			} else
		    	notifyDataSetInvalidatedSuper();
			
	        super.onChanged();
		}

		@Override
		public void onInvalidated() {
            synchronized (sortLock) {
                filteredItems.clear();
            }
            
        	notifyDataSetInvalidatedSuper();
        	
	        super.onInvalidated();
		}
    	
    }

    private final DataSetObserver observer = new RefreshObserver();

    
    public void setFilter(ItemFilter<T> newFilter) {
		synchronized (filterLock) {
			filter = newFilter;
		}
	}
	
	/**
	 * init must have run first. An empty source goes straight to invalidation, which clears the
	 * shown items.
	 */
	public void refreshItems() {
		if (sourceItems.size() > 0)
			dataSetObservable.notifyChanged();
		else
			dataSetObservable.notifyInvalidated();
	}
	
	//
	// Initialization
	// 
	public ServerListAdapter2(Context context, List<T> sourceItems, DataSetObservable dataSetObservable) {
		init(context, sourceItems, dataSetObservable);
	}
	
	public ServerListAdapter2(Context context, T[] sourceItems, DataSetObservable dataSetObservable) {
		// Arrays.asList gives a fixed-size list backed by the array, so later writes to the
		// array's elements appear at the next refresh.
		init(context, Arrays.asList(sourceItems), dataSetObservable);
	}
	
	private void init(Context context, List<T> sourceItems, DataSetObservable dataSetObservable) {
		LOG.trace("STArrayAdapter::init");
		
		this.context = context;
		this.sourceItems = sourceItems;
		this.dataSetObservable = dataSetObservable;
		
		// After registering, the adapter shows nothing until the observable first fires.
		dataSetObservable.registerObserver(observer);
	}

	/**
	 * Stops following the shared observable, so the adapter and its context can be collected.
	 */
	public void release() {
		dataSetObservable.unregisterObserver(observer);
	}
	
	//
	//  Change notification
	//
	@Override
    public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
    }
	
	@Override
	public void notifyDataSetInvalidated() {
		dataSetObservable.notifyInvalidated();
	}
     
	/**
	 * Calls BaseAdapter's own notification directly; calling the overridden notifyDataSetChanged
	 * here would fire the shared observable again and loop back into onChanged.
	 */
	private void notifyDataSetChangedSuper() {
		super.notifyDataSetChanged();
	}
	
	private void notifyDataSetInvalidatedSuper() {
		super.notifyDataSetInvalidated();
	}
	
    //
    //  Comparator
    //
    public void setComparator(Comparator<? super T> comparator) {
    	this.comparator = comparator;
    }

    //
    //  Context
    //
	public Context getContext() {
		return context;
	}
    
	//
	// Position of an item
	//
	public int indexOf(T item) {
		return filteredItems.indexOf(item);
	}

	//
	// Adapter implementation
	//
	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public T getItem(int position) {
		return (T) filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position in the filtered list, so it changes whenever filtering or
		// sorting moves an item.
		return position;
	}
}
