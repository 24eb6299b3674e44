/*
 * Render task that, when executed, releases the DesktopGLRenderer's SurfaceTexture and Surface;
 * pause schedules and awaits it.
 */
package com.galsario.remote.player;

import com.galsario.remote.graphics.RendererView;

class DesktopReleaseTask extends RendererView.RenderTask {
    final DesktopGLRenderer renderer;

    DesktopReleaseTask(DesktopGLRenderer renderer, RendererView glView) {
        glView.super();
        this.renderer = renderer;
    }

    @Override
    protected void execute() {
        renderer.releaseSurfaceTexture();
    }
}
