/*
 * Embeds a whiteboard overlay into a host RelativeLayout and connects it to remote session
 * commands through a WhiteboardContext presenter. attach must run first because it builds the
 * layout, the presenter and the server info that later calls read, and bindHandler must follow to
 * supply the Handler. The register methods map precomputed header strings to inner handler
 * classes, which decode each SessionCmdBean or SessionDataBean and then update toolbar items, post
 * mode changes to the handler, set native options, or send numbered messages. Role updates from
 * SessionRolesFactory show or hide the whiteboard icon, and saveState/restoreState carry the undo
 * and redo enabled flags across a Bundle.
 */
package com.galsario.remote.whiteboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.session.SessionRolesFactory;
import com.galsario.remote.session.receiver.CmdMessageReceiver;
import com.galsario.remote.session.receiver.DataMessageReceiver;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.whiteboard.tool.HandlerTool;
import com.galsario.remote.whiteboard.tool.TextInputTool;
import com.galsario.remote.zoom.ZoomControl;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class WhiteboardRoot implements SessionRolesFactory.InputChangeObserver {
  /**
   * Found inside bindView in attach and may be null if that view lacks the id, which is why
   * setViewVisibility guards it.
   */
  private View anchorView;
  private RelativeLayout rootLayout;
  /**
   * Created only in attach; nearly every other method dereferences it, so calling them before
   * attach throws a NullPointerException.
   */
  private WhiteboardContext presenter;
  /**
   * Set by bindHandler; setEnabledState, update, PageDataHandler and the mode handlers post or
   * send through it, so it must be bound before commands arrive.
   */
  private Handler handler;

  private final static Logger log = LoggerFactory.getLogger("ST-WB");

  /**
   * Header strings are built once per instance and used as keys both for register and unregister,
   * so each pair of calls uses matching keys.
   */
  private final String checkAuthHeader = SessionCmdBean.getHeaderString((short) 0x0000, (short) 0x0015, IrisMsgConsts.HOTSWAP_ENUM.PLUGIN_HOTSWAP_CHECK_AUTH.ordinal());
  private final String doRunHeader = SessionCmdBean.getHeaderString((short) 0x0000, (short) 0x0015, IrisMsgConsts.HOTSWAP_ENUM.PLUGIN_HOTSWAP_DO_RUN.ordinal());

  private final String switchModeHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x0000);
  /**
   * The request value 0x0000 and its acknowledgement 0x8000 differ only by 0x8000, the same value
   * SwitchModeAckHandler passes to onModeEvent where SwitchModeHandler passes 0.
   */
  private final String switchModeAckHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8000);
  private final String editModeHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x0010);

  private final String opPageAckHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8010);
  private final String opUnReDoAckHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8011);
  private final String clearAllHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8013);

  private final String videoRecordingAckHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8015);

  private final String saveHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8012);
  private final String syncHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x8001);

  private final String undoRedoStateHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0x0011);

  private final String mouseEventHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0xEFFD);
  private final String keyboardEventHeader = SessionCmdBean.getHeaderString((short) 0x0010, (short) 0x0001, 0xEFFE);

  /**
   * Keys the data receiver rather than the command receiver, so it is registered through
   * registerDataHandlers.
   */
  private final String pageDataHeader = SessionDataBean.getHeaderString(0x0010, 1);

  /**
   * Read by both register and unregister to decide on the mouse and keyboard handlers, so it must
   * keep the same type between those calls.
   */
  private ServerInfoBean serverInfo;

  public void attach(RelativeLayout anchor, View bindView, WBNotifyViewInterface statusNotification, ServerInfoBean serverInfo, ZoomControl zoomControl, boolean isMultiSessions) {
    LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with attachToRoot false so the view can be inserted at a chosen index below instead
    // of appended.
    rootLayout = (RelativeLayout) inflater.inflate(R.layout.wb_root, anchor, false);
    // Starts hidden; nothing in this class makes it visible.
    rootLayout.setVisibility(View.GONE);
    this.serverInfo = serverInfo;
    anchorView = bindView.findViewById(R.id.controlicon_wb);
    int index = anchor.indexOfChild(bindView);
    // Inserting at bindView's index puts rootLayout before bindView in child order, so bindView
    // draws above it; if bindView is not a child, indexOfChild gives -1 and addView appends at the
    // end.
    anchor.addView(rootLayout, index, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    presenter = new WhiteboardContext(rootLayout, anchorView, statusNotification, zoomControl, this.serverInfo, isMultiSessions);
  }

  public void bindHandler(Handler handler) {
    this.handler = handler;
    presenter.setAnnotationHandler(handler);

    // Both tools are looked up through the presenter's tool manager and skipped when absent, so a
    // toolbar without these buttons still binds.
    TextInputTool textInputTool = (TextInputTool) presenter.getToolManager().getButton(R.id.wb_toolbar_setting);
    if (textInputTool != null) {
      textInputTool.setHandler(handler);
    }

    HandlerTool handlerTool = (HandlerTool) presenter.getToolManager().getButton(R.id.wb_toolbar_exit);
    if (handlerTool != null) {
      handlerTool.setHandler(handler);
    }
  }

  public boolean isActive() {
    return presenter.isEnabled();
  }

  public void pause() {
    presenter.enable();
  }

  public void resume() {
    presenter.disable();
  }

  public void release() {
    presenter.hideWithoutSwitch();
    presenter.isToolActive();
  }

  public void setStatusText(String text) {
    presenter.showAnnotatingNotification(text);
  }

  /**
   * Only the navigator reacts to configuration changes; the rest of the presenter is untouched.
   */
  public void applyConfiguration(Configuration newConfig) {
    presenter.getNavigator().applyConfiguration(newConfig);
  }

  private void setViewVisibility(int visibility) {
    if (anchorView != null) {
      anchorView.setVisibility(visibility);
    }
  }

  public void registerCmdHandlers(CmdMessageReceiver receiver) {
    if (receiver != null) {
      receiver.register(checkAuthHeader, new DoAuthHandler());
      receiver.register(doRunHeader, new DoRunHandler());

      receiver.register(switchModeHeader, new SwitchModeHandler());
      receiver.register(switchModeAckHeader, new SwitchModeAckHandler());

      receiver.register(undoRedoStateHeader, new UndoRedoHandler());
      receiver.register(syncHeader, new SyncHandler());
      receiver.register(editModeHeader, new EditModeHandler());
      receiver.register(opPageAckHeader, new OpPageAckHandler());
      receiver.register(opUnReDoAckHeader, new OpUnReDoAckHandler());
      receiver.register(clearAllHeader, new ClearAllHandler());
      receiver.register(saveHeader, new SaveHandler());
      receiver.register(videoRecordingAckHeader, new VideoRecordingHandler());

      if (5 != serverInfo.getType()) {
        // mouse and keyboard events are not handled for server type 5
        receiver.register(mouseEventHeader, new MouseHandler());
        receiver.register(keyboardEventHeader, new KeyboardHandler());
      }
    }
  }

  public void unregisterCmdHandlers(CmdMessageReceiver receiver) {
    if (receiver != null) {
      receiver.unregister(checkAuthHeader);
      receiver.unregister(doRunHeader);

      receiver.unregister(switchModeHeader);
      receiver.unregister(switchModeAckHeader);

      receiver.unregister(undoRedoStateHeader);
      receiver.unregister(syncHeader);
      receiver.unregister(editModeHeader);
      receiver.unregister(opPageAckHeader);
      receiver.unregister(opUnReDoAckHeader);
      receiver.unregister(clearAllHeader);
      receiver.unregister(saveHeader);
      receiver.unregister(videoRecordingAckHeader);

      // This condition must match the one in registerCmdHandlers so exactly the handlers that were
      // registered get removed.
      if (5 != serverInfo.getType()) {
        receiver.unregister(mouseEventHeader);
        receiver.unregister(keyboardEventHeader);
      }
    }
  }

  public void registerDataHandlers(DataMessageReceiver receiver) {
    if (receiver != null) {
      receiver.register(pageDataHeader, new PageDataHandler());
    }
  }

  public void unregisterDataHandlers(DataMessageReceiver receiver) {
    if (receiver != null) {
      receiver.unregister(pageDataHeader);
    }
  }

  public void setEnabledState(final Boolean enabled) {
    // Posting moves the presenter call onto the handler's thread, since EditModeHandler calls this
    // from the command receiver.
    handler.post(new Runnable() {
      @Override
      public void run() {
        presenter.setPageNavigationVisible(enabled);
      }
    });
  }

  public void saveState(Bundle outState) {
    // Reads the current enabled state straight from the toolbar views under rootLayout.
    boolean isRedoEnable = rootLayout.findViewById(R.id.wb_toolbar_redo).isEnabled();
    boolean isUndoEnable = rootLayout.findViewById(R.id.wb_toolbar_undo).isEnabled();
    outState.putBoolean("isRedoEnable", isRedoEnable);
    outState.putBoolean("isUndoEnable", isUndoEnable);
    presenter.saveState(outState);
  }

  public void restoreState(Bundle savedInstanceState) {
    presenter.restoreState(savedInstanceState);
    // Bundle.getBoolean returns false for a missing key, so a bundle saved elsewhere restores both
    // buttons as disabled.
    boolean isRedoEnable = savedInstanceState.getBoolean("isRedoEnable");
    boolean isUndoEnable = savedInstanceState.getBoolean("isUndoEnable");
    presenter.setItemEnabled(isRedoEnable, R.id.wb_toolbar_redo);
    presenter.setItemEnabled(isUndoEnable, R.id.wb_toolbar_undo);
  }

  @Override
  public void update(Observable observable, Object data) {
    // A null data value makes the enum switch throw a NullPointerException; enum values not listed
    // leave the icon visibility unchanged.
    SessionRolesFactory.SessionRolesControlCap cap = (SessionRolesFactory.SessionRolesControlCap) data;
    switch (cap) {
      case HOST_SHARING_W_CONTROL:
      case AUDIENCE_W_CONTROL:
      case DEFAULT_HOST_MODE:
        setViewVisibility(View.VISIBLE);
        break;
      case HOST_SHARING_WO_CONTROL:
      case AUDIOENCE_WO_CONTROL:
        // On losing control while the whiteboard is active, message 110 is sent before the icon is
        // hidden; if the handler is not bound yet, only the icon is hidden.
        if (isActive()) {
          if (handler != null) {
            handler.sendEmptyMessage(110);
          }
        }
        setViewVisibility(View.GONE);
        break;
    }
  }

  class PageDataHandler implements DataMessageReceiver.DataHandler {
    @Override
    public void handle(SessionDataBean bean) {
      // Only message type 1 leads to message 604; every other type is ignored.
      if (bean.getMsgType() == 1) {
        handler.sendEmptyMessage(604);
      }
    }
  }

  class KeyboardHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      // Any positive lparam is logged as ON, but the raw value, not a flag, is what goes to
      // nativeSetOption with option 15.
      log.debug("WBRoot::KeyboardEvent " + (bean.getLparam() > 0 ? "ON" : "OFF"));
      JNILib.nativeSetOption(15, bean.getLparam());
    }
  }

  class MouseHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      log.debug("WBRoot::MouseEvent " + (bean.getLparam() > 0 ? "ON" : "OFF"));
      // Same pattern as KeyboardHandler, using option 14.
      JNILib.nativeSetOption(14, bean.getLparam());
    }
  }

  class UndoRedoHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      // The toolbar is updated only when lparam is 0; each nonzero field enables its button, so
      // undo=1 and redo=0 enables undo and disables redo.
      final WBConsts.UndoRedoState state = new WBConsts.UndoRedoState(bean);
      if (0 == bean.getLparam())
        {
          presenter.setItemEnabled(0x0 != state.undo, R.id.wb_toolbar_undo);
          presenter.setItemEnabled(0x0 != state.redo, R.id.wb_toolbar_redo);
        }
    }
  }

  class SyncHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
    }
  }

  class SaveHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
      log.debug("WBRoot::Save lparam:" + ret);
    }
  }

  class VideoRecordingHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
      log.debug("WBRoot::VideoRecordingAck lparam:" + ret);
      // A positive status marks the record button activated; otherwise the error code picks a
      // message string.
      WBConsts.RecordParams params = new WBConsts.RecordParams(bean);
      if (params.status > 0) {
        presenter.setItemActivated(true, R.id.wb_toolbar_rec);
      } else {
        String err = null;
        // Codes not listed leave err null, so no message is sent, but the record button is still
        // deactivated below.
        switch (params.errorCode) {
          case ANNOTATION_VR_ERR_OVER_TIME:
            err = presenter.getResources().getString(R.string.wb_err_recording_over_time);
            break;
          case ANNOTATION_VR_ERR_NOT_ENOUGH_DISK_SPACE:
            err = presenter.getResources().getString(R.string.wb_err_recording_no_space);
            break;
          case ANNOTATION_VR_ERR_START_FAILED:
          case ANNOTATION_VR_ERR_IS_RECORDING:
          case ANNOTATION_VR_ERR_RECORDER_NOT_FOUND:
          case ANNOTATION_VR_ERR_CREATEPROCESS_FAILED:
          case ANNOTATION_VR_ERR_PROCESS_ERROR:
            err = presenter.getResources().getString(R.string.wb_err_recording_general);
            break;
          default:
            break;
        }
        // notify the user by message
        if (!TextUtils.isEmpty(err)) {
          // The message goes through the presenter's annotation handler, the one given to
          // setAnnotationHandler in bindHandler, with the error text as its obj.
          Message msg = presenter.getAnnotationHandler().obtainMessage(608);
          msg.obj = err;
          presenter.getAnnotationHandler().sendMessage(msg);
        }
        presenter.setItemActivated(false, R.id.wb_toolbar_rec);
      }
    }
  }

  class ClearAllHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
      log.debug("WBRoot::ClearAll lparam:" + ret);
    }
  }

  class OpUnReDoAckHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
      log.debug("WBRoot::OpUnReDoAck lparam:" + ret);
    }
  }

  class OpPageAckHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      int ret = bean.getLparam();
      log.debug("WBRoot::OpPageAck lparam:" + ret);
    }
  }

  class EditModeHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      final WBConsts.ModeParam mode = new WBConsts.ModeParam(bean);
      // lparam 0 hides page navigation, 1 shows it, and any other value changes nothing.
      switch (bean.getLparam()) {
        case 0:
          setEnabledState(false);
          break;
        case 1:
          setEnabledState(true);
          break;
      }
    }
  }

  class SwitchModeAckHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      final WBConsts.ModeParam mode = new WBConsts.ModeParam(bean);
      log.debug("WBRoot::SwitchModeAck:" + WBConsts.getModeName(bean.getLparam()) + "(" + bean.getLparam() + ") <Param>:" + mode);
      // The bean is captured by the runnable, so onModeEvent reads its lparam later on the
      // handler's thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          presenter.onModeEvent(bean.getLparam(), mode, 0x8000);
        }
      });
    }
  }

  class SwitchModeHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      final WBConsts.ModeParam mode = new WBConsts.ModeParam(bean);
      log.debug("WBRoot::SwitchMode:" + WBConsts.getModeName(bean.getLparam()) + "(" + bean.getLparam() + ") <Param>:" + mode);
      handler.post(new Runnable() {
        @Override
        public void run() {
          presenter.onModeEvent(bean.getLparam(), mode, 0);
        }
      });
    }
  }

  class DoRunHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      final WBConsts.AuthAck authAck = new WBConsts.AuthAck(bean);
      // Only status 2 counts as success and restarts annotation; any other status sends message
      // 606.
      if (2 == authAck.status) {
        log.debug("WBRoot::doRun ACK Succ");
        presenter.restartAnnotation();
      } else {
        log.debug("WBRoot::doRun ACK Failed");
        presenter.getAnnotationHandler().sendEmptyMessage(606);
      }
    }
  }

  class DoAuthHandler implements CmdMessageReceiver.CmdHandler {
    @Override
    public void handle(SessionCmdBean bean) {
      final WBConsts.AuthAck authAck = new WBConsts.AuthAck(bean);
      // On status 2 the auth step issues the DO_RUN plugin command, the same ordinal doRunHeader
      // is built from.
      if (2 == authAck.status) {
        log.debug("WBRoot::doAuth ACK Succ");
        presenter.sendPluginCommand(IrisMsgConsts.HOTSWAP_ENUM.PLUGIN_HOTSWAP_DO_RUN.ordinal());
      } else {
        log.debug("WBRoot::doAuth ACK Failed");
        // A failed auth with error code 132 sends message 605; any other error code sends 602.
        if (authAck.errorCode != 132)
          presenter.getAnnotationHandler().sendEmptyMessage(602);
        else {
          presenter.getAnnotationHandler().sendEmptyMessage(605);
        }
      }
    }
  }
}
