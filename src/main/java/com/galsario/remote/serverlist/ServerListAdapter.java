/*
 * Renders server entries as list rows showing an icon, name, resolution spinner and action
 * buttons, and forwards the user's actions. getView reuses or builds a ServerItemView and sets its
 * last-item flag and position before bind reads the item's best ServerBean to pick the icon and
 * visible buttons. Each item's wakeSent flag serves as its expanded state: the edit button toggles
 * it, deselectOthers clears it on the other items, and bind shows the edit panel from it. Connect
 * buttons send the bean to the handler given to setHandler, and delete removes the item from the
 * shared list under a lock on it.
 */
package com.galsario.remote.serverlist;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.MainActivity;
import com.galsario.remote.MessageHandler;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.MailTask;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerListAdapter extends ServerListAdapter2<ServerListItem>
{

	/**
	 * Called only when an edit-button click leaves the row expanded, with the position last given
	 * by setPosition.
	 */
	public static interface OnSelectListener{
		void onServerSelected(int position);
	}
	
	private static final Logger LOG = LoggerFactory.getLogger("ST-Probe");
	/**
	 * The same list passed to the superclass; deleteClickListener and deselectOthers change it
	 * only while holding its lock.
	 */
	private List<ServerListItem> items;
	private OnSelectListener listener;
	
	/**
	 * One list row. Its child views are found once in the constructor and reused when the row is
	 * recycled, and it is an inner class so its listeners reach the adapter's handler, listener
	 * and items.
	 */
	public class ServerItemView
		extends
			LinearLayout
	{
		private ServerListItem boundItem;
		private ServerListAdapter owner;
		/**
		 * Set by getView before bind, and used to hide the bottom shadow when the last row is
		 * expanded.
		 */
		private boolean isLastItem;
		private int position;
		
		private final ImageView icon;
		private final TextView title;
		private final ImageView editButton;
		private final LinearLayout editLayout;
		private final ImageView shadowRight;
		private final ImageView shadowBottom;
		private final ViewGroup wakeOnLanButton;
		private final TextView wakeOnLanSummary;
		private final Button rmsrsButton;
		private final Spinner resolutionSpinner; 

		private final Button otmButton, joinButton, otoButton;
		
		private final LinearLayout connectLayout;
		
		/**
		 * Each map holds ItemIndex, the key stored on the item, and ItemText, the shown label, in
		 * spinner order, so spinner position i is entry i.
		 */
		private final List<Map<String, String>> resolutionItems;
		
		/*
		Icon table, indexed by connection state (row) and server type (column)
		 */
		private final int[][] iconTable = {
				{ R.drawable.lite_pc_disable, R.drawable.lite_pc_wol  , R.drawable.lite_pc_wol, R.drawable.lite_pc_disable},
				{ R.drawable.lite_pc_default, R.drawable.lite_pc_windows  , R.drawable.lite_pc_mac  , R.drawable.lite_pc_linux  },
				{ R.drawable.lite_pc_wan, R.drawable.lite_pc_windows_wan , R.drawable.lite_pc_mac_wan  , R.drawable.lite_pc_linux_wan},
				{ R.drawable.lite_pc_sharing, R.drawable.lite_pc_sharing_win  , R.drawable.lite_pc_sharing_mac  ,R.drawable.lite_pc_sharing},
		};
		
		/**
		 * Chooses the iconTable row: offline gives 0, online gives 1, or 2 when the work type is
		 * 2, and 3 whenever meeting is supported, overriding the other two. For example, online
		 * with work type 2 and no meeting support gives 2.
		 */
		private final int getConnectionState(ServerBean bean) {
			int state = 0;
			if (bean.getMacOnline())
                state = 1;
			
            if (bean.getMacOnline()) {
            	state = (bean.getMacWorkType() != 2) ? 1 : 2;
            	   
            	if (bean.isSupportMeeting())
            			state = 3;
            }
            
            return state;
		}
		
		/**
		 * Chooses the iconTable column: offline always gives 0; online server type 3 gives 2, 4
		 * gives 3, 5 gives 1, and any other type gives 0. For example, an online type-4 server
		 * with work type 1 and no meeting support uses iconTable[1][3], lite_pc_linux.
		 */
		private final int getServerTypeIndex(ServerBean bean) {
			int index = 0;
			
			if (bean.getMacOnline()) {
				switch (bean.getMacServerType()) {
					case 3:
						index = 2;
						break;
					case 4:
						index = 3;
						break;
					case 5:
						index = 1;
						break;
				}
			}
			
			return index;
		}
		
		/**
		 * Toggles this row's expanded state; deselectOthers collapses every other row and
		 * refreshes the list because self is non-null. The listener hears only about a row that
		 * ends up expanded.
		 */
		private final OnClickListener selectClickListener = new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				boundItem.setWakeSent(!boundItem.getWakeSent());
				owner.deselectOthers(boundItem);
				if (boundItem.getWakeSent()) {
					if(listener != null)
						listener.onServerSelected(position);
				}
			}
		};
		
		/**
		 * Shows the pressed images on touch down and restores them on up or cancel, depending on
		 * whether the edit panel is showing. Returning false lets the click listener still run.
		 */
		private final OnTouchListener editTouchListener = new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
					if (editLayout.isShown())
						shadowRight.setBackgroundResource(R.drawable.server_list_item_shadow_inner_right_pressed);
					((ImageView) v).setImageResource(R.drawable.server_list_item_edit_p);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (editLayout.isShown())
					{
						shadowRight.setBackgroundResource(R.drawable.server_list_item_shadow_inner_right_expanded);
						((ImageView) v).setImageResource(R.drawable.server_list_item_edit_o);
					}
					else
						((ImageView) v).setImageResource(R.drawable.server_list_item_edit_d);
					break;
				}
				return false;
			}
		};
		
		/**
		 * The progress bar is looked up inside the clicked wake button, and WakeTask shows it
		 * while the wake runs.
		 */
		private final OnClickListener wakeClickListener = new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				LOG.debug("ServerListItemView::onClick WOL");
				new WakeTask((ProgressBar)v.findViewById(R.id.server_list_item_wake_progress)).execute();
			}};
			
		/**
		 * Starts a MailTask for the item's MacUid. A NullPointerException on the way is logged,
		 * and the row is then removed from the list and the view refreshed either way.
		 */
		private final OnClickListener deleteClickListener = new OnClickListener(){
			@Override
			public void onClick(View v){
				try {
					final String uniMacId = boundItem.getBest().getMacUid();	
					final RemoteApp remoteApp = (RemoteApp)getContext().getApplicationContext();
					FulongSettings session = remoteApp.getFulongClient();
					final MailTask queryTask = new MailTask(session, uniMacId);
					
					queryTask.start();
				} catch (NullPointerException e) {
					LOG.warn("ServerListItemView::onClick item is empty", e);
				}
				// Same lock as deselectOthers, so removal cannot overlap its iteration over items.
				synchronized (items) {
				    items.remove(boundItem);
				}
				notifyDataSetChanged();
			}};
	    
		/**
		 * Sends message 103 carrying the best bean under its class's canonical name, then
		 * collapses all rows; it does nothing when no handler is set.
		 */
		private final OnClickListener otmClickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
			    if (handler != null) {
                    Bundle data = new Bundle();
                    ServerBean bean = boundItem.getBest();
                    data.putSerializable(ServerBean.class.getCanonicalName(), bean);
    
                    Message msg = handler.obtainMessage(103);
                    msg.setData(data);
                    handler.sendMessage(msg);
                    owner.deselectOthers(null);
                }
			}};

		/**
		 * Same as the otm button but sends message 105.
		 */
		private final OnClickListener joinClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler != null) {
					Bundle data = new Bundle();
					ServerBean bean = boundItem.getBest();
					data.putSerializable(ServerBean.class.getCanonicalName(), bean);
					Message msg = handler.obtainMessage(105);
					msg.setData(data);
					handler.sendMessage(msg);
					owner.deselectOthers(null);
				}
			}
		};

		/**
		 * Same as the otm button but sends message 104.
		 */
		private final OnClickListener otoClickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
                if (handler != null) {
                    Bundle data = new Bundle();
                    ServerBean bean = boundItem.getBest();
                    data.putSerializable(ServerBean.class.getCanonicalName(), bean);
    
                    Message msg = handler.obtainMessage(104);
                    msg.setData(data);
                    handler.sendMessage(msg);
                    owner.deselectOthers(null);
                }
			}};
			
		private final AdapterView.OnItemSelectedListener resolutionSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String resolution = resolutionItems.get(pos).get("ItemIndex");
				boundItem.setResolution(resolution, getContext());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		

		/**
		 * Type 1 gives the group or plain RDP icon, types 2 to 6 and 10 give application icons,
		 * and any other type gives the group PC icon for groups or lite_rdp otherwise.
		 */
		private final int getRdpIconRes(ServerBean bean)
		{
			boolean isGroup = bean.isGroup();

			int resId = R.drawable.lite_rdp;
			switch (bean.getMacRDPType())
			{
			case 1:
				resId = (bean.isGroup())? R.drawable.lite_rdp_group: R.drawable.lite_rdp;
				break;
			case 2: // Apps
				resId = R.drawable.lite_rdp_app;
				break;
			case 3: // IE
				resId = R.drawable.lite_rdp_ie;
				break;
			case 4: // Winword
				resId = R.drawable.lite_rdp_word;
				break;
			case 5: // Excel
				resId = R.drawable.lite_rdp_excel;
				break;
			case 6: // Powerpoint 
				resId = R.drawable.lite_rdp_ppt;
				break;
			case 10: // AutoCAD
				resId = R.drawable.lite_rdp_cad;
				break;
			default:
				resId = (bean.isGroup())? R.drawable.lite_pc_group: resId;
				break;
			}
			
			return resId;
		}
		
		public ServerItemView(final Context context)
		{
			super(context);
			
			// The layout is inflated without a parent and then added below with full width and
			// wrapped height.
			View view = LayoutInflater.from(context).inflate(
					R.layout.server_list_items, null);
			
			icon = (ImageView) view
					.findViewById(R.id.item_image);
			
			title = (TextView) view
					.findViewById(R.id.item_title);
			
			editButton = (ImageView) view
					.findViewById(R.id.item_btn);
			
			editLayout = (LinearLayout) view
					.findViewById(R.id.server_list_item_edit_layout);

			shadowRight = (ImageView) view
					.findViewById(R.id.server_list_item_shadow_inner_right);
			
			shadowBottom = (ImageView) view
					.findViewById(R.id.server_list_item_shadow_inner_bottom);

			wakeOnLanButton = (ViewGroup) view
					.findViewById(R.id.server_list_item_wake_on_lan_button);

			wakeOnLanSummary = (TextView) view
					.findViewById(R.id.server_list_item_wake_on_lan_summary);

			rmsrsButton = (Button) view
					.findViewById(R.id.server_list_item_rmsrs_button);
			
			connectLayout = (LinearLayout) view
					.findViewById(R.id.item_connect_selector_layout);
			
			editButton.setOnClickListener(selectClickListener);
			editButton.setOnTouchListener(editTouchListener);
			
			wakeOnLanButton.setOnClickListener(wakeClickListener);
			
			rmsrsButton.setOnClickListener(deleteClickListener);

			otmButton = (Button) connectLayout
					.findViewById(R.id.item_connect_otm_btn);

			otoButton = (Button) connectLayout
					.findViewById(R.id.item_connect_oto_btn);

			joinButton = (Button) connectLayout
					.findViewById(R.id.item_connect_join_btn);

			// The connect buttons are looked up inside connectLayout, and listeners are attached
			// only to those that were found.
			if (otmButton != null) {
			    otmButton.setOnClickListener(otmClickListener);
			}

			if (joinButton != null) {
				joinButton.setOnClickListener(joinClickListener);
			}
			
			if (otoButton != null)
			{
				otoButton.setOnClickListener(otoClickListener);
			}

			addView(view, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// resNames and resIds are parallel, so every insertion below goes to the same index in
			// both. For example, a tablet whose screen height is 600 or less ends with nine
			// entries: 800_600, 1024_600, 1024_768, 1280_720, 1280_800, 1366_768, 1920_1080,
			// client_native, server_native.
			final List<String> resNames = new ArrayList<String>(
					Arrays.asList(new String[] {"800_600", "1024_768", "1280_720", "1280_800", "1366_768", "1920_1080","server_native"}));
			
			final List<Integer> resIds = new ArrayList<Integer>(Arrays.asList(new Integer[] {R.string.resolution_800_600, R.string.resolution_1024_768, R.string.resolution_1280_720, R.string.resolution_1280_800, R.string.resolution_1366_768, R.string.resolution_1920_1080, R.string.resolution_server_native}));

			/*
			Only inserts 1024_600 if screen height is 600 or smaller
			 */
			if (ViewUtil.getScreenHeight(context) <= 600) {
				resNames.add(1, "1024_600");
				resIds.add(1, R.string.resolution_1024_600);
			}

			/*
			Only inserts client_native on tablets or when cloud is not enabled
			 */
			if (ViewUtil.isTablet(context) || !Common.isCloudEnabled()) {
				// Inserting at size minus one puts client_native just before server_native, which
				// stays last.
				int pos = resNames.size() - 1;
				resNames.add(pos, "client_native");
				resIds.add(pos, R.string.resolution_client_native);
			}
			
			resolutionItems = new ArrayList<Map<String, String>>();

			for (int i = 0; i < resNames.size(); i++) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("ItemIndex", resNames.get(i));
				item.put("ItemText", context.getResources().getString(resIds.get(i)));
				resolutionItems.add(item);
			}
			
			// The labels keep the order of resolutionItems, so a spinner position maps straight
			// back to its map entry.
			String[] s = new String[resolutionItems.size()];
			
			for (int i = 0; i < resolutionItems.size(); i++) {
				s[i] = resolutionItems.get(i).get("ItemText");
			}
			
			ArrayAdapter<String> Adapter = new ArrayAdapter<String>(context, R.layout.server_list_spinner, s);
			Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			resolutionSpinner=(Spinner)(view.findViewById(R.id.server_list_item_resolution_spinner));
			resolutionSpinner.setAdapter(Adapter);
			resolutionSpinner.setOnItemSelectedListener(resolutionSelectedListener);
			
		}
		
		/**
		 * Because rows are recycled, each branch sets the visibility of the wake, connect and
		 * delete controls explicitly. There are three cases: a group, an online single server, and
		 * an offline single server.
		 */
		public void bind(ServerListAdapter owner, ServerListItem item)
		{
			boundItem = item;
			this.owner = owner;
			
			final ServerBean bean = item.getBest();
			title.setText(bean.getMacName());
			final boolean mac_online = bean.getMacOnline();
			final boolean serv_ready = bean.getMacServerStatus();
            final boolean isGroup = bean.isGroup();
			int iconRes = R.drawable.lite_pc_disable; 

			if (!isGroup) {
				if (mac_online) {
					// An online server with an RDP type above 0 uses the RDP icons; otherwise the
					// icon comes from iconTable by connection state and server type.
					if ( bean.getMacRDPType() > 0) {
						iconRes = getRdpIconRes(bean); 
					} else { //Icons from the table
						iconRes = iconTable[getConnectionState(bean)][getServerTypeIndex(bean)];
					}
					
					// Hide the wake relative button
					wakeOnLanButton.setVisibility(View.GONE);
					wakeOnLanSummary.setVisibility(View.GONE);					
					connectLayout.setVisibility(View.GONE);

					// Show the connect relative buttons
					connectLayout.setVisibility(View.VISIBLE);

					// A meeting-capable server shows only join while a meeting is on, and otm plus
					// oto otherwise; a server without meeting support shows only oto.
					if (bean.isSupportMeeting()) {
						if (bean.isMeeting()) {
							otmButton.setVisibility(View.GONE);
							otoButton.setVisibility(View.GONE);
							joinButton.setVisibility(View.VISIBLE);
						} else {
							otmButton.setVisibility(View.VISIBLE);
							otoButton.setVisibility(View.VISIBLE);
							joinButton.setVisibility(View.GONE);
						}
					} else {
						otmButton.setVisibility(View.GONE);
						otoButton.setVisibility(View.VISIBLE);
						joinButton.setVisibility(View.GONE);
					}

				} else { // offline
					// An offline server shows the wake controls and the WOL icon only when the
					// item is wakeable; otherwise it keeps the disabled icon.
					iconRes = R.drawable.lite_pc_disable;
					if (item.isWakeable())
					{
						wakeOnLanButton.setVisibility(View.VISIBLE);
						wakeOnLanSummary.setVisibility(View.VISIBLE);
						iconRes = R.drawable.lite_pc_wol;
					}
					else
					{
						wakeOnLanButton.setVisibility(View.GONE);
						wakeOnLanSummary.setVisibility(View.GONE);
					}
					
					connectLayout.setVisibility(View.GONE);		
				}
			} else {
				iconRes = getRdpIconRes(bean);
				// Hide the wake relative button
				wakeOnLanButton.setVisibility(View.GONE);
				wakeOnLanSummary.setVisibility(View.GONE);
				
				connectLayout.setVisibility(View.GONE);

				// Show the connect relative buttons
				connectLayout.setVisibility(View.VISIBLE);
				otmButton.setVisibility(View.GONE);
				otoButton.setVisibility(View.VISIBLE);
				joinButton.setVisibility(View.GONE);
			}
			
			icon.setImageResource(iconRes);
			
			// Selects the entry whose key equals the item's saved resolution; when none matches,
			// the spinner keeps whatever selection it already had.
			for (int i = 0; i < resolutionItems.size(); i++) {
				if (resolutionItems.get(i).get("ItemIndex").equals(item.getResolution())) {
					resolutionSpinner.setSelection(i);
					break;
				}
			}
			
			// The edit panel follows wakeSent, and the bottom shadow shows only when the expanded
			// row is not the last one.
			if (item.getWakeSent()) {
				editButton.setImageResource(R.drawable.server_list_item_edit_o);
				editLayout.setVisibility(View.VISIBLE);
				shadowBottom.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
			} else {
				editButton.setImageResource(R.drawable.server_list_item_edit_d);
				editLayout.setVisibility(View.GONE);
				shadowBottom.setVisibility(View.GONE);
			}
			
			// Show rmsrsButton only for offline, non-group servers that are not ready
			final boolean isEnabledRmsrsBtn = !isGroup && !mac_online && !serv_ready;
			
			if (isEnabledRmsrsBtn)
				rmsrsButton.setVisibility(View.VISIBLE);
			else
				rmsrsButton.setVisibility(View.GONE);
		}
		
		public ServerListItem getBindedItem() {
		    return boundItem;
		}
		
		public void setIsLastItem(boolean isLastItem) {
			this.isLastItem = isLastItem;
		}
		
		public void setPosition(int pos) {
			this.position = pos;
		}
		
		/**
		 * Wakes the item in the background, then asks MainActivity to discover servers again. The
		 * item is captured when the task is created, so rebinding the row meanwhile does not
		 * change which server is woken.
		 */
		class WakeTask extends AsyncTask<Void, Void, Void>
		{
			private ProgressBar progressBar;
			private final ServerListItem wakeItem = boundItem;

			public WakeTask(ProgressBar progressBar)
			{
				this.progressBar = progressBar;
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				wakeItem.wakeUp(getContext());
				
		        // Waits one second after wakeUp before the rediscovery; an interruption is
		        // ignored.
		        try {
		            Thread.sleep(1000);
		        }
		        catch(Exception e) {
		        }

				return null;
			}

			@Override
			protected void onPreExecute()
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Void result)
			{
				onWakeFinished(result);
			}

	        protected void onWakeFinished(Void result) {
	            // A context that is not MainActivity makes the cast throw, and that is logged like
	            // any other failure here.
	            try {
	                progressBar.setVisibility(View.GONE);
	                final Context context = getContext();
	                ((MainActivity) context).discoverServers();
	            } catch (Exception e) {
	                LOG.error("ServerListItemView::onPostExecute probe servers failed", e);
	            }
	        }
		}
	}
		
	private MessageHandler handler;
	
	public void setOnSelectListener(OnSelectListener l){
		listener = l;
	}
	
	public void setHandler(MessageHandler h) {
	    handler = h;
	}
	
	/**
	 * Items are ordered by ServerItemComparator, and the adapter keeps the same list L for locking
	 * and removal.
	 */
	public ServerListAdapter(Context context, List<ServerListItem> L, DataSetObservable dataObserver)
	{
		super(context, L, dataObserver);
		setComparator(new ServerListItem.ServerItemComparator());
		items = L;
	}
	
	/**
	 * A recycled convertView is cast to ServerItemView, so this list must hold only such rows. An
	 * exception during binding is logged and the partly bound view is still returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ServerItemView v;
		if (convertView == null)
		{
			v = new ServerItemView(getContext());
		}
		else
			v = (ServerItemView) convertView;
		
		try {
		    // Set before bind, because bind reads isLastItem and the select click later reports
		    // this position.
		    v.setIsLastItem((position + 1) == getCount());
		    v.setPosition(position);
		    v.bind(this, getItem(position));
		} catch (Exception ex) {
		    LOG.error("ServerListAdapter::getView position:"+ position, ex);
		}
		return v;
	}
	
	/**
	 * Clears wakeSent on every item except self, or on all items when self is null, and returns
	 * whether any flag was cleared. The list refreshes when something was cleared or self is
	 * non-null; for example, a null self with no expanded rows returns false and leaves the view
	 * alone.
	 */
	public boolean deselectOthers(ServerListItem self)
	{
		boolean receivedWake = false;
        synchronized (items) {
    		for (ServerListItem item: items)
    		{
    			if (self == item)
    				continue;
    
    			if (item.getWakeSent())
    			{
    				item.setWakeSent(false);
    				receivedWake = true;
    			}
    		}
        }
		if (receivedWake || self != null)
			notifyDataSetChanged();

		return receivedWake;
	}

	/**
	 * Runs the click listener of the child with this id inside the row, for example item_btn for
	 * the select toggle; the touch listener is not involved, and an id not found does nothing.
	 */
	public void clickChildView(ServerItemView item, int id)
	{
		final View child = item.findViewById(id);
		if (child != null)
			child.performClick();
	}

}
