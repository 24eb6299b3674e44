/*
 * Keeps the list of reachable remote servers for the current account and fills it in probe rounds
 * from three sources: a local Wi-Fi probe, a handshake against saved addresses, and a cloud login
 * that returns the registered server list. The local and saved-address probes run on their own
 * threads. Each source reports back through one Handler, which clears that source's bit in a
 * shared ProbeRound. When no bits remain, the handler closes the round, drops stale entries and
 * notifies observers with "probe-finished". A native reader thread, started by onStart, posts each
 * server item it receives, and the handler merges it with cloud registration data before adding it
 * to probeResults.
 */
package com.galsario.remote.serverlist;

import android.content.Context;
import android.database.DataSetObservable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.remote.JNILib;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.GroupBean;
import com.galsario.remote.bean.IPPortPairBean;
import com.galsario.remote.bean.SettingsBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.crypto.DigestUtil;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.FulongFeaturesTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.LoginTask;
import com.galsario.remote.fulong.xml.FulongStreamers;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StXMLParser;
import com.galsario.remote.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ServerListManager extends Observable {
	private static ServerListManager instance = null;
	private static final Logger LOG = LoggerFactory.getLogger("ST-Probe");
	
	/**
	 * Set by startProbe and cleared only when the handler closes the round; while it is set,
	 * startProbe returns at once, so a source that never reports keeps any new round from
	 * starting.
	 */
	private boolean probing = false;
	private ProbedServerThread probeThread = null;
	private final Context context;
	private final FulongSettings fulongClient;
	
	/**
	 * Bit flags, one per probe source, combined in a ProbeRound; a round closes when its flags
	 * reach FLAG_NONE.
	 */
	private static final int FLAG_NONE = 0;
	private static final int FLAG_LOCAL = 1;
	private static final int FLAG_CLOUD = 2;
	private static final int FLAG_EXTRA = 4;

	private static final int MSG_PROBE_OVER = 0;
	private static final int MSG_SERVER_UPDATE = 1;
	private static final int MSG_PROBE_LIST = 2;
	
	private static final String CLOUD_PROBE_TAG = "[CloudProbe]";
	private static final String LOCAL_PROBE_TAG = "[LocalProbe]";
	private static final String EXTRA_PROBE_TAG = "[ExtraProbe]";

	private final ServerDatabase store = new ServerDatabase();
	private String account;// check for account changed
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * Guarded by explicit synchronized blocks, because both the handler and findProbeResult
	 * callers walk it; every iteration in this class holds its lock.
	 */
	private final List<ServerListItem> probeResults = new Vector<ServerListItem>();
	private final List<ServerBean> registeredServers = new ArrayList<ServerBean>();// save current registered server
	/**
	 * Built by onStart from addresses saved in ServerDatabase; startProbe hands these beans to
	 * ExtraAddIpThread.
	 */
	private final List<ServerBean> cachedServers = new ArrayList<ServerBean>();
	/**
	 * Tracks which sources of one round are still outstanding and when the round began. Example: a
	 * full non-STA probe starts with LOCAL|EXTRA|CLOUD = 7; local finishing leaves 6, extra leaves
	 * 2, and cloud leaves 0, which closes the round.
	 */
	class ProbeRound {
		private int flags;
		private long timestamp;

		public ProbeRound(int flag, long timestamp) {
			// flags starts at 0, so this simply sets it to flag.
			this.flags |= flag;
			this.timestamp = timestamp;
		}

		public int clearFlags(int flag) {
			flags = (flags & ~flag);
			return flags;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return "<mFlag:" + Integer.toHexString(flags) + " mTimestamp:"
					+ timestamp + ">";
		}
	}
	/**
	 * Built without a Looper argument, so messages run on the Looper of the thread that constructs
	 * the manager; all list merging and observer notification happen there.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROBE_OVER:
				ProbeRound ctx = (ProbeRound) msg.obj;
				int flag = msg.arg1;
				LOG.trace("ServerListManager::handleMessage MSG_PROBE_OVER flag:" +flag+ " ctx:"+ctx);
				
				// Only the message that clears the last outstanding bit closes the round; earlier
				// ones just shrink the flag set.
				if (ctx.clearFlags(flag)==FLAG_NONE){
					LOG.trace("ServerListManager::handleMessage MSG_PROBE_OVER");				
					synchronized (probeResults) {
						for ( Iterator<ServerListItem> it = probeResults.iterator(); it.hasNext(); )
						{
							final ServerListItem item = it.next();
							item.findBest();
							// An entry whose last update is older than the round's start timestamp
							// was not heard from this round and is removed; the others send their
							// freshly chosen best bean to observers.
							if (item.getLastUpdateTime() < ctx.getTimestamp()) {
								it.remove();
							} else {
								setChanged();
								notifyObservers(item.getBest());
							}
						}
					}

					// TODO set changed & notify observers | process remove
					dataSetObservable.notifyChanged();
					probing = false;
					setChanged();
					notifyObservers("probe-finished");
					JNILib.nativeDebugDumpAlloc();
				}

				break;
			case MSG_SERVER_UPDATE:
				final ServerBean sb = (ServerBean) msg.obj;
				// Copies account-side fields from registered cloud entries with the same UID onto
				// the bean reported by native code; relay fields are copied only when address pair
				// and kind also match. The loop does not stop at the first match, so a later
				// matching entry overwrites an earlier one's values.
				synchronized (registeredServers) {
					for (ServerBean reg : registeredServers) {
						if (sb.isSameUid(reg)) {
							sb.setIsMeeting(reg.isMeeting());
							sb.setSharedToken(reg.getSharedToken());
							sb.setMacBeServerPack(reg.getMacBeServerPack());
							if (sb.isSameIpPortPair(reg) && sb.isSameKind(reg)) {
								//just set parameters that only contain in fulong server
								sb.setMacRelayKey(reg.getMacRelayKey());
								sb.setLocalRelay(reg.isLocalRelay());
							}
						}
					}
				}
				
				addServer(sb);
				break;
			case MSG_PROBE_LIST:
				// Adds each registered entry as is, without the merge used for native updates;
				// posted by processServerList once the cloud list is stored.
				synchronized (registeredServers) {
					for (ServerBean s : registeredServers)
						 addServer(s);
				}
				break;
			}
		}

		// Updates the entry whose best bean matches, or starts a new entry; either way the
		// DataSetObservable is notified once per call.
		private void addServer(final ServerBean sb) {
			final ServerListItem item = findProbeResult(sb);
			if (item != null){
				item.addOrUpdate(sb,getContext());
			}else{
				final ServerListItem slItem = new ServerListItem(getContext(), sb);
				synchronized(probeResults) {
					probeResults.add(slItem);
				}
			}
			
			dataSetObservable.notifyChanged();
		}
	};

	private Context getContext(){
		return context;
	}

	/**
	 * Creates one shared instance from the first context passed; later contexts are ignored.
	 */
	public static synchronized ServerListManager getInstance(Context context) {
		if (instance == null) {
			instance = new ServerListManager(context);
		}

		return instance;
	}

	public ServerListManager(Context context) {
		this.context = context;
		this.fulongClient = RemoteApp.getFulongClientFrom(context);
	}

	/**
	 * On an account change, empties the results. It then points ServerListItem storage and the
	 * database at this user, reloads saved addresses into cachedServers, and starts the native
	 * reader unless one is still alive.
	 */
	public void onStart() {
		String u = fulongClient.getUsername();
		if (account != u) {
			account = u; // initially non equal
			LOG.debug("ServerListManager::onStart account changed");
			clearProbeResults();
		}
		ServerListItem.setStorePath(u);
		store.open(getContext(),u);
		List<IPPortPairBean> list = store.getAddedIps();
		store.close();
		cachedServers.clear();
		if (null!=list){
			for (IPPortPairBean ipPairBean : list) {
				cachedServers.add(ipPairBean.toServerBean());
			}
		}
		
		if (probeThread == null || !probeThread.isAlive()) {
			probeThread = new ProbedServerThread();
			probeThread.start();
		}
	}
	
	public void onStop() {
	}

	/**
	 * Returns the live list, not a copy; callers that iterate it should lock it as this class
	 * does.
	 */
	public List<ServerListItem> getProbeResults() {
		return probeResults;
	}

	public DataSetObservable getDataSetObservable() {
		return dataSetObservable;
	}

	/**
	 * Looks up the entry whose best bean matches and passes it the bean's touch mode; the bean
	 * must already match an entry, since the lookup result is used directly.
	 */
	public void refreshServer(ServerBean bean) {
		findProbeResult(bean).setTouchMode(bean.getMacSessionTouchMode(), getContext());
	}

	/**
	 * Stores the cloud list in registeredServers, then runs the cloud handshake synchronously on
	 * the caller's thread. Groups are kept without the UID and IP checks that servers must pass,
	 * and servers skipped by those checks are also left out of the handshake.
	 */
	private void processServerList(List<ServerBean> servers) {
		if (servers == null || servers.size() == 0)
			return;
		
		final List<ServerBean> cloudProbeCandidates = new ArrayList<ServerBean>();

		for (final ServerBean bean : servers) {
			if (bean.isGroup()) {// not server, a group
				synchronized (registeredServers) { registeredServers.add(bean); }
			} else {
				if (TextUtils.isEmpty(bean.getMacUid())) {
					LOG.warn("Skip empty UUID server name=" + bean.getMacName());
					continue;
				}

				if (TextUtils.isEmpty(bean.getMacIP()))
					continue;
				
				LOG.debug("[onGetRegistedList]" + bean.toLessString());
				
				synchronized (registeredServers) { registeredServers.add(bean); }
			}

			// online servers of work type 2 are probed via the cloud list
			if (bean.getMacServerStatus() && bean.getMacWorkType() == 2)
				cloudProbeCandidates.add(bean);
		}
		
		// Posted before the handshake starts, so registered entries can reach the list while the
		// handshake runs.
		handler.obtainMessage(MSG_PROBE_LIST).sendToTarget();
		
		//Do CloudProbe
		LOG.debug(CLOUD_PROBE_TAG+"+ <Count:"+cloudProbeCandidates.size() + ">");
		// liteHandshake only checks these bytes for being non-empty, so an empty username skips
		// the handshake.
		final byte[] data = fulongClient.getUsername().getBytes();
		final ServerBean[] beans = liteHandshake(cloudProbeCandidates, 
				15, 
				true, data);
		logProbeResults(cloudProbeCandidates, beans, CLOUD_PROBE_TAG);
		LOG.debug(CLOUD_PROBE_TAG + "- <Count:" + cloudProbeCandidates.size() + "> <Size:" + (beans!=null?beans.length:0)+ ">");
	}

	/**
	 * At debug level only, logs each returned bean as a success and each input with no returned
	 * bean of the same UID, address pair and kind as a failure. A null input list, as the local
	 * probe passes, logs successes only.
	 */
	private void logProbeResults(final List<ServerBean> items, final ServerBean[] result, final String tag) {
		if (!LOG.isDebugEnabled())
			return;

		if (result!=null){
			for (ServerBean bean : result){
				LOG.debug(tag + ":"+bean.toLessString() + " [Succ]");
			}
		}
		
		if (items !=null ){
			int found;
			for (final ServerBean bean : items){
				found = 1;
				if (result!=null){
					for (ServerBean pb: result){
						if (bean.isSameUid(pb) && bean.isSameIpPortPair(pb) && bean.isSameKind(pb)){
							found =0;
							break;
						}		
					}
				}
				if (1 == found){
					LOG.debug(tag + ":"+bean.toLessString() + " [Fail]");
				}
							
			}
		}
	}
	
	 /**
	  * Moves a bean from the reader thread to the handler, so merging and list changes happen on
	  * the handler's thread.
	  */
	 private void postServerUpdate(ServerBean bean) {
		 handler.obtainMessage(MSG_SERVER_UPDATE, bean).sendToTarget();
	 }

	/**
	 * Pulls server items from native code until nativeGetServerItem returns false or the thread is
	 * interrupted; items without a UID are skipped.
	 */
	private class ProbedServerThread extends ThreadHelper {
		public void run() {
			while (!isInterrupted()) {
				ServerBean bean = new ServerBean();
				if (!JNILib.nativeGetServerItem(bean)) {
					break;
				}

				if (TextUtils.isEmpty(bean.getMacUid())) {
					LOG.warn("GetProbedServerInfoThread::run skip server:" + bean.toString());
					continue;
				}

				postServerUpdate(bean);
			}
		}
	}

	/**
	 * Linear search that returns the first entry whose best bean matches, or null.
	 */
	private ServerListItem findProbeResult(final ServerBean sb) {
		synchronized (probeResults) {
			for (final ServerListItem item : probeResults) {
				if (item.isSameAsBest(sb)) {
					return item;
				}
			}
		}

		return null;
	}

/******************Probe*******************************/

	public void startProbe(boolean localProbeOnly) {
		// Starts one probe round. Items are emptied but kept, registered servers are dropped until
		// the cloud list refills them, and each enabled source is launched.
		if (probing)
			return;

		// An STA product has no local probe, so a local-only request has nothing to run.
		if (localProbeOnly && ProductPolicy.ProductPolicyHolder.isStaProduct())
			return;

		// Items are cleared rather than removed, so an item updated during the round survives the
		// timestamp check when the round closes.
		synchronized (probeResults) {
			for (final ServerListItem item : probeResults) {
				item.clear();
			}
		}

		// clear registered server
		synchronized(registeredServers){
			registeredServers.clear();
		}
		
		probing = true;

		// Non-STA products add the local and extra bits, and the cloud bit is added unless
		// localProbeOnly is set. Example: an STA product with localProbeOnly false gets flags 2,
		// so only the cloud callback closes the round.
		int probeFlag = FLAG_NONE;
		if (!ProductPolicy.ProductPolicyHolder.isStaProduct()) {
			probeFlag |= FLAG_LOCAL;
			probeFlag |= FLAG_EXTRA | FLAG_EXTRA;
		}
		
		if (!localProbeOnly) {
			probeFlag |= FLAG_CLOUD;
		}

		// elapsedRealtime marks the round start that the closing step compares with item update
		// times.
		ProbeRound ctx = new ProbeRound(probeFlag,
				SystemClock.elapsedRealtime());

		if (!ProductPolicy.ProductPolicyHolder.isStaProduct()) {
			LocalProbeThread local = new LocalProbeThread();
			local.setProbeRound(ctx);
			local.start();
			
			ExtraAddIpThread advanced = new ExtraAddIpThread();
			advanced.setProbeRound(ctx);
			// The thread copies the references into its own list, so its removals leave
			// cachedServers intact, but updateMacIP changes the same bean objects.
			advanced.addServers(cachedServers);
			advanced.start();
		}
		
		if ( !localProbeOnly )
			fetchServerList(ctx);
	}
		
	/**
	 * Runs the local probe, then always reports FLAG_LOCAL, because doLocalProbe catches its own
	 * exceptions and returns early on an empty username.
	 */
	private class LocalProbeThread  extends ThreadHelper{
		private ProbeRound ctx;
		
		public void setProbeRound(ProbeRound ctx){
			this.ctx = ctx;
		}
		
		@Override
		public void run(){
			final String username = fulongClient.getUsername();
			doLocalProbe(username);
			handler.obtainMessage(MSG_PROBE_OVER, FLAG_LOCAL, 0, ctx).sendToTarget();
		}
	}
	
	private class ExtraAddIpThread extends ThreadHelper{
		private ProbeRound ctx;
		private List<ServerBean> servers = new ArrayList<ServerBean>();
		
		public void setProbeRound(ProbeRound ctx){
			this.ctx = ctx;
		}
		
		public void addServers(List<ServerBean> servers){
			for (ServerBean bean: servers){
				this.servers.add(bean);
			}
		}
		
		@Override
		public void run(){
			// Refreshes each saved address's IP and drops beans left without one before the
			// handshake; the trace line still runs for dropped beans.
			for ( final Iterator<ServerBean> it = servers.iterator(); it.hasNext(); )
			{
				final ServerBean bean = it.next();
				bean.updateMacIP();
				if (TextUtils.isEmpty(bean.getMacIP()))
					it.remove();
				
				LOG.trace("AdvancedAddIpThread::run" + bean.toString());
			}
			LOG.debug(EXTRA_PROBE_TAG +"+ <Count:"+servers.size() + ">");
			
			final byte[] data = fulongClient.getUsername().getBytes();
			final ServerBean[] beans = liteHandshake(servers, 
					15, 
					true, data);
			logProbeResults(servers, beans, EXTRA_PROBE_TAG);
			LOG.debug(EXTRA_PROBE_TAG + "- <Count:"+servers.size() + "> <Size:" + (beans!=null?beans.length:0)+ ">");
			//TODO: notify ui probing stoped

			handler.obtainMessage(MSG_PROBE_OVER, FLAG_EXTRA, 0, ctx).sendToTarget();
		}
	}
	
	/**
	 * Empties the results and signals notifyInvalidated rather than notifyChanged.
	 */
	public void clearProbeResults() {
		synchronized(probeResults){
			probeResults.clear();
		}
		dataSetObservable.notifyInvalidated();
	}

	/**
	 * Hashes the username with SHA-1 and probes from the Wi-Fi connection's current address. A
	 * failed hash leaves null, which is still passed to the native probe, and the returned beans
	 * are only logged.
	 */
	private void doLocalProbe( String username ) {
		if ( username == null || username.length() == 0) {
			LOG.trace("ServerListManager::doProbeServer- user name empty");
			return;
		}

		byte[] lhs_username_sha1 = null;
		try {
			lhs_username_sha1 = DigestUtil.sha1(username.getBytes());
		} catch ( Exception e ) {
		}
		
		try {
			final WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			final int ip = wifiInfo.getIpAddress();
			final String ipAddr = NetworkHelper.ipToString(ip);
			LOG.debug(LOCAL_PROBE_TAG +"+ <Addr:"+ipAddr + ">");
			
			final ServerBean[] beans = JNILib.nativeLocalProbeServer( ip, 15, lhs_username_sha1 );
			logProbeResults(null, beans, LOCAL_PROBE_TAG);
			LOG.debug(LOCAL_PROBE_TAG +"- <Size:"+ (beans!=null?beans.length:0)+ ">");
		}
		catch ( Exception e ) {
			LOG.error("ServerListManager::doProbeServer", e);
		}
	}

	/**
	 * Returns null without calling native code when the list or the data is empty. The data is
	 * checked but not passed on, while count and hasDummy go straight to nativeLiteHandshake.
	 */
	public static ServerBean[] liteHandshake(final List<ServerBean> items, final int count, final boolean hasDummy, final byte[] lhs_username_sha1) {
		if (items == null || items.size() == 0)
			return null;

		if (lhs_username_sha1 == null || lhs_username_sha1.length == 0)
			return null;

		final ServerBean[] probeArray = items.toArray(new ServerBean[items.size()]);
		return JNILib.nativeLiteHandshake(probeArray, count, hasDummy);
	}
	
	/**
	 * Starts the features task and a login task. The login's finishing callback either processes
	 * the returned streamer lists or forwards the task to observers, then reports FLAG_CLOUD.
	 */
	private void fetchServerList(final ProbeRound ctx) {
		new FulongFeaturesTask(fulongClient).start();
		// scOnly is true exactly when Common.isUseSc returns false.
		final boolean scOnly = !Common.isUseSc(getContext());
		// Colons are stripped, so "02:00:00:00:00:00" becomes "020000000000".
		final String mac = NetworkHelper.getMacAddress(context, "02:00:00:00:00:00").replaceAll("[:]", "");
		final LoginTask login = new LoginTask(fulongClient, mac, scOnly);
		login.setResultListener(new FulongTask.TaskResultListener() {

			@Override
			public void onTaskResult(FulongTask first, int result, boolean finished) {
				// Callbacks with finished false do nothing, so only the finishing callback clears
				// the cloud bit.
				if (finished) {
					// Only result 2 of the finished chain carries the streamer lists. Any other
					// result goes straight to observers.
					if ( result == 2 ) {
						final FulongStreamers streamers = ((LoginTask) first).getStreamers();
						// The policy's idle limit, in minutes, is what the desktop's idle timer reads.
						Common.getPreferences(context).edit()
								.putInt(SettingsBean.SESSION_IDLE, ((LoginTask) first).getSessionIdle()).apply();

						// Groups are appended among the servers; processServerList tells them
						// apart by isGroup.
						final List<ServerBean> servers = StXMLParser.convertServers(streamers.getServers(), fulongClient, false);
						final List<GroupBean> groups = StXMLParser.convertGroups(streamers.getGroups());
						final List<ServerBean> shared = StXMLParser.convertServers(streamers.getSharedServers(), fulongClient, false);
						
						List<ServerBean> beans = new ArrayList<ServerBean>();
						if (servers != null)
							beans.addAll(servers);
						if (groups != null)
							beans.addAll(groups);
						if (shared != null)
							beans.addAll(shared);
	
						// The cloud handshake finishes inside this call, so the FLAG_CLOUD message
						// below is posted only after it completes.
						processServerList(beans);
					}
					else {
						setChanged();
						notifyObservers(first);
					}
					// Posted once the chain has finished, whatever its result, so the cloud bit is
					// cleared once.
					handler.obtainMessage(MSG_PROBE_OVER, FLAG_CLOUD, 0, ctx).sendToTarget();
				}
			}
		});
		login.start();
	}

}
