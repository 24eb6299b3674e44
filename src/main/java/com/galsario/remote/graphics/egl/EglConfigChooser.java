/*
 * Picks one EGL config from those meeting the minimum channel sizes. It asks EGL for the number of
 * matches, fetches that many configs, and keeps the one the comparator ranks highest.
 * setComparator must be called first whenever more than one config can match.
 */
package com.galsario.remote.graphics.egl;

import java.util.Comparator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser {

    public EglConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize)
    {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
    }

    protected void setComparator(Comparator<EglConfigHolder> comparator)
    {
        this.comparator = comparator;
    }
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // The channel sizes act as minimums for eglChooseConfig; EGL_NONE ends the list.
        final int[] configAttribs = new int[] {
            EGL10.EGL_RED_SIZE, redSize,
            EGL10.EGL_GREEN_SIZE, greenSize,
            EGL10.EGL_BLUE_SIZE, blueSize,
            EGL10.EGL_ALPHA_SIZE, alphaSize,
            EGL10.EGL_NONE
        };

        final int[] numConfigs = new int[1];

        // This first call passes a null array to get only the count; a failure or zero matches
        // returns null.
        if(!egl.eglChooseConfig(display, configAttribs, null, 0, numConfigs)) {
            return null;
        }

        if(numConfigs[0] == 0)
            return null;

        final EGLConfig[] configs = new EGLConfig[numConfigs[0]];

        if(!egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs)) {
            throw new AssertionError();
        }

        // The second call must return exactly the number of configs counted by the first.
        if(numConfigs[0] != configs.length) {
            throw new AssertionError();
        }

        EglConfigHolder bestConfig = new EglConfigHolder(egl, display, configs[0]);
        for(int i = 1; i < configs.length; ++i) {
            final EglConfigHolder config = new EglConfigHolder(egl, display, configs[i]);
            // A config replaces the best one only when it ranks strictly higher, so ties keep the
            // earliest config in EGL's order.
            if(comparator.compare(bestConfig, config) < 0) {
                bestConfig = config;
            }
        }

        return bestConfig.getConfig();
    }

    private Comparator<EglConfigHolder> comparator;
    private final int redSize, greenSize, blueSize, alphaSize;
}
