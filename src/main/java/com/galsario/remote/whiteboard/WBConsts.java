package com.galsario.remote.whiteboard;

import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.utils.TypeConversion;

import java.util.Arrays;

/**
 * Constants and parameter blocks of the streamer's annotation plugin.
 *
 * The blocks travel in SessionCmdBean.res (52 bytes). Their layout belongs to the streamer and is
 * not known here, so this plain packing is used both ways: fields in declaration order, no
 * padding, shorts and ints little-endian (TypeConversion.bigEndian is false), bytes as they are.
 * <pre>
 * ModeParam      state, mode, option: 1 byte each; ext: EXT_LEN bytes       (7 bytes)
 * FormattingInfo enabled, background: 1 byte each, as ModeParam's state, mode
 * DrawInfo       type, subType, size, dash: short each; color: 4 bytes      (12 bytes)
 * RecordInfo     no fields                                                  (0 bytes)
 * AuthAck        capability, pluginFlags, status, errorCode: int each       (16 bytes)
 * UndoRedoState  undo, redo: int each                                       (8 bytes)
 * RecordParams   status, errorCode (VR_ERROR_ENUM ordinal): int each       (8 bytes)
 * </pre>
 */
public class WBConsts {
	/** Whether the initializing progress dialog is shown while the whiteboard starts. */
	public static boolean ENABLED = true;

	private static final String[] MODE_NAMES = {"ANNOTATION", "FLIPCHART", "GALLERY", "SPOTLIGHT",
			"MASK", "MESSAGE_BOX"};

	/** Name of a mode sub-code (the lparam of command 0), for the log. */
	public static String getModeName(int mode) {
		return mode >= 0 && mode < MODE_NAMES.length ? MODE_NAMES[mode] : "UNKNOWN";
	}

	public enum DRAW_SUBTYPE_STAMP_ENUM {
		DRAW_SUBTYPE_STAMP_HEART, DRAW_SUBTYPE_STAMP_STAR, DRAW_SUBTYPE_STAMP_CHECK,
		DRAW_SUBTYPE_STAMP_X, DRAW_SUBTYPE_STAMP_SMILE, DRAW_SUBTYPE_STAMP_POINTER
	}

	public enum FILE_TRANSFER_ENUM {
		FILE_TRANSFER_PROCESSING, FILE_TRANSFER_DONE
	}

	public enum PINCH_ENUM {
		PINCH_START, PINCH_MOVE, PINCH_END
	}

	public enum VR_ERROR_ENUM {
		ANNOTATION_VR_ERR_NONE, ANNOTATION_VR_ERR_OVER_TIME, ANNOTATION_VR_ERR_NOT_ENOUGH_DISK_SPACE,
		ANNOTATION_VR_ERR_START_FAILED, ANNOTATION_VR_ERR_IS_RECORDING,
		ANNOTATION_VR_ERR_RECORDER_NOT_FOUND, ANNOTATION_VR_ERR_CREATEPROCESS_FAILED,
		ANNOTATION_VR_ERR_PROCESS_ERROR
	}

	/** Payload of a whiteboard command. */
	public static abstract class ToolParamsBase {
		public abstract byte[] toBytes();
	}

	/** Payload of the drawing and formatting commands. */
	public static abstract class AnnotationData extends ToolParamsBase {
	}

	private static final int EXT_LEN = 4;

	public static class ModeParam extends ToolParamsBase {
		public byte state;
		public byte mode;
		public byte option;
		public byte[] ext = new byte[EXT_LEN];

		public ModeParam() {
		}

		/** A command without payload gives zeros and a null ext. */
		public ModeParam(SessionCmdBean bean) {
			byte[] res = bean.getRes();
			if (res == null || res.length < 3 + EXT_LEN) {
				ext = null;
				return;
			}
			state = res[0];
			mode = res[1];
			option = res[2];
			ext = Arrays.copyOfRange(res, 3, 3 + EXT_LEN);
		}

		@Override
		public byte[] toBytes() {
			byte[] bytes = new byte[3 + EXT_LEN];
			bytes[0] = state;
			bytes[1] = mode;
			bytes[2] = option;
			System.arraycopy(ext, 0, bytes, 3, EXT_LEN);
			return bytes;
		}

		@Override
		public String toString() {
			return "state:" + state + " mode:" + mode + " option:" + option + " ext:" + Arrays.toString(ext);
		}
	}

	public static class FormattingInfo extends AnnotationData {
		public byte enabled;
		public byte background;

		@Override
		public byte[] toBytes() {
			return new byte[] {enabled, background};
		}
	}

	public static class DrawInfo extends AnnotationData {
		public short type;
		public short subType;
		public short size;
		public short dash;
		public byte[] color = new byte[4];

		@Override
		public byte[] toBytes() {
			byte[] bytes = new byte[12];
			short[] fields = {type, subType, size, dash};
			for (int i = 0; i < fields.length; i++) {
				System.arraycopy(TypeConversion.shortToBytes(fields[i]), 0, bytes, 2 * i, 2);
			}
			System.arraycopy(color, 0, bytes, 8, 4);
			return bytes;
		}
	}

	public static class RecordInfo extends AnnotationData {
		@Override
		public byte[] toBytes() {
			return new byte[0];
		}
	}

	/** Packs ints back to back. */
	private static byte[] intsToBytes(int... values) {
		byte[] bytes = new byte[4 * values.length];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(TypeConversion.intToBytes(values[i]), 0, bytes, 4 * i, 4);
		}
		return bytes;
	}

	/** The index-th int of the payload, 0 when the payload is shorter. */
	private static int intAt(SessionCmdBean bean, int index) {
		byte[] res = bean.getRes();
		return res != null && res.length >= 4 * (index + 1) ? TypeConversion.bytesToInt(res, 4 * index) : 0;
	}

	public static class AuthAck extends ToolParamsBase {
		public int capability;
		public int pluginFlags;
		public int status;
		public int errorCode;

		public AuthAck() {
		}

		public AuthAck(SessionCmdBean bean) {
			capability = intAt(bean, 0);
			pluginFlags = intAt(bean, 1);
			status = intAt(bean, 2);
			errorCode = intAt(bean, 3);
		}

		@Override
		public byte[] toBytes() {
			return intsToBytes(capability, pluginFlags, status, errorCode);
		}
	}

	public static class UndoRedoState {
		public int undo;
		public int redo;

		public UndoRedoState(SessionCmdBean bean) {
			undo = intAt(bean, 0);
			redo = intAt(bean, 1);
		}
	}

	public static class RecordParams {
		public int status;
		public VR_ERROR_ENUM errorCode;

		/** An error code out of the enum's range reads as ANNOTATION_VR_ERR_NONE. */
		public RecordParams(SessionCmdBean bean) {
			status = intAt(bean, 0);
			int code = intAt(bean, 1);
			VR_ERROR_ENUM[] codes = VR_ERROR_ENUM.values();
			errorCode = code >= 0 && code < codes.length ? codes[code] : VR_ERROR_ENUM.ANNOTATION_VR_ERR_NONE;
		}
	}
}
