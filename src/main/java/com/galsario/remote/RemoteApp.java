/*
 * Sets up the application process once, in onCreate. It configures a daily rolling log file in app
 * external storage and passes the context and options to the native library. It fills in the
 * client identity sent to the remote service. When cloud mode is off it enables strict-mode
 * network logging and HTTP body logging; when it is on it starts crash reporting. Last, it
 * migrates old preference keys. Other components reach the single FulongSettings through
 * getFulongClientFrom, which casts the application context, so this class must be the running
 * Application.
 */
package com.galsario.remote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.classroom.R;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.SystemInfo;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports include version, device, custom data, stack trace and logcat, and the user confirms them
 * in a dialog first. ACRA is only initialised when cloud mode is enabled, so otherwise these
 * settings go unused.
 */
@ReportsCrashes(
		customReportContent = {
				ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE,
				ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
				ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
		mode = ReportingInteractionMode.DIALOG, 
		resDialogTitle = R.string.crash_dialog_title, 
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info, 		
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, 
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		mailTo = "crashes@mail.example",
		resToastText = R.string.crash_toast_text)
		
public class RemoteApp extends Application {
	
	
	private static final Logger logger = LoggerFactory.getLogger("ST-Main");
	
	// Holds whatever nativeSetContext returned; it stays false until onCreate runs.
	private boolean contextReady = false;
	public boolean isContextReady() {
		return contextReady;
	}
	
	// Stays true unless loading OpenSLES throws UnsatisfiedLinkError, so a missing library is
	// recorded instead of crashing startup.
	private boolean openSlesAvailable = true;
	public boolean isOpenSlesAvailable() {
		return openSlesAvailable;
	}
	
	private void loadOpenSlesLibrary() {
		try {
			System.loadLibrary("OpenSLES");
		} catch (UnsatisfiedLinkError e) {
			openSlesAvailable = false;
		}
	}
	    
	private static String logFileName = "app.log";

	@Override
	public void onCreate() {
		super.onCreate();	
				
		// Only when cloud mode is off: network access on the main thread is logged, not blocked.
		if (!Common.isCloudEnabled()) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectNetwork().penaltyLog().build());
		}
		
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
		root.setLevel(Level.INFO);

		RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		rollingFileAppender.setContext(context);
		rollingFileAppender.setAppend(true);
		
		// getLogFile returns null when external storage is unavailable; then no file is set on the
		// appender, and the rolling pattern below stays a bare relative name.
		File logFile = getLogFile();
		if (logFile != null) {
			// A failed mkdirs is only logged; the appender is still given this path.
			if (!logFile.getParentFile().exists()) {
				if (!logFile.getParentFile().mkdirs()) {
					logger.error("log directory not created");
				}
			}
			rollingFileAppender.setFile(logFile.getAbsolutePath());
		}

		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		rollingPolicy.setContext(context);
		// For "app.log" this gives "<log dir>/app.%d{yyyy-MM-dd}.log", so the file rolls once per
		// day beside the log, and max history 6 keeps six rolled periods.
		String logFileNamePattern = logFileName.replace(".log", ".%d{yyyy-MM-dd}.log");
		if (logFile != null) {
			logFileNamePattern = logFile.getParent() + File.separator + logFileNamePattern;
		}
		rollingPolicy.setFileNamePattern(logFileNamePattern);
		rollingPolicy.setMaxHistory(6);
		// The policy needs its parent appender before start, and it and the encoder are started
		// before the appender itself starts.
		rollingPolicy.setParent(rollingFileAppender);
		rollingPolicy.start();
		
		rollingFileAppender.setRollingPolicy(rollingPolicy);
		
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern("%date %level/%logger [%thread] %class{0}::%method %msg%n");
		encoder.start();
		
		rollingFileAppender.setEncoder(encoder);
		rollingFileAppender.start();
		root.addAppender(rollingFileAppender);

		
		contextReady = JNILib.nativeSetContext(this.getBaseContext());
		loadOpenSlesLibrary();
		// Option 21 is first set to 1, then overwritten with the board platform, which is only
		// read after SystemInfo.initialize.
		JNILib.nativeSetOption(21, 1);
		SystemInfo.initialize(getApplicationContext());
		JNILib.nativeSetOption(21, SystemInfo.getBoardPlatform());
		
		// fulongClient already exists as a field; these values describe this device and build to
		// the server.
		fulongClient.setClientVersion(defaultVersionName);
		fulongClient.setSystemVersion(Build.VERSION.RELEASE);
		fulongClient.setUuid(SystemInfo.getUniqueId(getApplicationContext()));
		fulongClient.setDeviceName(SystemInfo.getDeviceName());
		fulongClient.setServerType("SRC");
		fulongClient.setProductType("STA");
		
		if (!Common.isCloudEnabled()) {
			StHttpExecutor.setLogResponseBody(true);
			StHttpExecutor.setLogRequestBody(true);
		}
		
		if (Common.isCloudEnabled()) {
			ACRA.init(this);
		}
		
		upgradeLegacyPreferences();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	    // MultiDex has to be installed here, before onCreate uses classes from secondary dex
	    // files.
	    MultiDex.install(this);
	}
	
	// Moves server addresses stored under old preference keys to the current ones.
	private void upgradeLegacyPreferences() {
		SharedPreferences sp = Common.getPreferences(getApplicationContext());
		// The old cloud keys win. If both old key sets exist, the first start migrates the cloud
		// prefix and the meeting address waits until the next start.
		if (sp.contains("SP_KEY_CLOUD_PREFIX")) {
			String addr = sp.getString("SP_KEY_CLOUD_PREFIX", "");
			if (!TextUtils.isEmpty(addr)) {
				Log.i("RemoteApp", "SharedPreferenceUpgrade, resave old SC addr");
				// Empty stored values are skipped, but the old keys are still removed and SC use
				// is switched on either way.
				Common.setCloudScAddress(sp, addr);
			}
			String tempAddr = sp.getString("SP_KEY_CLOUD_TEMP_PREFIX", "");
			if (!TextUtils.isEmpty(tempAddr)) {
				Log.i("RemoteApp", "SharedPreferenceUpgrade, resave old SC temp addr");
				Common.setCloudScTempAddress(sp, tempAddr);
			}
			Common.setUseSc(getApplicationContext(), true);
			sp.edit()
				.remove("SP_KEY_CLOUD_PREFIX")
				.remove("SP_KEY_CLOUD_TEMP_PREFIX")
				.apply();
			
		} else if (sp.contains("SP_KEY_MEETING_ADDR")) {
			String addr = sp.getString("SP_KEY_MEETING_ADDR", "");
			if (!TextUtils.isEmpty(addr)) {
				// Copied as-is under the new key, unlike the cloud branch, which goes through
				// Common setters.
				sp.edit().putString("SP_KEY_MEETING_CLOUD_ADDR", addr).apply();
			}
			
			Common.setUseSc(getApplicationContext(), true);
			sp.edit()
			.remove("SP_KEY_MEETING_ADDR")
			.apply();
		}
	}
	
	// Built during construction, before attachBaseContext, so the application has no base context
	// yet when it is passed here.
	private final FulongSettings fulongClient = new FulongSettings(this);
	
	public FulongSettings getFulongClient() {
		return fulongClient;
	}

	private final static String defaultVersionName = "2.6.6.4";
	public static FulongSettings getFulongClientFrom(Context context) {
		// Throws ClassCastException if the application object is not a RemoteApp.
		return ((RemoteApp) context.getApplicationContext()).fulongClient;
	}

	private File logFile;	
	public File getLogFile() {
		// Cached only once a path is found. A null result is not kept, so later calls try again;
		// for example, the path becomes "<external files dir>/log/app.log".
		if (logFile == null) {
			File externalFileDir = getExternalFilesDir(null);
			if (externalFileDir == null) {
				logger.error("unable to store log file in external storage");
				return null;
			}
			logFile = new File(externalFileDir, "log/" + logFileName);
		}
		return logFile;
	}
	
}
