/*
 * Collects every ServerBean announced for one machine, keyed by IP and port, and keeps one of them
 * as the preferred entry used for display, sorting, filtering and waking. The constructor reads
 * the machine's saved resolution, touch mode and Wake-on-LAN targets from a ServerDatabase opened
 * at storePath, then passes the first bean through addOrUpdate. addOrUpdate records new WOL
 * targets, stores the bean and reruns updateBest. getBest stamps the saved settings onto the
 * preferred bean, and the comparators and filters all read through it.
 */
package com.galsario.remote.serverlist;

import android.content.Context;
import android.os.SystemClock;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.WOLDataBean;
import com.galsario.remote.player.SessionEventHandler.TouchMode;
import com.galsario.remote.progress.WakeAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerListItem {
    //logger in static 
    private static final Logger LOG = LoggerFactory.getLogger( "ST-Probe" );
    /**
     * Shared by every ServerDatabase opened in this class, so set it before the first item is
     * built for all items to use the same store.
     */
    private static String storePath = null;

    //variables in class 
    private Map<String, ServerBean> items;
    /**
     * Preferred entry chosen by updateBest through priorityTable; it stays null until the first
     * bean is added and again after findBest on an empty map.
     */
    private ServerBean best;
    private long lastUpdateTime;
    private boolean ready;
    private String sessionKey;
    private boolean wakeSent = false;
    private String macUid;
    private String resolution;
    private TouchMode touchMode; 

    /**
     * Wake-on-LAN targets loaded from the database for macUid; addOrUpdate reloads it after saving
     * so it matches what was stored.
     */
    private List<WOLDataBean> wolList = null;
    
    public static void setStorePath(  String path )
    {
        ServerListItem.storePath = path;
    }
    
    public ServerListItem( Context context , ServerBean bean ){
        this.items = new HashMap<String, ServerBean>();
        this.best = null;
        
        //load the stored settings and WOL data of this machine
        this.macUid = bean.getMacUid() ;
        final ServerDatabase db  = new ServerDatabase();
        db.open( context , storePath );  
        this.resolution = db.getResolution( macUid );
        if ( this.resolution == null )
            this.resolution = "server_native";

        try
        {
            // The touch mode is stored as an ordinal; a value outside the enum's range, or any
            // failure reading it, falls back to UNDEFINED_MODE.
            this.touchMode = TouchMode.values() [ db.getTouchMode( macUid ) ];
        }
        catch( Exception ex )
        {
            this.touchMode = TouchMode.UNDEFINED_MODE;
        }

        wolList = new ArrayList<WOLDataBean>(); 
        List<WOLDataBean> readedList = db.getWolData( macUid );
        if (readedList != null)
        {
            wolList = readedList;
        }

        db.close();
        // This must run last: addOrUpdate reads wolList and macUid, which are only ready at this
        // point.
        this.addOrUpdate( bean , context );
    }
	
	
	public String getSessionKey() {
		return sessionKey;
	}

	public boolean getReady() {
		return ready;
	}

	public boolean getWakeSent() {
		return wakeSent;
	}

	public void setWakeSent(boolean wakeSent) {
		this.wakeSent = wakeSent;
	}

	public String getResolution() {
		return resolution;
	}

	/**
	 * The new value is saved under macUid at once, so the next item built for this machine reloads
	 * it in its constructor.
	 */
	public void setResolution( String resolution , Context context ) 
	{
		this.resolution = resolution;
		final ServerDatabase db  = new ServerDatabase();
		db.open( context , storePath );  
		db.saveResolution( macUid , resolution );
		db.close();
	}

	public TouchMode getTouchMode() 
	{
		return touchMode;
	}

	public void setTouchMode( TouchMode touchMode, Context context) 
	{
		this.touchMode = touchMode;
		final ServerDatabase db  = new ServerDatabase();
		db.open( context , storePath );  
		db.saveTouchMode( macUid , touchMode.ordinal() );
		db.close();
	}

	public long getLastUpdateTime(){
        return lastUpdateTime;
    }
    
	public void clear(){
        synchronized ( items ){
            this.items.clear();
        }
    }

	/**
	 * A bean with the same IP and port replaces the earlier one, so the map holds one entry per
	 * address.
	 */
	public void addOrUpdate( ServerBean bean , Context context ){
        String itemKey = this.buildKey( bean );
		//store the item's address as WOL data if it is not known yet
		if ( ( bean.getMacOnline() ) && ( bean.getMacWorkType() != 2 ) && ( bean.getMacNetDevType() == 0 ) && bean.getMacHWAddr() != null )
		{
			// Only an online bean whose work type is not 2, whose net device type is 0 and that
			// has a hardware address becomes a stored WOL target, and only when no existing entry
			// isSame it.
			Boolean exist = false;
			for( int i = 0 ; i < wolList.size() ; i ++ )
			{
				if ( wolList.get( i ).isSame( bean ))
				{
					exist = true;
					break;
				}
			}
			
			if ( !exist )
			{
		        //we need to update the wol db
		        ServerDatabase db  = new ServerDatabase();
		        db.open( context , storePath );
		        db.saveWolData( macUid, bean.getMacHWAddr() , bean.getMacIP() , bean.getMacPort() );
		        // The list is read back from the database rather than appended to in memory; if
		        // the read returns null the old list is kept.
		        List<WOLDataBean> readedList = db.getWolData( macUid );
		        if (readedList != null)
		            wolList = readedList;
		        db.close();
			}
		}
        
        // The online flag is sticky: once an entry at this address was online, later offline
        // reports are still marked online until clear() empties the map.
        ServerBean oldItem = this.items.get( itemKey );
		if( oldItem != null )
            if ( oldItem.getMacOnline() )
                bean.setMacOnline( true );
            
        this.items.put(itemKey, bean);
        // elapsedRealtime counts from boot and is not changed by wall-clock adjustments, so
        // callers can compare update ages safely.
        this.lastUpdateTime = SystemClock.elapsedRealtime();
        this.updateBest(bean);
    }

	/**
	 * Recomputes from scratch over a snapshot of the map, so a best whose entry was cleared is
	 * dropped; an empty map yields null.
	 */
	public ServerBean findBest(){
        this.best = null;

        ArrayList<ServerBean> itemValues;
        synchronized (items){
            itemValues = new ArrayList<ServerBean>( items.values() );
        }
        for (ServerBean item : itemValues) {
            this.updateBest(item);
        }
        return best;
    }
	
	/**
	 * Mutates the preferred bean by writing the saved resolution and touch mode into it before
	 * returning it; returns null if nothing has been added.
	 */
	public ServerBean getBest(){
        this.applySettings(best);
        return best;
    }
	 
	private void applySettings(ServerBean bean) {
        if (bean != null) {
            if (resolution != null) {
            	bean.setMacResolution(resolution);
            }
            if (touchMode != null) {
                bean.setMacSessionTouchMode(touchMode);
            }
        }
    }
	
	@Override
	public String toString()
	{
        StringBuffer buffer = new StringBuffer();
        if(this.best==null){
            buffer.append("null");
        }else{
            buffer.append( this.best.getMacOnline() ? "online" : "offline" );
            buffer.append(this.best.toLessString());
        }
        buffer.append(" size:"+items.size());
        
        int i = 0;
        for ( Map.Entry<String , ServerBean> entry : items.entrySet() )
        {
            buffer.append( " item[" + i + "]:"+ entry.getValue().toLessString() );
            ++i;
        }
        
        return  buffer.toString();
    }
	
    /**
     * Needs a non-null best.
     */
    public boolean isSameAsBest( ServerBean bean ){
        return best.isSameUid(bean);
    }
    
    /**
     * With a non-null offline best, a stored WOL target is enough; otherwise a net device type of
     * 0 on the best or on any item in the map decides.
     */
    public boolean isWakeable()
    {
        /*
         a device can be woken up if it is not online and
         1. there is stored WOL data, or
         2. there is an item with net device type 0 in the list
         */
        if (( best != null ) && ( best.getMacOnline() ))
            return false;
        if ( wolList.size() > 0 )
            return true;

        boolean canWake = ( best != null ) && ( best.getMacNetDevType() == 0 );
        if ( !canWake )
        {
            synchronized ( items )
            {
                for (Map.Entry<String, ServerBean> entry : items.entrySet())
                {
                    if (entry.getValue().getMacNetDevType() == 0)
                    {
                        canWake = true;
                        break;
                    }
                }
            }
        }

        return canWake;
    }

    public boolean canWake() {
        return this.isWakeable();
    }

    /**
     * Sends one wake packet per target and returns the agent, or returns null without sending when
     * the preferred entry is online.
     */
    public WakeAgent wakeUp( Context context )
    {
        LOG.trace( "ServerListItem::doWakeUp" );

        ServerBean best = this.getBest();
        //to avoid sending the wake signal to the machine which is already online
        if(( best != null ) && best.getMacOnline() )
        {
            return null;
        }

        WakeAgent wakeAgent = new WakeAgent( context );

        //add the items' addresses to a copy of the wolList as wake targets
        //skip the targets which are already in the list
        List<WOLDataBean> newWolList = new ArrayList<WOLDataBean>( wolList );
        // Targets are gathered in a copy so wolList itself is left unchanged; an item of net
        // device type 0 is added only if no gathered entry isSame it.
        synchronized ( items )
        {
            for ( Map.Entry<String , ServerBean> entry : items.entrySet() )
            {
                ServerBean item = entry.getValue();
                if ( item.getMacNetDevType() == 0 )
                {
                    Boolean exist = false;
                    for ( int i = 0 ; i < newWolList.size() ; i ++ )
                    {
                        if ( newWolList.get( i ).isSame( item ))
                        {
                            exist = true;
                            break;
                        }
                    }

                    if ( !exist )
                    {
                        newWolList.add( new WOLDataBean(  item.getMacHWAddr(), item.getMacIP(), item.getMacPort()  ) );
                    }
                }
            }
        }

        for ( int i = 0 ; i < newWolList.size() ; i ++ )
        {
            WOLDataBean target = newWolList.get( i );
            wakeAgent.sendWakePacket( target.getMACAddress(), target.getIPAddress(), target.getPort() );
        }

        return wakeAgent;
    }
   
    /**
     * Joins IP and port with a colon, so the same IP on two ports gives two separate entries.
     */
    private String buildKey(ServerBean bean){
    	 return String.format( "%s:%d", bean.getMacIP(), bean.getMacPort() );
    }
    
    /**
     * priorityTable[current][candidate] says whether the candidate replaces the current best. For
     * example, a best of work type 2 and online (index 2) is replaced by an online bean of another
     * type (index 0), since row 2 column 0 is true.
     */
    private synchronized void updateBest(ServerBean newItem){
    	if(best == null){
    		best = newItem;
    	}else if(priorityTable[priorityIndex(best)][priorityIndex(newItem)]){
    		// Between two work type 2 beans, a local relay best is kept over a candidate that is
    		// not a local relay, even where the table would replace it.
    		if(best.getMacWorkType()==2&&newItem.getMacWorkType()==2&&best.isLocalRelay()&&!newItem.isLocalRelay()){
    			return;
    		}
    		best = newItem;
    	}
    }
     
    public static class ServerNameComparator implements  java.util.Comparator
    {
        @Override
        public int compare(Object left, Object right){
            return this.compareByName((ServerListItem) left, (ServerListItem) right);
        }

        /**
         * Sorts online items before offline ones, then by name ascending ignoring case; both items
         * need a non-null best.
         */
        public int compareByName(ServerListItem item1 , ServerListItem item2)
        {
            ServerBean target1 = item1.getBest();
            ServerBean target2 = item2.getBest();

            //1. confirm the target
            String device1 = target1.getMacName();
            String device2 = target2.getMacName();

            //2. prefer the online
            if ( target1.getMacOnline() != target2.getMacOnline() )
            {
                if ( target1.getMacOnline() ) {
                    return -1;
                }
                else if ( target2.getMacOnline() )
                {
                    return 1;
                }
            }

            //3. A~Z
            if (device2.compareToIgnoreCase(device1) < 0)
                return 1;
            // device2 sorting before device1 returns 1, which places item1 after item2, giving A
            // to Z order.
            if (device2.compareToIgnoreCase(device1) > 0)
                return -1;

            return 0;
        }
    }
   
    public static class ServerItemComparator implements  java.util.Comparator
    {

        @Override
        public int compare(Object left, Object right){
            return this.compareItems((ServerListItem) left, (ServerListItem) right);
        }

        /**
         * Orders online first, then non-groups before groups, then by RDP type, then by name; both
         * items need a non-null best.
         */
        public int compareItems(ServerListItem item1 , ServerListItem item2)
        {
            ServerBean target1 = item1.getBest();
            ServerBean target2 = item2.getBest();

            //1. confirm the target
            String device1 = target1.getMacName();
            String device2 = target2.getMacName();

            //2. prefer the online
            if ( target1.getMacOnline() != target2.getMacOnline() )
            {
                if ( target1.getMacOnline() ) {
                    return -1;
                }
                else if ( target2.getMacOnline() )
                {
                    return 1;
                }
            }

            //3. groups last
            if ( target1.isGroup() != target2.isGroup() )
                return target1.isGroup() ? 1 : -1;

            //4. prefer the smaller RDP type
            int targetType1 = target1.getMacRDPType();
            int targetType2 = target2.getMacRDPType();

            // Equal types, or both above 1, fall through to the name. Otherwise the smaller type
            // comes first: types 0 and 3 return -1 for the item with type 0, while types 2 and 3
            // are ordered by name.
            if ( targetType1 == targetType2 )
               ;
            else if ( ( targetType1 > 1 ) && ( targetType2 > 1 ))
                ;  /* both large the limit , need to compare the device name */
            else
                return ( targetType1 >= targetType2 ? 1 : -1 );  /* smaller prefer*/

            //device name
            if (device2.compareToIgnoreCase(device1) < 0)
                return 1;
            if (device2.compareToIgnoreCase(device1) > 0)
                return -1;

            return 0;
        }
    }
    
    /**
     * Rows index the current best and columns the candidate, both through priorityIndex. Row 0 is
     * never replaced, no candidate at index 3 ever wins, and a candidate in the same class as the
     * best wins at index 1 and 2 only.
     */
    private static final boolean[][] priorityTable = {
    	{ false, false, false, false },
    	{ true, true, true, false },
    	{ true, false, true, false },
    	{ true, true, true, false }
    };

    /**
     * Bit 0x02 marks work type 2 and bit 0x01 marks offline. For example, an offline bean of work
     * type 2 gives 0x02 | 0x01 = 3, and an online bean of another type gives 0.
     */
    public static int priorityIndex(ServerBean bean){
    	return (( 2 == bean.getMacWorkType() ) ? 0x02 : 0) | (( bean.getMacOnline() ? 0 : 0x01)) ;
    }
    
    public static class OfflineFilter extends ItemFilter 
    {

		public OfflineFilter() {
			super();
		}
		public OfflineFilter(ItemFilter filter) {
			super(filter);
		}
		public OfflineFilter(boolean inverted) {
			super(inverted);
		}
		@Override
		protected boolean matches(Object object) {
			return isOffline((ServerListItem)object);
		}
		/**
		 * An item without a preferred bean counts as offline.
		 */
		protected boolean isOffline(ServerListItem item){
    		final ServerBean targetServerBean = item.getBest();
    		return ( null == targetServerBean ) ||( !targetServerBean.getMacOnline() );
    	}
    }
    
    public static class RdpModeFilter extends ItemFilter 
    {
    	private int mode = 0;
    	public RdpModeFilter() {
			super();
		}
		public RdpModeFilter(ItemFilter filter) {
			super(filter);
		}
		public RdpModeFilter(boolean inverted) {
			super(inverted);
		}
		@Override
		protected boolean matches(Object object) {
			return matchesMode((ServerListItem)object);
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		/**
		 * An item without a preferred bean matches any mode.
		 */
		protected boolean matchesMode(ServerListItem item){
    		final ServerBean targetServerBean = item.getBest();
    		if(null == targetServerBean){
    			return true;
    		}
    		// Mode 3 keeps RDP types other than 1, mode 4 keeps types 0 and 1 and below, mode 1
    		// keeps groups and mode 2 keeps non-groups; any other mode, including the default 0,
    		// matches nothing.
    		switch(mode)
    		{
    		case 3:
    			return targetServerBean.getMacRDPType() != 1;
    		case 4:
    			return targetServerBean.getMacRDPType() <= 1;
    		case 1:
    			return targetServerBean.isGroup();
    		case 2:
    			return !targetServerBean.isGroup();
    		}
    		return false;
    	}
    }
}
