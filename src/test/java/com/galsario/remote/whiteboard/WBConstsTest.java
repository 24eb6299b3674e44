/*
 * Each block's toBytes output is wrapped by carrying() as the res payload of a whiteboard command,
 * then parsed back by the block's SessionCmdBean constructor. The expected arrays pin the field
 * order and widths. A block parsed as a different type shows how the parser fills fields the
 * payload does not supply.
 */
package com.galsario.remote.whiteboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsario.remote.bean.SessionCmdBean;

import org.junit.Test;

/** The little-endian packing of the annotation plugin's parameter blocks, both ways. */
public class WBConstsTest {
    /**
     * Uses the same plugin 16, message type 1 header that WhiteboardTest builds, so only res
     * matters to the parsers.
     */
    private static SessionCmdBean carrying(byte[] res) {
        return WhiteboardTest.cmd(16, 1, 0, 0, res);
    }

    @Test
    public void blocksPackAndParseTheSameLayout() {
        WBConsts.ModeParam mode = new WBConsts.ModeParam();
        mode.state = 1;
        mode.mode = 2;
        mode.option = 3;
        mode.ext[0] = 4;
        WBConsts.ModeParam parsed = new WBConsts.ModeParam(carrying(mode.toBytes()));
        assertEquals("state:1 mode:2 option:3 ext:[4, 0, 0, 0]", parsed.toString());
        // A command that carries no res leaves ext null, not an empty array.
        assertNull(new WBConsts.ModeParam(new SessionCmdBean()).ext);

        WBConsts.AuthAck ack = new WBConsts.AuthAck();
        ack.capability = 2;
        ack.pluginFlags = 0x0E200020;
        ack.status = 2;
        ack.errorCode = 132;
        // Four 32-bit fields, each with its least significant byte first: pluginFlags 0x0E200020
        // becomes 20 00 20 0E, and errorCode 132 fills only its low byte.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0x20, 0, 0x20, 0x0E, 2, 0, 0, 0, (byte) 132, 0, 0, 0}, ack.toBytes());
        WBConsts.AuthAck back = new WBConsts.AuthAck(carrying(ack.toBytes()));
        assertEquals(0x0E200020, back.pluginFlags);
        assertEquals(132, back.errorCode);

        WBConsts.DrawInfo draw = new WBConsts.DrawInfo();
        draw.type = 1;
        draw.subType = 2;
        draw.size = 0x0123;
        draw.dash = 1;
        draw.color = new byte[] {(byte) 0xff, 1, 2, 3};
        // type, subType, size and dash are 16-bit little-endian values, so size 0x0123 becomes 23
        // 01. The four colour bytes follow exactly as given.
        assertArrayEquals(new byte[] {1, 0, 2, 0, 0x23, 0x01, 1, 0, (byte) 0xff, 1, 2, 3}, draw.toBytes());

        WBConsts.FormattingInfo format = new WBConsts.FormattingInfo();
        format.enabled = 1;
        // FormattingInfo's bytes parse as a ModeParam whose state takes the enabled value and
        // whose mode is 0.
        WBConsts.ModeParam asMode = new WBConsts.ModeParam(carrying(format.toBytes()));
        assertEquals(1, asMode.state);
        assertEquals(0, asMode.mode);

        // Two 32-bit ints: undo from bytes 0 to 3 and redo from bytes 4 to 7.
        WBConsts.UndoRedoState undo = new WBConsts.UndoRedoState(carrying(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}));
        assertEquals(0, undo.undo);
        assertEquals(1, undo.redo);
    }

    @Test
    public void recordingErrorsMapToTheirCodesAndUnknownOnesToNone() {
        // RecordParams reads a status and then an error code. Code 1 maps to OVER_TIME, while an
        // unmapped 99 falls back to NONE and the status is still read. getModeName returns UNKNOWN
        // for values it has no name for, such as 0x8000.
        WBConsts.RecordParams over = new WBConsts.RecordParams(carrying(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}));
        assertEquals(WBConsts.VR_ERROR_ENUM.ANNOTATION_VR_ERR_OVER_TIME, over.errorCode);
        WBConsts.RecordParams unknown = new WBConsts.RecordParams(carrying(new byte[] {1, 0, 0, 0, 99, 0, 0, 0}));
        assertEquals(1, unknown.status);
        assertEquals(WBConsts.VR_ERROR_ENUM.ANNOTATION_VR_ERR_NONE, unknown.errorCode);
        assertEquals("SPOTLIGHT", WBConsts.getModeName(3));
        assertEquals("UNKNOWN", WBConsts.getModeName(0x8000));
    }
}
