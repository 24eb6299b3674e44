/*
 * Robolectric tests of RemoteApp's startup. The first test checks the Fulong client settings, an
 * engine option recorded by the JNI shadow, and a logback rolling file appender on the root logger
 * that writes to getLogFile(). The second test runs onCreate again over legacy preference keys and
 * checks that their values move to the current keys and that own-server mode is switched on.
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.utils.Common;
import com.galsario.stubs.ShadowJNILib;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class RemoteAppTest {

    @Test
    public void startsAsTheApplicationBehindTheIntegrityCheck() {
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        assertFalse(app.isContextReady());

        FulongSettings settings = RemoteApp.getFulongClientFrom(app);
        assertEquals("2.6.6.4", settings.getClientVersion());
        assertEquals("SRC", settings.getServerType());
        assertEquals("STA", settings.getProductType());
        assertTrue(settings.getUuid().length() > 0);
        // ShadowJNILib.options records the options the app sets on the engine; here option 21 must
        // have been set to 1.
        assertEquals(Integer.valueOf(1), ShadowJNILib.options.get(21));

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        RollingFileAppender<?> appender = null;
        // Only the last RollingFileAppender found is kept; if the root logger has none, appender
        // stays null and the next assertion throws.
        for (Iterator<?> it = context.getLogger(Logger.ROOT_LOGGER_NAME).iteratorForAppenders(); it.hasNext(); ) {
            Object a = it.next();
            if (a instanceof RollingFileAppender) {
                appender = (RollingFileAppender<?>) a;
            }
        }
        File logFile = app.getLogFile();
        assertEquals(logFile.getAbsolutePath(), appender.getFile());
        // Old logs roll daily into files in the same directory as the log file.
        assertEquals(new File(logFile.getParent(), "app.%d{yyyy-MM-dd}.log").getPath(),
                ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy()).getFileNamePattern());
        LoggerFactory.getLogger("ST-Main").info("started");
        // A line logged through any logger reaches the root appender, so a non-empty file shows
        // that the appender writes where getLogFile() points.
        assertTrue(logFile.length() > 0);
    }

    @Test
    public void migratesLegacyAddressKeys() {
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        SharedPreferences sp = Common.getPreferences(app);
        // The legacy address key holds a value, and the legacy temp key holds an empty string.
        sp.edit().putString("SP_KEY_CLOUD_PREFIX", "sc.school.example")
                .putString("SP_KEY_CLOUD_TEMP_PREFIX", "").apply();
        // onCreate is called again by hand so that the migration runs over the values just stored.
        app.onCreate();
        assertEquals("sc.school.example", Common.getCloudScAddress(sp));
        // The empty legacy temp address becomes no address, not an empty one.
        assertNull(Common.getCloudScTempAddress(sp));
        assertFalse(sp.contains("SP_KEY_CLOUD_PREFIX"));
        assertTrue(Common.isUseSc(app));

        // Mode is turned off first, so the final assertion shows that migrating the meeting
        // address turns own-server mode back on.
        Common.setUseSc(app, false);
        sp.edit().putString("SP_KEY_MEETING_ADDR", "meet.school.example").apply();
        app.onCreate();
        assertEquals("meet.school.example", sp.getString("SP_KEY_MEETING_CLOUD_ADDR", null));
        assertFalse(sp.contains("SP_KEY_MEETING_ADDR"));
        assertTrue(Common.isUseSc(app));
    }
}
