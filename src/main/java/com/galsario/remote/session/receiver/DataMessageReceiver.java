package com.galsario.remote.session.receiver;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.utils.ThreadHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the session's data messages and hands each to the handler registered for its header, on
 * this thread. It runs until interrupted.
 */
public class DataMessageReceiver extends ThreadHelper {

	public interface DataHandler {
		void handle(SessionDataBean bean);
	}

	private final Map<String, DataHandler> handlers = new ConcurrentHashMap<String, DataHandler>();

	public DataMessageReceiver() {
		setThreadName("DataMessageReceiver");
	}

	public void register(String header, DataHandler handler) {
		handlers.put(header, handler);
	}

	public void unregister(String header) {
		handlers.remove(header);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			SessionDataBean bean = new SessionDataBean();
			if (!JNILib.nativeSessionDataRead(bean)) {
				continue;
			}
			DataHandler handler = handlers.get(bean.getHeaderString());
			if (handler != null) {
				handler.handle(bean);
			}
		}
	}
}
