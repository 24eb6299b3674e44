/*
 * Chooses zoom and pan for phone layouts. In portrait it fills the surface with the larger axis
 * ratio and pins the scaled video's bottom edge to the surface bottom. With zoom disabled it shows
 * the video at scale 1, centred, and on a landscape surface it fits and centres the video. The
 * smaller ratio is stored as minimum zoom before zoom and pan are written to the ZoomState.
 */
package com.galsario.remote.zoom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneZoomPolicy implements ZoomState.ZoomPolicy {
  private static final Logger logger = LoggerFactory.getLogger("ST-Video");

  @Override
  public void apply(
      ZoomState state, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight) {
    float zoom = 0.0f;
    float zoomMin = 0.0f;
    final float zoomX = (float) surfaceWidth / (float) videoWidth;
    final float zoomY = (float) surfaceHeight / (float) videoHeight;
    int offsetY = 0;
    int offsetX = 0;
    try {
      zoomMin = Math.min(zoomX, zoomY);
      // Example: a 1080x1920 surface and a 1280x720 video give zoomX 0.84375 and zoomY about
      // 2.667. The zoom fills the height and the roughly 3413-pixel-wide scaled video starts at x
      // 0, which setPan then clamps into its range.
      zoom = Math.max(zoomX, zoomY);
      offsetX = 0;
      offsetY = surfaceHeight - (int) ((float) videoHeight * zoom);

      if (!state.isZoomEnabled()) {
        zoom = 1.0f;
        offsetX = ((int) ((float) surfaceWidth - ((float) videoWidth * zoom))) / 2;
        offsetY = ((int) ((float) surfaceHeight - ((float) videoHeight * zoom))) / 2;
      }

      // This check runs after the zoom-disabled branch, so a landscape surface overrides that
      // branch.
      if (surfaceWidth > surfaceHeight) {
        zoom = Math.min(zoomX, zoomY);
        offsetX = ((int) ((float) surfaceWidth - ((float) videoWidth * zoom))) / 2;
        offsetY = ((int) ((float) surfaceHeight - ((float) videoHeight * zoom))) / 2;
      }

      logger.trace(
          "ZoomPolicyPhone::apply zoomX:"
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

      state.setMinZoom(zoomMin);
      // setZoom clamps to the range from zoomMin to 10, so the 1.0 from the disabled branch is
      // raised to zoomMin when the video is smaller than the surface on both axes.
      state.setZoom(zoom, true);
      state.setPan(offsetX, offsetY, true);
    } catch (Exception ex) {
      logger.error("ZoomPolicyPhone::apply " + ex.toString());
    }
  }
}
