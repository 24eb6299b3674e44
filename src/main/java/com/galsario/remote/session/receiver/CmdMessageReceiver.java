package com.galsario.remote.session.receiver;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.utils.ThreadHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the session's commands and hands each to the handler registered for its header, on this
 * thread. It runs until interrupted.
 */
public class CmdMessageReceiver extends ThreadHelper {

	public interface CmdHandler {
		void handle(SessionCmdBean bean);
	}

	private final Map<String, CmdHandler> handlers = new ConcurrentHashMap<String, CmdHandler>();

	public CmdMessageReceiver() {
		setThreadName("CmdMessageReceiver");
	}

	public void register(String header, CmdHandler handler) {
		handlers.put(header, handler);
	}

	public void unregister(String header) {
		handlers.remove(header);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			SessionCmdBean bean = new SessionCmdBean();
			if (!JNILib.nativeSessionCmdRead(bean)) {
				continue;
			}
			CmdHandler handler = handlers.get(bean.getHeaderString());
			if (handler != null) {
				handler.handle(bean);
			}
		}
	}
}
