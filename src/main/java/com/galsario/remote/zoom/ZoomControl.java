/*
 * Gesture-facing front end for a single ZoomState. It builds the state with a PolicySelector,
 * forwards size, enable and padding changes to it, and turns pinch and drag input into zoom and
 * pan updates. Observers registered here are attached to the state and receive its change
 * notifications. zoomAt batches its zoom and pan changes so that listeners are told at most once
 * per call.
 */
package com.galsario.remote.zoom;

import android.util.SparseIntArray;

import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomControl {
  private static final Logger logger = LoggerFactory.getLogger("ST-Video");

  private final ZoomState state;
  /**
   * Padding contributed by each pointer ID. Entries are overwritten and never removed here, and
   * their sum becomes the state's bottom padding.
   */
  private final SparseIntArray pointerCounts = new SparseIntArray();

  public ZoomControl(final boolean usePadPolicy) {
    state = new ZoomState(new PolicySelector(usePadPolicy));
  }

  public ZoomState getState() {
    return state;
  }

  public void setSurfaceSize(int width, int height) {
    state.setSurfaceSize(width, height);
  }

  public void setVideoSize(int width, int height) {
    state.setVideoSize(width, height);
  }

  public void setZoomEnabled(boolean enabled) {
    state.setZoomEnabled(enabled);
  }

  public void setPolicyFactory(ZoomState.ZoomPolicyFactory factory) {
    state.setPolicyFactory(factory);
  }

  public ZoomState.ZoomPolicyFactory getPolicyFactory() {
    return state.getPolicyFactory();
  }

  public void zoomAt(final float z, final float x, final float y) {
    if (!state.isZoomEnabled()) {
      logger.warn("ZoomControl::zoom zooming support disabled");
      return;
    }

    // Keeps the screen point (x, y) fixed: d is the relative zoom change, and the pan moves by d
    // times the point's distance from the pan origin. Example: with pan 0, going from zoom 1 to 2
    // at x 100 gives d 1 and pan -100, so screen x 100 still maps to video x 100. If the clamp
    // leaves the zoom unchanged, d is 0 and the pan stays.
    final float oz = state.getZoom();
    final float nz = state.setZoom(z, false);
    final float d = (nz - oz) / oz;

    float offsetX = (x - state.getPanX()) * d;
    float offsetY = (y - state.getPanY()) * d;
    if (offsetX != 0.0f || offsetY != 0.0f) {
      final int nx = state.getPanX() - (int) offsetX;
      final int ny = state.getPanY() - (int) offsetY;
      state.setPan(nx, ny, false);
    }
    // Both setters ran with notify false, so observers get one notification here if either setter
    // changed something.
    state.notifyIfChanged();
  }

  public void pan(final float x, final float y) {
    if (x != 0.0f || y != 0.0f) {
      // Each delta is cast toward zero (2.7 becomes 2) and subtracted from the pan; setPan then
      // clamps the result and notifies.
      final int nx = state.getPanX() - (int) x;
      final int ny = state.getPanY() - (int) y;
      state.setPan(nx, ny, true);
    }
  }

  public void setPointerPadding(final int pointerId, final int padding, AutoPanMode mode) {
    pointerCounts.put(pointerId, padding);
    // Example: pointer 0 at 100 and pointer 1 at 50 give a total of 150; a later put for pointer 0
    // replaces its 100 rather than adding to it.
    int total = 0;
    final int count = pointerCounts.size();
    for (int i = 0; i < count; i++) {
      total += pointerCounts.get((pointerCounts.keyAt(i)));
    }
    state.setPadding(total, mode);
  }

  public void applyPolicy() {
    state.applyPolicy();
  }

  public int getPaddingTop() {
    return state.getPaddingTop();
  }

  public int getPaddingBottom() {
    return state.getPaddingBottom();
  }

  public int getPaddingLeft() {
    return state.getPaddingLeft();
  }

  public int getPaddingRight() {
    return state.getPaddingRight();
  }

  public void replaceObserver(Observer observer) {
    // Removes every observer, including ones added with addObserver, before adding the new one.
    state.deleteObservers();
    state.addObserver(observer);
  }

  public void addObserver(Observer observer) {
    state.addObserver(observer);
  }

  public void removeObserver(Observer observer) {
    state.deleteObserver(observer);
  }

  /**
   * Inner class. Both policy instances are made once and reused, and the pad policy is returned
   * when either flag is set.
   */
  public class PolicySelector implements ZoomState.ZoomPolicyFactory {
    private boolean usePadPolicy = false;
    private boolean preferPadPolicy = false;
    private ZoomState.ZoomPolicy phonePolicy = new PhoneZoomPolicy();
    private ZoomState.ZoomPolicy padPolicy;

    public PolicySelector(boolean usePadPolicy) {
      this.padPolicy = new PadZoomPolicy();
      this.usePadPolicy = usePadPolicy;
    }

    @Override
    public ZoomState.ZoomPolicy getPolicy() {
      boolean usePad = usePadPolicy || preferPadPolicy;
      return usePad ? padPolicy : phonePolicy;
    }

    public void setPreferPadPolicy(boolean preferPadPolicy) {
      this.preferPadPolicy = preferPadPolicy;
    }
  }

  /**
   * UP and DOWN choose the pan adjustment in ZoomState.setPadding; UNDEFINED leaves the pan to
   * setPan's clamp alone.
   */
  public enum AutoPanMode {
    UP,
    UNDEFINED,
    DOWN,
  }
}
