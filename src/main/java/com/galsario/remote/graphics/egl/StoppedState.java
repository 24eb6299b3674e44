package com.galsario.remote.graphics.egl;

/**
 * Terminal state; every event except step throws from here on.
 */
class StoppedState extends RenderLoop.RenderState {
    StoppedState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
    }

    // Nothing left to do; lets the loop thread see the stopped state and exit.
    @Override
    public boolean step() {
        return false;
    }
}
