/*
 * A ListView that shows PreferenceBean items through a PreferenceListAdapter, which serves as both
 * the list's adapter and its item click listener and reports changes to the listener the caller
 * passes in.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.galsario.classroom.R;
import com.galsario.remote.bean.PreferenceBean;

import java.util.List;

public class PreferenceListView extends ListView {

	/**
	 * Row layout for the adapter; a new value from setListItemRes only affects adapters built by
	 * later setPreferences calls.
	 */
	private int listItemRes = R.layout.settings_general_list_item;
	
	public PreferenceListView(Context context) {
		super(context);
	}
	
	public PreferenceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PreferenceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListItemRes(int listItemRes) {
		this.listItemRes = listItemRes;
	}
	
	public void setPreferences(List<PreferenceBean> preferenceList, PreferenceListAdapter.OnPreferenceChangedListener preferenceChangedListener) {
		PreferenceListAdapter adapter = new PreferenceListAdapter(getContext(), listItemRes, preferenceList);
        this.setAdapter(adapter);
        this.setOnItemClickListener(adapter);
        adapter.setListener(preferenceChangedListener);
	}
}
