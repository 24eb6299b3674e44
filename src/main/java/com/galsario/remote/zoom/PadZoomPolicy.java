/*
 * Fits the whole video inside the surface. It scales by the smaller of the width and height
 * ratios, centres the result, and writes minimum zoom, zoom and pan back into the ZoomState in
 * that order. The fitted scale therefore also becomes the floor for later setZoom calls. Any
 * exception is caught and logged rather than passed on.
 */
package com.galsario.remote.zoom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PadZoomPolicy implements ZoomState.ZoomPolicy {
  private static final Logger logger = LoggerFactory.getLogger("ST-Video");

  @Override
  public void apply(
      ZoomState state, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight) {
    final float zoomX = (float) surfaceWidth / (float) videoWidth;
    final float zoomY = (float) surfaceHeight / (float) videoHeight;
    float zoomMin = 0.0f;
    float zoom = 0.0f;
    int offsetY = 0;
    int offsetX = 0;
    try {
      zoomMin = Math.min(zoomX, zoomY);
      zoom = Math.min(zoomX, zoomY);
      // Example: a 1080x1920 surface and a 1920x1080 video give zoom 0.5625 and scaled height
      // 607.5, so offsetY is (int)1312.5 / 2 = 656 and offsetX is 0.
      offsetX = ((int) ((float) surfaceWidth - ((float) videoWidth * zoom))) / 2;
      offsetY = ((int) ((float) surfaceHeight - ((float) videoHeight * zoom))) / 2;

      logger.trace(
          "ZoomPolicyPad::apply zoomX:"
              + zoomX
              + " zoomY:"
              + zoomY
              + " zoom:"
              + zoom
              + " zoomMin:"
              + zoomMin
              + " offsetLeft:"
              + offsetX
              + " offsetTop:"
              + offsetY);
      // setMinZoom runs first so that setZoom's clamp accepts the fitted zoom; setPan runs last
      // because it clamps using the new zoom.
      state.setMinZoom(zoomMin);
      state.setZoom(zoom, true);
      state.setPan(offsetX, offsetY, true);
    } catch (Exception ex) {
      logger.error("ZoomPolicyPad::apply " + ex.toString());
    }
  }
}
