/*
 * Pins an Activity's screen orientation to whatever it currently shows, and can release it again.
 * It reads the resource configuration to tell portrait from landscape, and the display rotation to
 * tell normal from reversed. lock and unlock change the requested orientation, while dump only
 * logs the current state. The four orientation constants are fixed in the constructor, with the
 * reverse variants falling back to plain ones on old platforms.
 */
package com.galsario.remote.session;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrientationHelper {

    final private Logger logger = LoggerFactory.getLogger("ST-View");

    private final int landscapeOrientation;
    private final int reverseLandscapeOrientation;
    private final int portraitOrientation;
    private final int reversePortraitOrientation;

    private final Activity activity;


    public OrientationHelper(Activity act)
    {
        landscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Above SDK 8 the reverse constants are used; on SDK 8 and below, reverse landscape and
        // reverse portrait collapse to plain landscape and portrait.
        reverseLandscapeOrientation = (Build.VERSION.SDK_INT > 8) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        portraitOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        reversePortraitOrientation = (Build.VERSION.SDK_INT > 8) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        activity = act;
    }

    public void lock()
    {
        logger.trace("OrientationHelper::lock");
        int newOrientation;

        // The configuration says portrait or landscape, while the rotation says which way the
        // device is turned; both are needed to pick a reversed orientation.
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (currentOrientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait at rotation 90 or 180 locks to reverse portrait; at rotation 0 or 270
                // it locks to plain portrait.
                if ((currentRotation == Surface.ROTATION_90) || (currentRotation == Surface.ROTATION_180)) {
                    newOrientation = reversePortraitOrientation;
                    logger.trace("OrientationHelper::lock SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                } else {
                    newOrientation = portraitOrientation;
                    logger.trace("OrientationHelper::lock SCREEN_ORIENTATION_PORTRAIT");
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape at rotation 270 or 180 locks to reverse landscape; rotation 0 or 90
                // locks to plain landscape.
                if ((currentRotation == Surface.ROTATION_270) || (currentRotation == Surface.ROTATION_180)) {
                    newOrientation = reverseLandscapeOrientation;
                    logger.trace("OrientationHelper::lock SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                } else {
                    newOrientation = landscapeOrientation;
                    logger.trace("OrientationHelper::lock SCREEN_ORIENTATION_LANDSCAPE");
                }
                break;

            default:
                // Any other configuration value, such as undefined, only restricts the screen to
                // landscape and still lets the sensor choose between the two landscape sides.
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
        }
        activity.setRequestedOrientation(newOrientation);
    }

    public void unlock()
    {
        logger.trace("OrientationHelper::unlock");
        // UNSPECIFIED hands orientation back to the system, undoing lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void dump()
    {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (currentOrientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                logger.trace("OrientationHelper::dump ORIENTATION_PORTRAIT");
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                logger.trace("OrientationHelper::dump ORIENTATION_LANDSCAPE");
                break;

        }

        // Values not matched by either switch log nothing.
        switch (currentRotation)
        {
            case Surface.ROTATION_0:
                logger.trace("OrientationHelper::dump ROTATION_0");
                break;

            case Surface.ROTATION_90:
                logger.trace("OrientationHelper::dump ROTATION_90");
                break;

            case Surface.ROTATION_180:
                logger.trace("OrientationHelper::dump ROTATION_180");
                break;

            case Surface.ROTATION_270:
                logger.trace("OrientationHelper::dump ROTATION_270");
                break;

        }
    }
}
