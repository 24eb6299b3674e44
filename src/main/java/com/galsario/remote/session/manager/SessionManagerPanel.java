/*
 * Builds and drives the session management overlay: a small entry button and an expandable panel,
 * both pinned to the bottom right of the given container. The panel holds a participant list plus
 * start, stop and option buttons. Tapping the entry expands the panel, and tapping the panel's
 * fold collapses it back to the entry; the fold and the entry both show the participant count.
 * Participant updates come in through updateParticipant, are applied to the shared list on the UI
 * thread, and reach the list view through participantsObservable. Button and participant taps go
 * to the native layer as JNILib calls.
 */
package com.galsario.remote.session.manager;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.session.manager.ParticipantListAdapter.Participant;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManagerPanel {
	private final static Logger LOG = LoggerFactory.getLogger("ST-ShareWindow");
	private Context  context = null;
	private Handler  handler = null;
	private RelativeLayout container;
	private View entryView;
	private View panelView;
	private View foldView;
	private Button startButton;
	private View stopButton;
	private View multiButton;
	private View rqcodeButton;
	private sessionMgrSharingState sharingState;
	/**
	 * Keeps the height reported under each key; their sum sets how far both views sit above the
	 * bottom of the container.
	 */
	private final SparseIntArray heightsByKey = new SparseIntArray();
	/**
	 * Set when a list row is tapped, and cleared when that participant leaves.
	 */
	private ParticipantListAdapter.Participant selectedParticipant = null;
	private final ArrayList<ParticipantListAdapter.Participant> participants 
		= new ArrayList<ParticipantListAdapter.Participant>();
	private final DataSetObservable participantsObservable = new DataSetObservable();
	/**
	 * Refreshes the count on both the fold and the entry; it is built in setupPanel.
	 */
	private Runnable updateCountTask;
	
	/**
	 * Switches the panel's content among three modes. Not shared shows help and an enabled start
	 * button. Preparing shows help with progress and a disabled start button. Shared shows the
	 * header and the list.
	 */
	private static class sessionMgrSharingState {
		public enum SHARING_STATE {
			STATE_SHARED,
			STATE_NOT_SHARED,
			STATE_PREPARE_SHARING
		}
		
		private View header;
		private ListView participantList;
		private View helpView;
		private View helpProgress;
		private Button startButton;
		private SHARING_STATE state;
		public sessionMgrSharingState(View panelView) {
			header = panelView.findViewById(R.id.session_manager_header);
			participantList = (ListView) panelView.findViewById(R.id.session_manager_participants);
			helpView = panelView.findViewById(R.id.session_manager_help);
			helpProgress = helpView.findViewById(R.id.session_manager_help_progress);
			startButton = (Button) panelView.findViewById(R.id.session_manager_start_btn);
		}
		public void setState(SHARING_STATE state) {
			
			// Repeating the current state does nothing. The state starts out null, so the first
			// call always takes effect.
			if (state == this.state)
				return;
			
			switch (state) {
			case STATE_NOT_SHARED:
				header.setVisibility(View.GONE);
				participantList.setVisibility(View.GONE);
				helpView.setVisibility(View.VISIBLE);
				helpProgress.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);
				startButton.setEnabled(true);
				break;
				
			case STATE_PREPARE_SHARING:
				header.setVisibility(View.GONE);
				participantList.setVisibility(View.GONE);
				helpView.setVisibility(View.VISIBLE);
				helpProgress.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.VISIBLE);
				startButton.setEnabled(false);
				break;
				
			// helpProgress is left as it was, but it sits inside helpView, which is hidden here.
			case STATE_SHARED:
				header.setVisibility(View.VISIBLE);
				participantList.setVisibility(View.VISIBLE);
				helpView.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				break;
			}
			this.state = state;
		}
		

	}
	
	public SessionManagerPanel(Context context, RelativeLayout container, Handler handler, boolean isConnected) {
		this.context = context;
		this.handler = handler;
		this.container = container;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setupEntry has to run first, because the count task built in setupPanel looks up the
		// entry view's count text when the task is created.
		setupEntry(context, container, inflater);
		setupPanel(context, container, inflater, isConnected);
		// showPanel(true) collapses, showing the entry and hiding the panel, so the overlay starts
		// collapsed.
		showPanel(true);
		heightsByKey.clear();
	}
	
	/**
	 * Stores the height under its key, replacing any earlier value for that key, then sets both
	 * views' bottom margin to 2dp plus the sum. With heights 100 and 40 under two keys and 2dp
	 * equal to 4px, both margins become 144px.
	 */
	public void updateBottomOffset(int key, int height) {
	    heightsByKey.put(key, height);
	    int offset = ViewUtil.dpToPx(context, 2);
	    for (int i = 0; i < heightsByKey.size(); i++)
	        offset += heightsByKey.get(heightsByKey.keyAt(i));
	    RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams)entryView.getLayoutParams();
	    p1.bottomMargin = offset;
	    entryView.setLayoutParams(p1);
	    RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)panelView.getLayoutParams();
	    p2.bottomMargin = offset;
	    panelView.setLayoutParams(p2);
	}
	
	private void setupEntry(Context context, RelativeLayout container, LayoutInflater inflater)
	{
		entryView = (View) inflater.inflate(R.layout.session_manager_root_entry, container, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sits 50dp above the bottom right corner until updateBottomOffset replaces the margin.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = ViewUtil.dpToPx(context, 50);
		container.addView(entryView, params);
		entryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.info("SessionManagerEntry OnClick!");
		        showPanel(false);
			}
			
		});
	}
	
	private void setupPanel(Context context, RelativeLayout container, LayoutInflater inflater, boolean isConnected)
	{
		panelView = (View) inflater.inflate(R.layout.session_manager, container, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = ViewUtil.dpToPx(context, 50);
        // The panel has a fixed size of 300 by 400 dp, with an 80dp top margin and a 50dp bottom
        // margin.
        params.topMargin = ViewUtil.dpToPx(context, 80);
        params.width = ViewUtil.dpToPx(context, 300);
        params.height = ViewUtil.dpToPx(context, 400);
        container.addView(panelView, params);
        
        // consume touch events so they don't pass through the panel
        panelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        foldView = panelView.findViewById(R.id.session_manager_bottom_fold);
        foldView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 showPanel(true);
			}
		});
        
        updateCountTask = new Runnable() {
            TextView foldCount = (TextView) foldView.findViewById(R.id.session_manager_entry_count);
            TextView entryCount = (TextView) entryView.findViewById(R.id.session_manager_entry_count);
            @Override
            public void run() {
                // Reads the list size at the moment it runs, so each add or remove that triggers
                // it shows the new count.
                foldCount.setText(Integer.toString(participants.size()));
                entryCount.setText(Integer.toString(participants.size()));
            }
        };
        
        ListView participantList = (ListView) panelView.findViewById(R.id.session_manager_participants);
        
        sharingState = new sessionMgrSharingState(panelView);
        sharingState.setState(isConnected?sessionMgrSharingState.SHARING_STATE.STATE_SHARED:sessionMgrSharingState.SHARING_STATE.STATE_NOT_SHARED);
        
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.session_manager_start_btn:
					// The native start is requested first, and then the panel enters the preparing
					// state. That state disables the button until a participant update moves the
					// panel to shared.
					JNILib.nativeSessionOTMStart();
					sharingState.setState(sessionMgrSharingState.SHARING_STATE.STATE_PREPARE_SHARING);
					break;
				case R.id.session_manager_stop_btn:
					// Stop only posts message 107 to the owner's handler; without a handler this
					// tap does nothing.
					if (handler != null)
						handler.sendEmptyMessage(107);
					break;
					
				case R.id.session_manager_multi_btn:
					// Always sends 1 for option 25, while the button's activated look flips on
					// each tap.
					JNILib.nativeSetOption(25, 1);
					v.setActivated(!v.isActivated());
					break;

				case R.id.session_manager_rqcode_btn:
					// The value sent is the state the button flips to: an inactive button sends 1
					// and becomes activated.
					JNILib.nativeSetOption(27, v.isActivated()?0:1);
					v.setActivated(!v.isActivated());
					break;
				}
				
			}
		};
		

		ParticipantListAdapter.OnParticipantItemClickListener participantClickListener = new ParticipantListAdapter.OnParticipantItemClickListener() {
			@Override
			public void onControlClick(Participant p) {
				// Flips the flag, redraws the rows, then sends option 28 with the id in the top 8
				// bits and getFlags in the low 24. Id 3 with control on and audio off gives
				// 0x03000002. An id above 255 keeps only its low 8 bits.
				p.setControl(!p.isControl());
				participantsObservable.notifyChanged();
				int arg = (p.getId() << 24) & 0xff000000;
                arg |= p.getFlags() & 0x00ffffff;
				JNILib.nativeSetOption(28, arg);
			}
			
			@Override
			public void onAudioClick(Participant p) {
				// Uses the same packing as onControlClick: id 5 with audio on and control off
				// gives 0x05000004.
				p.setAudio(!p.isAudio());
				participantsObservable.notifyChanged();
				int arg = (p.getId() << 24) & 0xff000000;
                arg |= p.getFlags() & 0x00ffffff;
				JNILib.nativeSetOption(28, arg);
			}
		};
		
		ParticipantListAdapter adapter = new ParticipantListAdapter(context, R.layout.session_manager_participant, participants, participantsObservable);
		adapter.setItemClickListener(participantClickListener);

		participantList.setAdapter(adapter);
        
		participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				LOG.info("SessionManagerPanel::ListView onItemClick, position:"+ position+" id:"+id);
				// Looks for a listed participant with the same id. On a match it toggles control
				// on the adapter's item, as tapping the control icon would, and records the listed
				// item as the selection. A row with no matching id changes nothing.
				ParticipantListAdapter.Participant p = adapter.getItem(position);
				for (ParticipantListAdapter.Participant item : participants) {
					if (item.getId() == p.getId()) {
						participantClickListener.onControlClick(p);
						selectedParticipant = item;
						break;
					}
				}
				
			}
			
		});
        
		startButton = (Button)panelView.findViewById(R.id.session_manager_start_btn);
		stopButton 	= panelView.findViewById(R.id.session_manager_stop_btn);
		multiButton 	= panelView.findViewById(R.id.session_manager_multi_btn);
		rqcodeButton 	= panelView.findViewById(R.id.session_manager_rqcode_btn);
		
		// Sets the start button's visibility for the initial connection state, the same choice
		// that setState already made.
		startButton.setVisibility(isConnected?View.GONE:View.VISIBLE);
		startButton.setOnClickListener(buttonClickListener);
		stopButton.setOnClickListener(buttonClickListener);
		multiButton.setOnClickListener(buttonClickListener);
		rqcodeButton.setOnClickListener(buttonClickListener);
		// Notifies observers once, so the list draws the current participants.
		participantsObservable.notifyChanged();
	}

	/**
	 * true collapses to the entry and false expands to the panel. Each view is animated only when
	 * its visibility actually changes.
	 */
	public void showPanel(boolean toShow) {
		
	    if (toShow) {
	        if (isPanelShown()) {
	        	panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
	        	panelView.setVisibility(View.GONE);
			} 
	        if (isEntryShown() == false) {
	        	entryView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
	        	entryView.setVisibility(View.VISIBLE);
	        }
			
	    } else {
	        if (isEntryShown()) {
	        	entryView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
	        	entryView.setVisibility(View.GONE);
	        }
	        if (isPanelShown() == false) {
	        	panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
	        	panelView.setVisibility(View.VISIBLE);
	        }
	    }
	}
	
	private boolean isPanelShown() {
		return (panelView.getVisibility() == View.VISIBLE);
	}
	
	private boolean isEntryShown() {
		return (entryView.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Hides both views with the slide-out animation; showPanel brings the entry or the panel back.
	 */
	public void hideAll() {
		if (isEntryShown()) {
			entryView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
			entryView.setVisibility(View.GONE);
		}
		if (isPanelShown()) {
			panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
			panelView.setVisibility(View.GONE);
		}
		
	}
	
	public Participant getSelectedParticipant() {
		return selectedParticipant;
	}
	
	/**
	 * context has to be an Activity, because the cast here and the casts in applyParticipant fail
	 * otherwise.
	 */
	public void updateParticipant(final Participant newPeer) {
		// The command receiver calls this from its own thread; the list belongs to the UI thread.
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyParticipant(newPeer);
			}
		});
	}

	/**
	 * Runs on the UI thread, so the runOnUiThread calls inside it run their tasks at once instead
	 * of queueing them.
	 */
	private void applyParticipant(Participant newPeer) {
        if (newPeer == null)
            return;
        
        // When the participant is available, the entry with the same id is replaced at its index,
        // or the participant is appended if its id isn't listed. The count is refreshed only on an
        // append, because a replacement keeps the size. With ids [1, 4], an available id 4
        // replaces index 1 and an available id 7 is appended.
        if (newPeer.isAvailable()) {
            int idx = -1;
            int position = -1;
            for (Participant item : participants) {
                position++;
                
                if (newPeer.getId() != item.getId())
                    continue;
                idx = position;
                break;
            }
            
            if (-1 == idx) {
                participants.add(newPeer);
                ((Activity)context).runOnUiThread(updateCountTask);
            } else {
                participants.set(idx, newPeer);
            }
            
        } else {
            // When the participant is unavailable, the entry with that id is removed, and the
            // selection is cleared if it had the same id. An id that isn't listed leaves the list
            // unchanged.
            for (Iterator<Participant> iterator = participants.iterator(); iterator.hasNext();) {
                Participant item = (Participant)iterator.next();
                if (item.getId() == newPeer.getId()) {
                	if (selectedParticipant !=null && selectedParticipant.getId() == newPeer.getId())
                		selectedParticipant = null;
                	iterator.remove();
                	((Activity)context).runOnUiThread(updateCountTask);
                	break;
                }
            }

        }
        
        ((Activity)context).runOnUiThread(new Runnable() {
            // Every non-null update, even one that changed nothing, puts the panel in the shared
            // state and redraws the list.
            @Override
            public void run() {
                sharingState.setState(sessionMgrSharingState.SHARING_STATE.STATE_SHARED);
                participantsObservable.notifyChanged();
            }
        });
    }
}
