/*
 * The initial state of a render loop; its only allowed transition is start, which moves to
 * starting.
 */
package com.galsario.remote.graphics.egl;

class IdleState extends RenderLoop.RenderState {
    IdleState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean start() {
        renderLoop.currentState = renderLoop.stateStarting;
        return true;
    }

    final RenderLoop renderLoop;
}
