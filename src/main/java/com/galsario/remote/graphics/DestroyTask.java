/*
 * A render task that, when run on the GL thread, destroys the view's GL resources.
 */
package com.galsario.remote.graphics;

class DestroyTask extends RendererView.RenderTask {

    final RendererView view;

    DestroyTask(RendererView view) {
        view.super();
        this.view = view;
    }

    @Override
    protected void execute() {
        view.destroyGl();
    }
}
