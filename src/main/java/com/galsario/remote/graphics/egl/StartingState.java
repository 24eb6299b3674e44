/*
 * A transitional state after start. The next step moves to waiting for resources, while a stop
 * before that step ends the loop directly.
 */
package com.galsario.remote.graphics.egl;

class StartingState extends RenderLoop.RenderState {
    final RenderLoop renderLoop;

    StartingState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean stop() {
        renderLoop.currentState = renderLoop.stateStopped;
        return true;
    }

    @Override
    public boolean step() {
        renderLoop.currentState = renderLoop.stateWaitingResources;
        return true;
    }
}
