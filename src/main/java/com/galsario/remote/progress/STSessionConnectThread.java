/*
 * Makes one remote-session connection attempt on its own thread and reports the outcome to a
 * single listener. setBeans must be called before start, because run dereferences the server bean;
 * the listener is optional. run drives connectFlow, which first waits for the native session to go
 * idle. It then runs checks in a fixed order (group server refresh, shared-link auth, bean
 * validity, password presence, relay ability) before connecting directly or through the retrying
 * pre-login path; a failing step sets resultCode and returns early. Steps rewrite a private clone
 * of the server bean as they resolve addresses and keys, and interrupt cancels any pending task so
 * that a blocked step can return.
 */
package com.galsario.remote.progress;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.remote.JNILib;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.GroupBean;
import com.galsario.remote.bean.ProgressStateBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.ServerStatusBean;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.CodeSubmitTask;
import com.galsario.remote.fulong.task.FulongFeaturesTask;
import com.galsario.remote.fulong.task.FulongRelayTask;
import com.galsario.remote.fulong.task.FulongServerTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.FulongTaskFuture;
import com.galsario.remote.fulong.task.ServiceInfoTask;
import com.galsario.remote.fulong.xml.FulongRelayXML;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.serverlist.ServerListManager;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StKeyManager;
import com.galsario.remote.utils.StXMLParser;
import com.galsario.remote.utils.ThreadHelper;
import com.galsario.remote.utils.TypeConversion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STSessionConnectThread extends ThreadHelper {
	public interface OnStateChangedListener {
		void onStateChanged(ProgressStateBean progressStateBean);
	}

	private static final Logger logger = LoggerFactory.getLogger("ST-Main");

	/**
	 * Stays 0 unless a step fails or the native connect returns a code; for example, a missing
	 * password gives -4 and a failed lookup gives 256.
	 */
	private int resultCode = 0;
	/**
	 * Starts as MSG_ERROR so that any early return from connectFlow is reported as an error; only
	 * the end of connectFlow can change it to MSG_COMPLETED.
	 */
	private int resultState = ProgressHandler.MSG_ERROR;
	/**
	 * A private clone set by setBeans; the steps mutate it, and doGetGroupServer may replace it
	 * with a clone of a resolved group member.
	 */
	private ServerBean serverBean = null;
	private ServerStatusBean serverStatus = null;
	/**
	 * Supplies the account name, password, client id and context used by the tasks and key
	 * derivations.
	 */
	private FulongSettings fulongSession = null;
	private ServerInfoBean serverInfo = null;
	/**
	 * Read once in the constructor; together with the sta product check, it enables the password
	 * match and hello-key setup in doSessionConnect.
	 */
	private boolean sessionEnabled;

	/**
	 * These task handles are kept in fields so that interrupt can cancel whichever one is pending.
	 */
	private FulongTaskFuture relayTaskExecutor = null;
	private FulongTask featureTask = null;
	private FulongTaskFuture groupTaskExecutor = null;

	protected OnStateChangedListener listener;
	private double sessionId;
	private Date startTime;
	/**
	 * Set only when the native connect returns 0, even if the resolution or version check after it
	 * then rejects the session.
	 */
	private Date endTime;

	public ServerInfoBean getServerInfo() {
		return serverInfo;
	}

	public ServerBean getServerBean() {
		return serverBean;
	}

	public ServerStatusBean getServerStatus() {
		return serverStatus;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Runs on the connect thread; if no listener is set, the result is dropped.
	 */
	protected void notifyStateChanged(ProgressStateBean state) {
		if (listener != null)
			listener.onStateChanged(state);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	private void setServerBean(ServerBean serverBean) {
		// Cloning keeps the caller's bean unchanged while the flow rewrites addresses and keys; a
		// null bean throws here.
		this.serverBean = (ServerBean) serverBean.clone();
	}

	private void setServerStatus(ServerStatusBean serverStatus) {
		this.serverStatus = serverStatus;
	}

	public void setBeans(ServerBean serverBean, ServerStatusBean serverStatus) {
		setServerBean(serverBean);
		setServerStatus(serverStatus);
	}

	/**
	 * Bit 1 is set when the option is disabled, so true gives 0 and false gives 1; the first
	 * native argument is always -1.
	 */
	private void setNativeOption(Boolean enabled) {
		int nativeOption = 0;
		if (!enabled)
			nativeOption |= 1;

		JNILib.nativeSetOption(-1, nativeOption);
	}

	private void clearMacRelayKey() {
		// clear relay info every time
		if (2 == serverBean.getMacWorkType()) {
			serverBean.setMacRelayKey("");
		}
	}

	@Override
	public void run() {
		logger.debug("SessionConnectThread::run+ Sid=" + sessionId);
		// If the thread is interrupted before run starts, the whole flow is skipped.
		if (!isInterrupted()) {
			connectFlow();
		}

		// An interrupted run reports nothing, so the stopping side alone sets the final idle
		// state; otherwise the listener receives resultState, the session id and resultCode.
		if (!isInterrupted()) {
			notifyStateChanged(new ProgressStateBean(resultState, sessionId, resultCode));
		}
		logger.debug("SessionConnectThread::run- Sid=" + sessionId);
	}

	private void connectFlow() {
		boolean status = true;

		// Returns false only when interrupted.
		if (false == waitSessionIdle()) {
			// wait session idle failed
			return;
		}

		// Skipped when serverStatus is null, when pre-login is set, or when group info is already
		// resolved; a successful refresh sets bGroupInfoReady, so it is not repeated for the same
		// status bean.
		if (!isInterrupted() && ProductPolicy.ProductPolicyHolder.isStaProduct()) {
			// need to update group server for staProduct
			if (serverBean.isGroup() && null != serverStatus && !serverStatus.bPreLogin
					&& !serverStatus.bGroupInfoReady) {
				status = doGetGroupServer();
				logger.trace("SessionConnectThread::doGetGroupServer ret=" + status + " Sid=" + sessionId);
				if (!status) {
					// get group server failed
					// 1. Fail if group server not updated
					logger.warn("SessionConnectThread::doGetGroupServer failed Sid=" + sessionId);
					return;
				}
			}
		}

		if (!isInterrupted()) {
			// check shared session is valid
			if (serverBean.isShared()) {
				// For shared servers this step already runs handshakes and rewrites the bean, so
				// the checks below see the shared target's address.
				status = doSessionSharedAuthCheck();
				if (!status) {
					// check Shared failed
					logger.warn("SessionConnectThread::doSessionSharedAuthCheck failed Sid=" + sessionId);
					return;
				}
			}
		}

		if (!isInterrupted()) {
			// check session is valid
			status = doSessionValidCheck();
			if (!status) {
				// check valid failed
				logger.warn("SessionConnectThread::doSessionValidCheck failed Sid=" + sessionId);
				return;
			}
		}

		logger.debug("SessionConnectThread::doThreadConnect, Bean=" + serverBean);

		if (!isInterrupted()) {
			// check auth
			status = doSessionForceAuthCheck();
			if (!status) {
				// check force auth failed
				logger.warn("SessionConnectThread::doSessionForceAuthCheck failed Sid=" + sessionId);
				return;
			}
		}

		// Skipped for shared and local-relay beans; for other beans of work type 2, it replaces
		// the relay key and address with a fresh lookup.
		if (!isInterrupted() && !serverBean.isShared() && !serverBean.isLocalRelay()) {
			// check relay ability
			status = doSessionRelayAbilityCheck();
			if (!status) {
				// check relay ability failed
				logger.warn("SessionConnectThread::doSessionRelayAblityCheck failed Sid=" + sessionId);
				return;
			}
		}

		// A local relay connects at once; otherwise a pre-login status takes the retrying path,
		// and everything else connects directly.
		if (!isInterrupted() && serverBean.isLocalRelay()) {
			status = doSessionConnect();
		} else if (!isInterrupted() && null != serverStatus && serverStatus.bPreLogin) {
			status = doPreLogin();
		} else if (!isInterrupted()) {
			status = doSessionConnect();
		}

		// If interrupted here, resultState keeps its default, but run sends nothing in that case
		// anyway.
		if (!isInterrupted())
			resultState = status ? ProgressHandler.MSG_COMPLETED : ProgressHandler.MSG_ERROR;
	}

	/**
	 * Polls the native session state once a second until it reports -1, then sets the native
	 * option to 0 through setNativeOption(true).
	 */
	private boolean waitSessionIdle() {
		boolean ret = false;
		logger.trace("SessionConnectThread::waitSessionIdle+ Sid=" + sessionId);
		try {
			while (!isInterrupted()) {
				int SessionST = JNILib.nativeGetSessionST();
				if (-1 == SessionST) {
					setNativeOption(true);
					ret = true;
					break;
				} else {
					Thread.sleep(1000);
					logger.trace("SessionConnectThread::waitSessionIdle SessionST:" + SessionST + " Sid=" + sessionId);
				}
			}
		} catch (InterruptedException e) {
			// Restoring the flag lets the isInterrupted check in run suppress the result
			// notification.
			Thread.currentThread().interrupt();
			ret = false;
		}

		logger.trace("SessionConnectThread::waitSessionIdle- <ret>=" + ret + " Sid=" + sessionId);

		return ret;
	}

	/**
	 * Waits for a relay lookup for the bean's uid; only result 2 makes the relay usable, 3 sets
	 * -6, and any other result sets 256.
	 */
	private boolean resolveRelayInfo() {
		// get relay info
		boolean relayConnectable = false;
		relayTaskExecutor = new FulongTaskFuture(new FulongRelayTask(fulongSession, this.serverBean.getMacUid()));
		int result = relayTaskExecutor.await();
		switch (result) {
		case 2:
			relayConnectable = true;
			FulongRelayTask task = (FulongRelayTask) relayTaskExecutor.getTask();
			try {
				// Takes the first relay; if the list is empty or a setter throws, the error is
				// logged and the method still returns true with whatever fields were already
				// copied.
				FulongRelayXML relayxml = task.getRelays().get(0);
				// sr credential
				serverBean.setMacRelayKey(relayxml.getSrcKey());
				// SR IP/Port
				serverBean.setMacAddr(relayxml.getIpAddr());
				// The relay's address and port replace the earlier target, and the stored IP is
				// cleared before updateMacIP runs.
				serverBean.setMacPort(relayxml.getPort());

				// clean other relay server IP
				serverBean.setMacIP(null);
				serverBean.updateMacIP();

			} catch (Exception e) {
				logger.error("STSessionConnectThread::doResolveRelayInfo set relay info failed", e);
			}
			break;
		case 3:
			this.resultCode = -6;
			break;
		default:
			this.resultCode = 256;
			break;

		}
		return relayConnectable;
	}

	/**
	 * Starts the features task without waiting for it and returns false, so for non-sta products
	 * doSessionRelayAbilityCheck takes its -5 branch for work type 2.
	 */
	private boolean doFeatureCheck() {
		logger.trace("SessionConnectThread::doFeatureCheck: Sid=" + sessionId);
		featureTask = new FulongFeaturesTask(fulongSession);
		featureTask.start();
		return false;
	}

	private boolean doSessionValidCheck() {
		boolean ret = false;

		// Fails with 256 for a null bean, an empty uid or IP, or a bean marked offline.
		if (null == serverBean) {
			resultCode = 256;
			ret = false;
		} else if (TextUtils.isEmpty(serverBean.getMacUid()) || TextUtils.isEmpty(serverBean.getMacIP())
				|| !serverBean.getMacOnline()) {
			ret = false;
			resultCode = 256;
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Colons are stripped before the code is submitted, so aa:bb:cc:dd:ee:ff is sent as
	 * aabbccddeeff; the result of the submit is not checked.
	 */
	private void reportMacAddress() {
		String mac = NetworkHelper.getMacAddress(fulongSession.getContext(),
				"02:00:00:00:00:00").replaceAll("[:]", "");
		CodeSubmitTask submitTask = new CodeSubmitTask(fulongSession, mac);
		FulongTaskFuture submitExecutor = new FulongTaskFuture(submitTask);
		submitExecutor.await();
	}

	private boolean doSessionSharedAuthCheck() {
		logger.trace("doSessionSharedAuthCheck+");
		if (!serverBean.isShared()) {
			logger.warn("STSessionConnectThread::doSessionSharedAuthCheck server not shared, mSessionBean:"
					+ serverBean.toLessString());
			return true;
		}

		boolean ret = false;
		reportMacAddress();
		// The service-info lookup is keyed by the bean's shared token; only status 2 goes on to
		// try the servers it lists.
		ServiceInfoTask serviceInfoTask = new ServiceInfoTask(fulongSession, serverBean.getSharedToken());
		FulongTaskFuture serviceInfoExecutor = new FulongTaskFuture(serviceInfoTask);

		int status = serviceInfoExecutor.await();
		if (2 == status) {
			logger.trace("STSessionConnectThread::doSessionSharedAuthCheck token:" + "***"
					+ " credential:" + "***" + " name:"
					+ serviceInfoTask.getServer().getName());

			List<ServerBean> serverBeans = StXMLParser.convertServer(serviceInfoTask.getServer(), fulongSession,
					false, null);
			if (null != serverBeans && serverBeans.size() > 0) {
				boolean connected = false;
				boolean locaRelayFound = false;
				// Inside these loops, serverBean is the candidate and this.serverBean is the
				// field; each candidate's address, keys and work type 2 are copied into the field
				// before its handshake.
				for (ServerBean serverBean : serverBeans) {
					if (2 == serverBean.getMacWorkType() && serverBean.isLocalRelay()) {
						locaRelayFound = true;
						// replace current serverBean Info
						this.serverBean.setMacUid(serverBean.getMacUid());
						this.serverBean.setMacServerType(serverBean.getMacServerType());
						this.serverBean.setMacName(serverBean.getMacName());
						this.serverBean.setMacOnline(true);

						this.serverBean.setMacIP(serverBean.getMacIP());
						this.serverBean.setMacPort(serverBean.getMacPort());
						this.serverBean.setMacRelayKey(serverBean.getMacRelayKey());
						this.serverBean.setMacWorkType(2);
						this.serverBean.setSharedCredential(serviceInfoTask.getCredential2());
						this.serverBean.setLocalRelay(true);

						// A failed handshake leaves the field holding that candidate's data, and
						// the loop moves on to the next candidate.
						if (!isInterrupted())
							connected = doSessionHandshake();

						if (connected) {
							ret = true;
							break;
						}
					}
				}

				// Non-local-relay candidates are tried only when no local relay was listed or none
				// of the listed ones answered.
				if (!locaRelayFound || !connected) {
					for (ServerBean serverBean : serverBeans) {
						if (2 == serverBean.getMacWorkType() && !serverBean.isLocalRelay()) {
							this.serverBean.setMacUid(serverBean.getMacUid());
							this.serverBean.setMacServerType(serverBean.getMacServerType());
							this.serverBean.setMacName(serverBean.getMacName());
							this.serverBean.setMacOnline(true);

							this.serverBean.setMacIP(serverBean.getMacIP());
							this.serverBean.setMacPort(serverBean.getMacPort());
							this.serverBean.setMacRelayKey(serverBean.getMacRelayKey());
							this.serverBean.setMacWorkType(2);
							this.serverBean.setSharedCredential(serviceInfoTask.getCredential2());
							this.serverBean.setLocalRelay(false);

							if (!isInterrupted())
								connected = doSessionHandshake();

							if (connected) {
								ret = true;
								break;
							}
						}
					}
				}
			}
		}

		// Any failure gives 256, except that -7 is used when the lookup itself returned status 14.
		if (!ret) {
			resultCode = 256;

			if (14 == status) {
				resultCode = -7;
			}
		}
		logger.trace("doSessionSharedAuthCheck-, ret=" + ret);
		return ret;
	}

	/**
	 * connectFlow calls this only after checking isGroup and that serverStatus is not null; the
	 * cast and the serverStatus writes below depend on those checks.
	 */
	private boolean doGetGroupServer() {
		if (!serverBean.isGroup()) {
			logger.trace("doGetGroupServer server:" + serverBean.getMacName() + " not group!");
			return false;
		}

		GroupBean gb = (GroupBean) serverBean;

		FulongServerTask groupTask = new FulongServerTask(fulongSession, gb.getGid());
		groupTaskExecutor = new FulongTaskFuture(groupTask);
		// Blocks on the group server lookup; only result 2 continues, and any other result fails
		// with 256.
		int result = groupTaskExecutor.await();

		if (2 == result) {
			List<ServerBean> serverBeans = StXMLParser.convertServer(groupTask.getServer(), fulongSession,
					serverBean);
			if (null == serverBeans || serverBeans.size() <= 0) {
				resultCode = 256;
				return false;
			}

			for (ServerBean serverBean : serverBeans) {
				logger.trace("STSessionConnectThread::onGetGroupsDone BEFORE handshake" + serverBean.toString());
			}

			// Every member is handshaken with the first converted member's probe key.
			ServerBean[] resultServers = ServerListManager.liteHandshake(serverBeans, 5, false, serverBeans.get(0)
					.getMacProbeKey());
			if (null != resultServers && resultServers.length > 0) {
				for (ServerBean serverBean : resultServers) {
					logger.trace("STSessionConnectThread::onGetGroupsDone AFTER handshake"
							+ serverBean.toLessString());
				}

				// prefer a direct-connect server, else take the first one
				ServerBean newGroupServer = null;
				for (ServerBean serverBean : resultServers) {
					if (serverBean.getMacWorkType() == 1) {
						newGroupServer = serverBean;
						break;
					}
				}

				if (newGroupServer == null) {
					newGroupServer = resultServers[0];
				}

				// Example: if the handshake returns members of work types 2 and 1, the type 1
				// member is cloned; its hello key, probe key, resolution, force-auth flags and
				// password still come from the first converted member.
				this.serverBean = (ServerBean) newGroupServer.clone();
				this.serverBean.setMacHelloKey(serverBeans.get(0).getMacHelloKey());
				this.serverBean.setMacProbeKey(serverBeans.get(0).getMacProbeKey());
				this.serverBean.setMacResolution(serverBeans.get(0).getMacResolution());
				this.serverBean.setMacForceAuth(serverBeans.get(0).getMacForceAuth());
				this.serverBean.setMacPwd(serverBeans.get(0).getMacPwd());
				this.serverBean.setIsGroup(true);
				this.serverBean.setMacOnline(true);
				// Whether a password is needed is recomputed for the new bean, and bGroupInfoReady
				// stops connectFlow from refreshing again.
				this.serverStatus.bPWDRequired = this.serverStatus.isPWDRequired(this.serverBean);

				this.serverStatus.bGroupInfoReady = true;

				logger.trace("onGetGroupsDone (" + resultServers.length + ") server:" + this.serverBean.toString());
				return true;
			}
		}

		resultCode = 256;
		return false;
	}

	/**
	 * Only work type 2 needs a relay: sta products look it up directly, others must pass
	 * doFeatureCheck first or fail with -5, and other work types pass.
	 */
	private boolean doSessionRelayAbilityCheck() {
		boolean relayConnectable = false;

		// update capability (staProduct don't check feature)
		if (2 == serverBean.getMacWorkType()) {
			// clear relay info every time
			clearMacRelayKey();

			if (ProductPolicy.ProductPolicyHolder.isStaProduct() || doFeatureCheck()) {
				relayConnectable = resolveRelayInfo();
			} else {
				relayConnectable = false;
				resultCode = -5;
			}
		} else {
			relayConnectable = true;
		}
		return relayConnectable;
	}

	private boolean doSessionForceAuthCheck() {
		// A null serverStatus passes, because the check needs bPWDRequired.
		boolean ret = true;
		// Fail if
		// 1) Auth Password Required AND,
		// 2) Auth Password is empty
		if (null != serverStatus && serverStatus.bPWDRequired && TextUtils.isEmpty(serverBean.getMacPwd())) {
			// Password NULL
			resultCode = -4;
			ret = false;
		}
		return ret;
	}

	/**
	 * Up to 3 tries, each after a 10 s sleep, so 30 s of sleep in all. A caught interrupt restores
	 * the flag and ends the loop. The result of the last try is returned.
	 */
	private boolean doPreLogin() {
		boolean ret = false;
		final int MAX_LOOP = 3;
		for (int count = 0; count < MAX_LOOP; ++count) {
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}

			logger.debug("STSessionConnectThread::doPreLogin: reTry[" + count + "]");

			// resolve relay info only for group or relay
			if (serverBean.isGroup() || serverBean.getMacWorkType() == 2) {
				// The lookup result is ignored; a failed lookup leaves the previous address for
				// the handshake to try.
				resolveRelay();
			}

			if (!isInterrupted())
				ret = doSessionHandshake();

			// A try counts only if both the handshake and the connect succeed; otherwise the next
			// try sleeps another 10 s.
			if (ret && !isInterrupted()) {
				ret = doSessionConnect();
				if (ret) {
					break;
				}
			}
			logger.debug("STSessionConnectThread::doPreLogin: reTry[" + count + "] failed");
		}
		return ret;
	}

	// return true: success
	// return false: failed
	private boolean resolveRelay() {
		return resolveRelayInfo();
	}

	private boolean doSessionHandshake() {
		logger.trace("SessionConnectThread::doSessionHandshake+");
		boolean ret = true;

		List<ServerBean> list = new ArrayList<ServerBean>();
		list.add(serverBean);

		// Filled in only once, because a key stored on the bean is reused by later handshakes
		// during pre-login retries.
		if (serverBean.getMacProbeKey() == null) {
			// only sta products use a probe key, others put null
			byte[] probeKey = null;
			if (ProductPolicy.ProductPolicyHolder.isStaProduct()) {
				probeKey = StKeyManager.probeKeyFactory.getProbeKey(
						StKeyManager.probeKeyFactory.PROBE_TYPE.PROBE_TYPE_MASK_SC_SRS, fulongSession.getUsername(),
						fulongSession.getClientId(), serverBean.getMacUid());
			}
			serverBean.setMacProbeKey(probeKey);
		}
		// Handshakes only this bean and copies back the first answer's address, port and work
		// type; the relay key is replaced only when the answer carries one.
		ServerBean[] optList = ServerListManager.liteHandshake(list, 5, false, serverBean.getMacProbeKey());

		if (null != optList && optList.length > 0) {
			serverBean.setMacIP(optList[0].getMacIP());
			serverBean.setMacPort(optList[0].getMacPort());
			serverBean.setMacOnline(true);
			serverBean.setMacWorkType(optList[0].getMacWorkType());

			if (!TextUtils.isEmpty(optList[0].getMacRelayKey()))
				serverBean.setMacRelayKey(optList[0].getMacRelayKey());

			logger.trace("SessionConnectThread::doSessionHandshake IP:" + serverBean.getMacIP() + " port:"
					+ serverBean.getMacPort() + " workType:" + serverBean.getMacWorkType() + " relayKey:"
					+ "***");
		} else {
			ret = false;
		}

		logger.trace("SessionConnectThread:doSessionHandshake- status:" + ret);
		return ret;
	}

	private boolean doSessionConnect() {
		boolean ret = false;
		boolean use_utf8 = false;
		logger.trace("SessionConnectThread::doSessionConnect+ Sid=" + sessionId + ", Bean=" + serverBean);

		// The auth key is derived from the account credentials and the server password, and is
		// stored on the bean before the native call.
		String username = fulongSession.getUsername();
		String password = fulongSession.getPassword();
		String pwd_Session = serverBean.getMacPwd();
		byte[] session_key = StKeyManager.sha1AuthFactory.generateSha1AuthForServer(serverBean, username, password,
				pwd_Session);

		serverBean.setMacAuthKey(session_key);
		serverBean.calculateWidthAndHeight();

		// An interrupt during this delay restores the flag and fails the connect without setting a
		// result code.
		if (serverStatus != null && serverStatus.bNeedDelay) {
			try {
				Thread.sleep(4 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		serverInfo = new ServerInfoBean();

		// The native text encoding depends on the resolution setting: only the value client_native
		// turns on UTF-8.
		use_utf8 = serverBean.getMacResolution().equals("client_native");
		// Only for sta products with sessionEnabled: bit 1 of the force-auth flags requires the
		// server password to equal the account password, ignoring case, or the connect fails with
		// 257. The hello key and client id are then set.
		if (ProductPolicy.ProductPolicyHolder.isStaProduct() && sessionEnabled) {
			/* first check password */
			if ((serverBean.getMacForceAuth() & 1) > 0) {
				/* must match password */
				if (!password.equalsIgnoreCase(pwd_Session)) {
					resultCode = 257;
					return false;
				}
			}

			byte[] hello_key = null;
			// Group beans keep the hello key copied in doGetGroupServer; shared beans decode their
			// hex credential, and a decode error is logged and leaves the key null.
			if (serverBean.isGroup()) {
				hello_key = serverBean.getMacHelloKey();
			} else {
				if (serverBean.isShared()) {
					try {
						hello_key = TypeConversion.hexToBytes(serverBean.getSharedCredential());
					} catch (Exception e) {
						logger.error("STSessionConnectThread::doSessionConnect generate share credential failed", e);
					}
				} else {
					hello_key = StKeyManager.sha1AuthFactory.generateSha1Auth(serverBean.getMacForceAuth(), username,
							password, pwd_Session);
				}
				serverBean.setMacHelloKey(hello_key);
			}

			// The client id sent to the server is the shared token for shared beans and the
			// account's client id otherwise.
			if (serverBean.isShared()) {
				serverBean.setMacSCUUID(serverBean.getSharedToken());
			} else {
				serverBean.setMacSCUUID(fulongSession.getClientId());
			}
		}

		startTime = new Date();
		// The native result serves as both the auth result and resultCode; 0 means connected.
		serverInfo.mAuthResult = JNILib.nativeConnectToServer(serverBean, use_utf8, serverInfo);
		resultCode = serverInfo.mAuthResult;
		if (resultCode == 0) {
			ret = true;
			endTime = new Date();
			// Example: a 2560x1440 server with bNeedChkResolution set is rejected with -97; if the
			// version check also matches, -98 overwrites that code.
			if (serverStatus != null && serverStatus.bNeedChkResolution
					&& (serverInfo.getWidth() > 1920 || serverInfo.getHeight() > 1080)) {
				resultCode = -97;
				ret = false;
			}
			if (serverStatus != null && serverStatus.bNeedChkVersion
					&& (33554436 == serverInfo.getVersion() || 33554438 == serverInfo.getVersion())) {
				resultCode = -98;
				ret = false;
			}
		}

		logger.trace("SessionConnectThread::doSessionConnect- <ret>=" + resultCode + " Sid=" + sessionId);
		return ret;
	}

	/**
	 * Cancelling the pending futures first lets a step blocked in await return; super.interrupt
	 * then sets the flag that the flow checks.
	 */
	@Override
	public void interrupt() {
		if (relayTaskExecutor != null) {
			relayTaskExecutor.cancel();
		}
		if (featureTask != null) {
			featureTask.cancel();
		}
		if (groupTaskExecutor != null) {
			groupTaskExecutor.cancel();
		}
		super.interrupt();
	}

	/**
	 * Only reads settings; setBeans must still be called before start.
	 */
	public STSessionConnectThread(Context context, double sessionId) {
		fulongSession = RemoteApp.getFulongClientFrom(context);
		sessionEnabled = Common.isUseSc(context);
		this.sessionId = sessionId;
	}
}
