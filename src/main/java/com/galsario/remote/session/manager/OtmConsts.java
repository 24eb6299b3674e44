/*
 * Holds control identifiers, flag bit values and the session-info record parsed from a session
 * command's payload. SessionInfo reads its fields from that payload at fixed offsets, and
 * Participant.getFlags builds its bitmask from FLAG_2 and FLAG_4.
 */
package com.galsario.remote.session.manager;

import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.utils.TypeConversion;

public class OtmConsts {

	public enum OTM_CLIENT_CONTROL_ENUM {
		OTM_CONTROL_GRAB_INPUT, 
		OTM_CONTROL_INPUT_STATE,
		OTM_CONTROL_SESSION_TERMINATE, 
		OTM_CONTROL_SESSION_START,
		OTM_CONTROL_AUDIO_STATE,
		OTM_CONTROL_WB_STATE,
		OTM_CONTROL_FEATURE,
		OTM_CONTROL_MULTI_INPUT,
		OTM_CONTROL_SESSION_MGR,
		OTM_CONTROL_GRAB_INPUT2
	}
	
	public static class FeatureFlags {
        public static final int FLAG_1 = 0x00000001;
        public static final int FLAG_2 = 0x00000002;
        public static final int FLAG_4 = 0x00000004;
        public static final int FLAG_8 = 0x00000008;
    }
	
	public static class ControlFlags {
        public static final int FLAG_1 = 0x00000001;
    }

	public static abstract class SessionInfoBase {
		public abstract byte[] toBytes();
	}
	
    public static class SessionInfo extends SessionInfoBase {
        public byte name[] = new byte[32];
        public byte srcId = 0;
		public int featureSet1 = 0;
		public int featureSet2 = 0;
		public int featureSet3 = 0;
        public int featureSet4 = 0;
        public byte reserved[] = new byte[3];
        
        public SessionInfo() {
        }
    	
    	
		/**
		 * Reads a 52-byte layout: the name at 0-31, srcId at 32, the four 4-byte feature sets at
		 * 33, 37, 41 and 45, and reserved at 49-51. A null payload leaves every field at its
		 * default. A payload shorter than 52 bytes makes the constructor throw, at the latest in
		 * the final copy.
		 */
		public SessionInfo(SessionCmdBean sessionCmd) {
			byte[] res;
			int	   offset = 0;

			res = sessionCmd.getRes();
			if (null != res) {
				System.arraycopy(res, offset, this.name, 0, this.name.length);
				offset += this.name.length;
				this.srcId = res[offset];
				offset += 1;
				this.featureSet1 = TypeConversion.bytesToInt(res, offset);
				offset += 4;
				this.featureSet2 = TypeConversion.bytesToInt(res, offset);
				offset += 4;
				this.featureSet3 = TypeConversion.bytesToInt(res, offset);
				offset += 4;
				this.featureSet4 = TypeConversion.bytesToInt(res, offset);
				offset += 4;
				System.arraycopy(res, offset, this.reserved, 0, this.reserved.length);
				offset += this.reserved.length;
			}
		}

		public byte[] toBytes() {
			return null;
		}

        public String toString() {
        	StringBuffer sb = new StringBuffer();

   		 	// The name bytes are decoded with the platform default charset, and any trailing zero
   		 	// padding is kept in the text.
   		 	sb.append(" name:"+ new String(this.name))
        	  .append(" srcId:"+ this.srcId)
        	  .append(" featureSet1:"+ this.featureSet1)
        	  .append(" featureSet2:"+ this.featureSet2)
        	  .append(" featureSet3:"+ this.featureSet3)
        	  .append(" featureSet4:"+ this.featureSet4)
        	  .toString();

   		 	return sb.toString();
        }
    }
}
