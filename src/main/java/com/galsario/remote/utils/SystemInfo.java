/*
 * Gathers device facts for the rest of the program: a hashed device identifier, the device name,
 * and CPU, GPU and board classifications. These come from /proc/cpuinfo, /system/lib/egl/egl.cfg
 * and the native getProperty call. initialize must run before the no-argument getUniqueId, which
 * otherwise returns null. Each detection result is kept in a static field so later calls skip the
 * file reads, but a field only counts as filled once it leaves its starting value.
 * getBoardPlatform builds on getGPUType and, for Tegra GPUs, on getCPUFeatures, then falls back to
 * matching the board property string.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.galsario.remote.crypto.DigestUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    public static final Logger mLogger = LoggerFactory.getLogger("ST-Main");

    /**
     * Bit masks combined into the value returned by getCPUFeatures; test them with a bitwise AND,
     * e.g. a result of 3 has both flags set.
     */
    public static class CPUFeature {
        public static int vfpv3Flag = 0x1;
        public static int neonFlag = 0x1 << 1;
    }

    /**
     * MIN and MAX only bound the range; getGPUType yields values from UNKNOWN to ADRENO.
     */
    public static final int GPU_TYPE_MIN = 0;
    public static final int GPU_TYPE_UNKNOWN = 1;
    public static final int GPU_TYPE_TEGRA = 2;
    public static final int GPU_TYPE_POWERVR = 3;
    public static final int GPU_TYPE_MALI = 4;
    public static final int GPU_TYPE_ADRENO = 5;
    public static final int GPU_TYPE_MAX = 6;

    /**
     * MIN serves as the "not yet computed" marker for mBoardPlatform; getBoardPlatform replaces it
     * with UNKNOWN or a specific platform.
     */
    public static final int BOARD_PLATFORM_MIN = 0;
    public static final int BOARD_PLATFORM_UNKNOWN = 1;
    public static final int BOARD_PLATFORM_TEGRA2 = 2;
    public static final int BOARD_PLATFORM_TEGRA3 = 3;
    public static final int BOARD_PLATFORM_EXYNOS4 = 4;
    public static final int BOARD_PLATFORM_ATOM = 5;
    public static final int BOARD_PLATFORM_SNAPDRAGON_720P = 6;
    public static final int BOARD_PLATFORM_SNAPDRAGON_1080P = 7;
    public static final int BOARD_PLATFORM_SNAPDRAGON_2160P = 8;
    public static final int BOARD_PLATFORM_OMAP4 = 9;
    public static final int BOARD_PLATFORM_EXYNOS3 = 10;
    public static final int BOARD_PLATFORM_EXYNOS5 = 11;
    public static final int BOARD_PLATFORM_MAX = 12;

    /**
     * Filled by initialize; stays null if initialize was never called or hashing failed.
     */
    private static String mUUID = null;

    /**
     * Zero means either "not read yet" or "no known features", so a device with neither neon nor
     * vfpv3 rereads /proc/cpuinfo on every call.
     */
    private static int mCPUFeatures = 0;
    /**
     * UNKNOWN is both the start value and the fallback, so when egl.cfg is missing or names no
     * known GPU the file is read again on each call.
     */
    private static int mGPUType = GPU_TYPE_UNKNOWN;
    private static int mBoardPlatform = BOARD_PLATFORM_MIN;

    /**
     * The ro.board.platform value is matched against these three lists in the order 720P, 1080P,
     * 2160P; see matchBoardInArray for how a match is found.
     */
    private static String[] SNAPDRAGON_720P_ARRAY = {
        "msm8225",
        "msm8625",
        "msm8210",
        "msm8610",
        "msm8212",
        "msm8612",
        "msm8227",
        "msm8627"
    };

    private static String[] SNAPDRAGON_1080P_ARRAY = {
        "msm8026",
        "msm8226",
        "msm8228",
        "msm8626",
        "msm8628",
        "msm8926",
        "msm8928",
        "msm8230",
        "msm8630",
        "msm8930",
        "msm8030",
        "msm8916",
        "msm8260a",
        "msm8660a",
        "msm8960",
        "apq8060a",
        "apq8064",
        "msm8936",
        "msm8939"
    };

    private static String[] SNAPDRAGON_2160P_ARRAY = {
        "msm8074",
        "msm8274",
        "msm8674",
        "msm8974",
        "apq8084",
        "msm8992",
        "msm8994"
    };

    public static void initialize(Context context) {
        mUUID = getUniqueId(context);
    }

    public static String getUniqueId() {
        return mUUID;
    }

    /**
     * Concatenates the device id bytes from NetworkHelper (if any) with the ANDROID_ID bytes,
     * digests them with DigestUtil.md5 and writes each digest byte as two lowercase hex digits.
     * Any exception is logged and yields null.
     */
    public static String getUniqueId(Context context) {
        String result = null;
        try {
            String androidid = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            // A missing ANDROID_ID becomes an empty string, so the id then depends on the device
            // id bytes alone.
            if(null == androidid) {
                mLogger.error("AndroidId is null");
                androidid = "";
            }

            int deviceIdCount = 0;

            byte[] deviceId = NetworkHelper.getDeviceIdBytes(context);
            if(null != deviceId) {
                deviceIdCount = deviceId.length;
            }

            // getBytes uses the platform default charset.
            byte[] androididByte = androidid.getBytes();
            int androididCount = androididByte.length;

            byte[] final_id = new byte[deviceIdCount + androididCount];
            if(deviceIdCount > 0){
                System.arraycopy(deviceId, 0, final_id, 0, deviceIdCount);
            }
            if(androididCount > 0){
                System.arraycopy(androididByte, 0, final_id, deviceIdCount, androididCount);
            }
            byte[] md5ret = DigestUtil.md5(final_id);
            StringBuffer sb = new StringBuffer();
            // %02x keeps leading zeros, so byte 0x0a becomes "0a", not "a".
            for (int i = 0; i < md5ret.length; i++)
                sb.append(String.format("%02x", md5ret[i]));
            result = sb.toString();
        } catch (Exception ex) {
            mLogger.error("SystemInfo::getUniqueId", ex);
        }
        return result;
    }

    public static String getDeviceName() {
        return "Android" + "-" + Build.MODEL;
    }

    public static native String getProperty(String systemProperty);

    /**
     * Reads the whole file into memory, one entry per line without line terminators, decoded with
     * the default charset.
     */
    private static ArrayList<String> getTextFileLines(String filepath) throws IOException {
        ArrayList<String> arrayList = new ArrayList<String>();
        FileInputStream stream = new FileInputStream(filepath);
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String strLine;
        while ((strLine = bufferedReader.readLine()) != null){
            arrayList.add(strLine);
        }
        bufferedReader.close();
        return arrayList;
    }

    /**
     * Only the first line starting with "Features" is examined. Each whitespace-separated token
     * must equal "neon" or "vfpv3" exactly, so a token like "vfpv3d16" sets no flag. A read
     * failure is logged and gives 0.
     */
    public static int getCPUFeatures() {
        if (mCPUFeatures > 0) {
            return mCPUFeatures;
        }

        int flag = 0;
        try {
            ArrayList<String> arrayList = getTextFileLines("/proc/cpuinfo");
            String[] cpus = null;
            for (String str : arrayList) {
                if (str.startsWith("Features")) {
                    mLogger.info("Board CPU Info:" + str);
                    //format line
                    str = str.replaceAll("\\s+", " ");
                    cpus = str.split("\\s+");
                    for (String cpu : cpus) {
                        if (cpu.equals("neon")) {
                            flag |= CPUFeature.neonFlag;
                        }
                        else if (cpu.equals("vfpv3")) {
                            flag |= CPUFeature.vfpv3Flag;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            mLogger.error("SystemInfo::getCPUFeatures " + e.toString());
        }
        mCPUFeatures = flag;
        return flag;
    }

    /**
     * Scans egl.cfg line by line and stops at the first line containing tegra, powervr, mali or
     * adreno, ignoring case; within one line the keywords are tested in that order. Lines starting
     * with "#" are only left out of logging, not out of matching. Only IOException is caught here.
     */
    public static int getGPUType() {
        if (mGPUType != GPU_TYPE_UNKNOWN) {
            return mGPUType;
        }

        try {
            ArrayList<String> arrayList = getTextFileLines("/system/lib/egl/egl.cfg");
            for (String str : arrayList) {
                String trimVal = str.trim();
                if (trimVal.startsWith("#") == false ) {
                    mLogger.info("Board GPU Info:" + str);
                }
                //format line
                String lowerStr = str.toLowerCase();
                if (lowerStr.contains("tegra")) {
                    mGPUType = GPU_TYPE_TEGRA;
                    break;
                }
                if (lowerStr.contains("powervr")) {
                    mGPUType = GPU_TYPE_POWERVR;
                    break;
                }
                if (lowerStr.contains("mali")) {
                    mGPUType = GPU_TYPE_MALI;
                    break;
                }
                if (lowerStr.contains("adreno")) {
                    mGPUType = GPU_TYPE_ADRENO;
                    break;
                }
            }
        } catch (IOException e) {
            mLogger.warn(e.toString());
        }
        return mGPUType;
    }

    /**
     * A null or empty board, or a null or empty array, gives false. Otherwise the result is true
     * when any entry contains board.
     */
    private static boolean matchBoardInArray(String []strArray, String board) {
        if (strArray == null || strArray.length < 1 || TextUtils.isEmpty(board)) {
            return false;
        }
        // The test is entry.contains(board), so a fragment of a name also matches, e.g. "msm89"
        // matches "msm8926" in the 1080P list.
        for (int i = 0; i < strArray.length; ++i) {
            if (strArray[i].contains(board)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every branch assigns a value other than MIN, so the result is computed once and cached. A
     * Tegra GPU decides the platform before the board string is consulted, with the neon flag
     * separating Tegra 3 from Tegra 2. The Snapdragon lists are checked 720P first, so a fragment
     * found in several lists takes the earliest. The remaining boards need an exact string match,
     * and a null or empty property ends in UNKNOWN.
     */
    public static int getBoardPlatform() {
        if (mBoardPlatform != BOARD_PLATFORM_MIN) {
            return mBoardPlatform;
        }
        String board = getProperty("ro.board.platform");
        mLogger.info("Board Platform:" + board);
        mLogger.info("OS Version:" + Build.VERSION.RELEASE + " SDK:" + Build.VERSION.SDK_INT);

        int gpuType = getGPUType();
        if (gpuType == GPU_TYPE_TEGRA) {
            if ((getCPUFeatures() & CPUFeature.neonFlag) > 0) {
                mBoardPlatform =  BOARD_PLATFORM_TEGRA3;
            }
            else {
                mBoardPlatform = BOARD_PLATFORM_TEGRA2;
            }
        }
        else if (matchBoardInArray(SNAPDRAGON_720P_ARRAY, board)){
            mBoardPlatform = BOARD_PLATFORM_SNAPDRAGON_720P;
            mLogger.info("SystemInfo::getBoardPlatform, BOARD_PLATFORM_SNAPDRAGON_720P");
        }
        else if (matchBoardInArray(SNAPDRAGON_1080P_ARRAY, board)){
            mBoardPlatform = BOARD_PLATFORM_SNAPDRAGON_1080P;
            mLogger.info("SystemInfo::getBoardPlatform, BOARD_PLATFORM_SNAPDRAGON_1080P");
        }
        else if (matchBoardInArray(SNAPDRAGON_2160P_ARRAY, board)){
            mBoardPlatform = BOARD_PLATFORM_SNAPDRAGON_2160P;
            mLogger.info("SystemInfo::getBoardPlatform, BOARD_PLATFORM_SNAPDRAGON_21600P");
        }
        else if ("omap4".equals(board)) {
            mBoardPlatform = BOARD_PLATFORM_OMAP4;
        }
        else if ("exynos4".equals(board)) {
            mBoardPlatform = BOARD_PLATFORM_EXYNOS4;
        }
        else if ("exynos5".equals(board)) {
            mBoardPlatform = BOARD_PLATFORM_EXYNOS5;
        }
        else if ("mrst".equals(board)) {
            mBoardPlatform = BOARD_PLATFORM_ATOM;
        }
        else if ("s5pc110".equals(board)) {
            mBoardPlatform = BOARD_PLATFORM_EXYNOS3;
        }
        else {
            mBoardPlatform = BOARD_PLATFORM_UNKNOWN;
        }
        return mBoardPlatform;
    }
}
