/*
 * A render task that, when run on the GL thread, releases the view's GL context state.
 */
package com.galsario.remote.graphics;

class ReleaseTask extends RendererView.RenderTask {

    final RendererView view;

    ReleaseTask(RendererView view) {
        view.super();
        this.view = view;
    }

    @Override
    protected void execute() {
        view.releaseGl();
    }
}
