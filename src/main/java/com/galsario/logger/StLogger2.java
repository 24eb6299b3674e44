/*
 * Forwards Android log-priority messages to one SLF4J logger named "ST-Main", mapping VERBOSE to
 * trace and each other level to its same-named method.
 */
package com.galsario.logger;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StLogger2 {
    private static final Logger sLogger = LoggerFactory.getLogger("ST-Main");

    public static void logWrite(int priority, String log) {
        // Priorities outside VERBOSE..ERROR, such as Log.ASSERT, match no case and are dropped
        // without logging.
        switch (priority) {
            case Log.VERBOSE:
                sLogger.trace(log);
                break;
            case Log.DEBUG:
                sLogger.debug(log);
                break;
            case Log.INFO:
                sLogger.info(log);
                break;
            case Log.WARN:
                sLogger.warn(log);
                break;
            case Log.ERROR:
                sLogger.error(log);
                break;
        }
    }
}
