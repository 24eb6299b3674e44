/*
 * Shows session participants in a list, one row each with a name and control and audio icons, and
 * passes icon taps out to a listener. Participant holds each person's id, name and host, control,
 * audio and available state, and turns control and audio into a flag mask. Rows are built once and
 * then reused: each row keeps a holder whose click handlers act on whichever participant was last
 * bound to it. The base adapter receives the list, an observable for change notices and an
 * id-ascending comparator.
 */
package com.galsario.remote.session.manager;

import android.content.Context;
import android.database.DataSetObservable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.serverlist.ServerListAdapter2;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantListAdapter extends ServerListAdapter2<ParticipantListAdapter.Participant>{
	private final static Logger LOG = LoggerFactory.getLogger("ST-SessionManager");
	private final static Comparator<Participant> BY_ID = new ParticipantComparator();
	private LayoutInflater inflater;
    private int itemLayoutRes;
    private OnParticipantItemClickListener itemClickListener;

	public ParticipantListAdapter(Context context, int resource, List<Participant> objects, DataSetObservable observable) {
		super(context, objects, observable);
		itemLayoutRes = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setComparator(BY_ID);
	}

	public static class Participant {
		
		private int 	 id;
		private String   name;
		private boolean  host;
		private boolean  control;
		private boolean  audio;
		private boolean  available;
		
		/**
		 * An id of -1 with every flag false marks an empty participant.
		 */
		public Participant() {
			this.id = -1;
			this.name = null;
			this.host = false;
			this.control = false;
			this.audio = false;
			this.available = false;
		}
	
		public Participant(int id, String name, boolean host, boolean control, boolean audio, boolean available) {
			this.id = id;
			this.name = name;
			this.host = host;
			this.control = control;
			this.audio = audio;
			this.available = available;
		}
	
		/**
		 * Copies every field; the name is shared by reference, which causes no trouble because a
		 * String can't be changed.
		 */
		public void copyFrom(Participant res) {
			this.id = res.id;
			this.name = res.name;
			this.host = res.host;
			this.control = res.control;
			this.audio = res.audio;
			this.available = res.available;
		}
		public void setId(int id) {
			this.id = id;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setHost(boolean host) {
			this.host = host;
		}
		
		public void setControl(boolean control) {
			this.control = control;
		}
		
		public void setAudio(boolean audio) {
			this.audio = audio;
		}
		
		public void setAvailable(boolean available) {
			this.available = available;
		}
		
		public int getId() {
			return this.id;
		}
		public String getName() {
			return this.name;
		}

		public boolean isHost() {
			return this.host;
		}
		
		public boolean isControl() {
			return this.control;
		}
		
		public boolean isAudio() {
			return this.audio;
		}
		
		public boolean isAvailable() {
			return this.available;
		}
		
		/**
		 * Control adds 2 and audio adds 4, so a participant with both gives 6 and one with neither
		 * gives 0. Host and available never appear in the mask.
		 */
		public int getFlags() {
			int flags = 0;
			
			if (isControl())
				flags |= OtmConsts.FeatureFlags.FLAG_2;
            if (isAudio())
                flags |= OtmConsts.FeatureFlags.FLAG_4;
			return flags;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<"+ Integer.toHexString(this.hashCode()))
			  .append(" id:"+ (id))
    		  .append(" name:"+ name)
    		  .append(" isHost:"+ host)
    		  .append(" isControl:"+ control)
    		  .append(" isAudio:"+ audio)
    		  .append(" isAvailable:"+ available)
    		  .append(">")
    		  .toString();

    		return sb.toString();
	    }
	}

	public interface OnParticipantItemClickListener {
			
		void onControlClick(Participant p);
		void onAudioClick(Participant p);
	}
	
	public static class ParticipantComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareById((Participant)o1, (Participant)o2);
		}
		/**
		 * Compares the ids directly instead of subtracting them, so ids of opposite sign that lie
		 * far apart can't overflow into the wrong order. Equal ids give 0.
		 */
		public int compareById(Participant obj1, Participant obj2) {
			if (obj1.getId() < obj2.getId())
				return -1;
			else if (obj1.getId() > obj2.getId())
				return 1;
			return 0;
		}
		
	}
	
	public void setItemClickListener(OnParticipantItemClickListener listener) {
		itemClickListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in. Its holder is stored as the
		// tag, so later calls reuse the views already looked up and the listeners already set.
		if (convertView == null) {
             convertView = inflater.inflate(itemLayoutRes, parent, false);
             convertView.setTag(new ParticipantViewHolder(convertView));
        }
		
		Participant p = getItem(position);
		ParticipantViewHolder holder = (ParticipantViewHolder)convertView.getTag();
		holder.bind(p);
		LOG.trace("ParticipentListAdapter::getView position:"+ position +" p:"+ p);
		return convertView;
	}
	
	private class ParticipantViewHolder {
        private TextView nameView;
        private ImageView controlIcon;
        private ImageView audioIcon;
        private Participant participant;
        /**
         * A null view leaves every field null and bind would then fail, so callers have to pass
         * the inflated row.
         */
        public ParticipantViewHolder(View view) {
            if (view == null)
            	return;
            
        	nameView = (TextView) view.findViewById(R.id.session_manager_name);
        	controlIcon = (ImageView) view.findViewById(R.id.session_manager_control);
        	audioIcon = (ImageView) view.findViewById(R.id.session_manager_audio);
        	
        	controlIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.info("ParticipantList::ControlGrabIcon onClick");
					// Both checks cover taps that come before any bind or before a listener is
					// set; such taps are only logged.
					if (participant != null && itemClickListener != null) {
						itemClickListener.onControlClick(participant);
					}
				}
			});
        	
        	audioIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LOG.info("ParticipantList::AudioMuteIcon onClick");
					if (participant != null && itemClickListener != null) {
						itemClickListener.onAudioClick(participant);
					}
				}
			});
        }
        
        /**
         * Rebinding changes which participant the click handlers report, so a recycled row never
         * reports the person it showed before.
         */
        public void bind(Participant p) {
        	participant = p;
        	nameView.setText(p.getName());
        	nameView.setActivated(p.isHost());
        	controlIcon.setActivated(p.isControl());
			// INVISIBLE instead of GONE keeps the row's layout the same whether or not the
			// participant has control.
			controlIcon.setVisibility(p.isControl()?View.VISIBLE:View.INVISIBLE);
			audioIcon.setActivated(p.isAudio());
        }
	}
	
}
