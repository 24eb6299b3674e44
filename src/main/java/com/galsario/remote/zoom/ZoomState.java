/*
 * Holds the zoom, pan, padding and video and surface sizes of one video view, and publishes
 * changes as a java.util.Observable. Setting either size runs the current ZoomPolicy, which writes
 * minimum zoom, zoom and pan back through setMinZoom, setZoom and setPan. setPan clamps the pan
 * against the sizes, current zoom and padding, so zoom must be set before pan. Screen and video
 * coordinates are related by screen = pan + video * zoom.
 */
package com.galsario.remote.zoom;

import android.graphics.PointF;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomState extends Observable {
  private static final Logger logger = LoggerFactory.getLogger("ST-Video");

  private boolean zoomEnabled = true;
  /**
   * setZoom keeps zoom between minZoom and maxZoom; each policy run replaces minZoom.
   */
  private float maxZoom = 10.0f;
  private float minZoom = 1.0f;
  private float zoom = 1.0f;
  private int videoWidth = 0;
  private int videoHeight = 0;
  private int surfaceWidth = 0;
  private int surfaceHeight = 0;
  private int panY = 0;
  private int panX = 0;
  private int paddingTop = 0;
  private int paddingRight = 0;
  private int paddingBottom = 0;
  private int paddingLeft = 0;
  private ZoomPolicyFactory policyFactory;

  public ZoomState(ZoomPolicyFactory policyFactory) {
    setPolicyFactory(policyFactory);
  }

  public void applyPolicy() {
    ZoomPolicy policy = policyFactory.getPolicy();
    policy.apply(this, this.surfaceWidth, this.surfaceHeight, this.videoWidth, this.videoHeight);

    // Forces a notification even when the policy changed nothing, because notifyObservers skips
    // observers unless the changed flag is set.
    setChanged();
    notifyObservers();
  }

  public float getZoom() {
    return zoom;
  }

  public void setPolicyFactory(ZoomPolicyFactory policyFactory) {
    this.policyFactory = policyFactory;
  }

  public ZoomPolicyFactory getPolicyFactory() {
    return this.policyFactory;
  }

  public float setZoom(float z, boolean notify) {
    final float oldZoom = zoom;
    // Clamps to maxZoom and then to minZoom, so minZoom wins if it exceeds maxZoom. Example with
    // minZoom 0.5625: z 20 gives 10 and z 0.3 gives 0.5625.
    zoom = Math.min(maxZoom, z);
    zoom = Math.max(minZoom, zoom);
    logger.trace(
        "ZoomState::setZoom z:" + z + " isAutoNotify:" + notify + " zoom:" + zoom + " oz:" + oldZoom);
    if (oldZoom != zoom) {
      setChanged();
      // With notify false the changed flag stays set for a later notifyIfChanged.
      if (notify) {
        notifyObservers();
      }
    }
    return zoom;
  }

  public void setVideoSize(int width, int height) {
    logger.trace("ZoomState::setVideoSize width:" + width + " height:" + height);
    videoWidth = width;
    videoHeight = height;

    // Each size setter runs the policy, so setting both sizes runs it twice. While the other size
    // is still 0, the policy's float divisions give infinity or NaN rather than an exception.
    applyPolicy();
  }

  public void setSurfaceSize(int width, int height) {
    logger.trace("ZoomState::setSurfaceSize width:" + width + " height:" + height);
    surfaceWidth = width;
    surfaceHeight = height;

    applyPolicy();
  }

  public void setPan(int x, int y, boolean notify) {
    int widthDiff = surfaceWidth - (int) (videoWidth * zoom);
    int heightDiff = surfaceHeight - (int) (videoHeight * zoom);
    // Pan is clamped between the padding edge and the far edge of the scaled video
    final int minOffset = Math.min(0 + paddingLeft, widthDiff - paddingRight);
    // The min/max pairs keep each range valid whether the scaled video is larger or smaller than
    // the surface. Example with no padding and a 1080 surface: a scaled width of 1920 gives -840
    // to 0, and a scaled width of 880 gives 0 to 200.
    final int maxOffset2 = Math.max(0 + paddingLeft, widthDiff - paddingRight);

    final int maxOffset3 = Math.max(0 + paddingTop, heightDiff - paddingBottom);
    final int minOffset3 = Math.min(0 + paddingTop, heightDiff - paddingBottom);

    if (x < minOffset) {
      x = minOffset;
    }

    if (x > maxOffset2) {
      x = maxOffset2;
    }

    if (y < minOffset3) {
      y = minOffset3;
    }

    if (y > maxOffset3) {
      y = maxOffset3;
    }

    // Nothing is flagged when the clamped pan equals the current one.
    if (panX != x || panY != y) {
      panX = x;
      panY = y;
      setChanged();

      if (notify) {
        notifyObservers();
      }
    }
  }

  public void setPadding(int bottomPadding, ZoomControl.AutoPanMode mode) {
    logger.trace("ZoomState::setPadding bottom:" + bottomPadding + " mode:" + mode);
    // Only bottom padding is taken; the other three sides are reset to 0 on every call.
    paddingRight = 0;
    paddingLeft = 0;
    paddingTop = 0;
    paddingBottom = bottomPadding;

    int y = panY;
    // Pixels between the scaled video's bottom edge and the surface bottom; this is 0 or negative
    // when the video reaches or passes the surface bottom.
    final int remainingBottomSpace = surfaceHeight - y - (int) (videoHeight * zoom);

    switch (mode) {
      case UP:
        {
          // Move the video up so the bottom padding does not cover it
          if (remainingBottomSpace <= 0) {
            // Example: surface height 1920, scaled height 1920, pan 0 and padding 300 give
            // remaining 0, so y becomes -300, which setPan's range of -300 to 0 keeps.
            y -= paddingBottom;
          } else if (remainingBottomSpace < paddingBottom) {
            y = surfaceHeight - paddingBottom - (int) (videoHeight * zoom);
          }
          break;
        }
      case DOWN:
        {
          // Moves the video back down once the gap exceeds the padding, aligning its bottom to the
          // padding line but not past pan 0.
          if (remainingBottomSpace > paddingBottom && y < 0) {
            y = Math.min(surfaceHeight - paddingBottom - (int) (videoHeight * zoom), 0);
          }

          break;
        }
      default:
        break;
    }

    // panX is clamped again too, now with left and right padding at 0.
    setPan(panX, y, true);
  }

  public boolean isOutsideVideo(float x, float y) {
    // Takes video coordinates; points exactly on an edge count as inside.
    return x < 0 || x > videoWidth || y < 0 || y > videoHeight;
  }

  public boolean isScreenPointOutsideVideo(float x, float y) {
    float ox = (x - panX) / zoom;
    float oy = (y - panY) / zoom;
    return ox < 0 || ox > videoWidth || oy < 0 || oy > videoHeight;
  }

  public PointF screenToVideoClamped(float x, float y) {
    PointF videoPoint = screenToVideo(x, y);
    // Out-of-range values become 1 or size - 1, not 0 or size, while values exactly 0 or size are
    // kept.
    if (videoPoint.x < 0) videoPoint.x = 1;
    if (videoPoint.x > videoWidth) videoPoint.x = videoWidth - 1;
    if (videoPoint.y < 0) videoPoint.y = 1;
    if (videoPoint.y > videoHeight) videoPoint.y = videoHeight - 1;
    return videoPoint;
  }

  public PointF screenToVideo(float screenX, float screenY) {
    // Inverse of videoToScreen. Example: pan (-100, 0) and zoom 2 map screen (100, 50) to video
    // (100, 25).
    float videoX = (screenX - panX) / zoom;
    float videoY = (screenY - panY) / zoom;

    return new PointF(videoX, videoY);
  }

  public PointF videoToScreen(float vx, float vy) {
    return new PointF(panX + (vx * zoom), panY + (vy * zoom));
  }

  public boolean isZoomEnabled() {
    return zoomEnabled;
  }

  public void setZoomEnabled(boolean isZoomEnabled) {
    this.zoomEnabled = isZoomEnabled;
  }

  public int getPanY() {
    return panY;
  }

  public int getPanX() {
    return panX;
  }

  public int getPaddingTop() {
    return paddingTop;
  }

  public int getPaddingRight() {
    return paddingRight;
  }

  public int getPaddingBottom() {
    return paddingBottom;
  }

  public int getPaddingLeft() {
    return paddingLeft;
  }

  public int getRemainingY() {
    // Space below the scaled video; negative when the video extends past the surface bottom.
    int y = surfaceHeight - (int) (videoHeight * zoom) - panY;
    return y;
  }

  public int getRemainingX() {
    int x = surfaceWidth - (int) (videoWidth * zoom) - panX;
    return x;
  }

  public void setMinZoom(float minZoom) {
    // Does not clamp the current zoom again; the next setZoom applies the new floor.
    this.minZoom = minZoom;
  }

  public void notifyIfChanged() {
    // Pairs with setZoom and setPan called with notify false.
    if (hasChanged()) {
      notifyObservers();
    }
  }

  /**
   * Implementations compute their results from the passed sizes and write them back through
   * setMinZoom, setZoom and setPan on the given state.
   */
  public interface ZoomPolicy {
    void apply(
        ZoomState state, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight);
  }

  public interface ZoomPolicyFactory {
    ZoomPolicy getPolicy();
  }
}
