/*
 * Probes the device's media codecs and identity to decide which video sizes and playback rates it
 * can handle, and appends a nested box of bytes to a file. Codec queries load the static
 * mediaCodecInfo array through getCodecInfo_21 (API 21 and up) or getCodecInfo_16 (older APIs),
 * and each load replaces that shared array. The 1080 and 720 limit checks first match
 * getDeviceName() and Build.HARDWARE against fixed lists. When followAndroidVideoCodecCapability
 * is true on API 21 or later, they then ask the first suitable AVC codec whether it accepts
 * 3456x1728. The encode and transcode checks call isVideoDecodeLimitedTo1080 and
 * isVideoTranscodeLimitedTo720 in their conditions, so those lists feed into their results.
 */
package com.zenrinex.android.media;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlatformUtils {

    /**
     * Shared by all codec queries; null until a getCodecInfo_ method runs, and replaced by each
     * run.
     */
    private static MediaCodecInfo[] mediaCodecInfo = null;
    /**
     * Names parallel to mediaCodecInfo by index; rebuilt by the public callers after each load,
     * and also by getCodecInfo_21 itself.
     */
    private static String[] mediaCodecName = null;
    private static String TAG = "PlatformUtils";

    /**
     * When false, the 1080-limit checks rely only on the name and chipset lists and never scan
     * codec capabilities; defaults to true.
     */
    private static boolean followAndroidVideoCodecCapability = true;

    /**
     * Affects only later calls, since each limit check reads the flag at the moment it runs.
     */
    public static void setFollowAndroidVideoCodecCapability(boolean bFollowAndroidApi) {
        followAndroidVideoCodecCapability = bFollowAndroidApi;
    }

    /**
     * Loads the codec list for the running API level and logs each codec as index:name; its only
     * lasting effect is refreshing the two static arrays.
     */
    public static void listAllCodecs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getCodecInfo_21();
        } else {
            getCodecInfo_16();
        }

        // Needed on the API 16 path, whose loader fills only mediaCodecInfo; on API 21 this
        // rebuilds names getCodecInfo_21 already set.
        mediaCodecName = new String[mediaCodecInfo.length];
        for (int i = 0; i < mediaCodecInfo.length; i++) {
            mediaCodecName[i] = mediaCodecInfo[i].getName();
            Log.e(TAG, i+":"+mediaCodecName[i]);
        }
    }

    /**
     * Returns true at the first codec whose name is in the fixed encoder list and whose HEVC
     * capabilities accept a 3456x1728 frame; codecs under any other name are never tested, so they
     * cannot make the result true.
     */
    public static boolean isHEVCHWEncodeSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getCodecInfo_21();
        } else {
            getCodecInfo_16();
        }

        mediaCodecName = new String[mediaCodecInfo.length];
        for (int i = 0; i < mediaCodecInfo.length; i++) {
            mediaCodecName[i] = mediaCodecInfo[i].getName();
            Log.v(TAG, i+":"+mediaCodecName[i]);
            // Names compare with equals, so case and spelling must match exactly.
            if(mediaCodecName[i].equals("OMX.qcom.video.encoder.hevc") || mediaCodecName[i].equals("OMX.MTK.VIDEO.ENCODER.HEVC")
                    || mediaCodecName[i].equals("OMX.IMG.MSVDX.Encoder.HEVC")
                    || mediaCodecName[i].equals("OMX.hisi.video.encoder.hevc")
                    || mediaCodecName[i].equals("OMX.Exynos.HEVC.Encoder")) {
                // VideoCapabilities needs API 21, so on older devices every listed name is skipped
                // and the method returns false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    continue;
                }
                try {
                    // getCapabilitiesForType throws IllegalArgumentException when the codec does
                    // not handle the type; the catch moves on to the next codec.
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    // Frame size is the sole test here; no frame rate is checked.
                    if ((videoCapabilities.isSizeSupported(3456,1728))) {
                        Log.e(TAG, "HEVC HW encode supported:" + mediaCodecName[i]);
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
        Log.e(TAG, "HEVC HW encode not supported");
        return false;
    }

    /**
     * Same procedure as isHEVCHWEncodeSupported, applied to the fixed list of decoder names.
     */
    public static boolean isHEVCHWDecodeSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getCodecInfo_21();
        } else {
            getCodecInfo_16();
        }

        mediaCodecName = new String[mediaCodecInfo.length];
        for (int i = 0; i < mediaCodecInfo.length; i++) {
            mediaCodecName[i] = mediaCodecInfo[i].getName();
            Log.v(TAG, i+":"+mediaCodecName[i]);

            if(mediaCodecName[i].equals("OMX.qcom.video.decoder.hevc") || mediaCodecName[i].equals("OMX.MTK.VIDEO.DECODER.HEVC")
                    || mediaCodecName[i].equals("OMX.IMG.MSVDX.Decoder.HEVC")
                    || mediaCodecName[i].equals("OMX.hisi.video.decoder.hevc")
                    || mediaCodecName[i].equals("OMX.Exynos.hevc.dec")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    continue;
                }
                try {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    if ((videoCapabilities.isSizeSupported(3456,1728))) {
                        Log.e(TAG, "HEVC HW decode supported:" + mediaCodecName[i]);
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
        Log.e(TAG, "HEVC HW decode not supported");
        return false;
    }

    /**
     * Pre-API-21 loader: copies each entry from the indexed MediaCodecList calls into a new array
     * and leaves mediaCodecName untouched.
     */
    private static void getCodecInfo_16(){
        Log.v(TAG, "API < 21");
        int numCodecs = MediaCodecList.getCodecCount();
        mediaCodecInfo = new MediaCodecInfo[numCodecs];
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            mediaCodecInfo[i] = codecInfo;
        }
        Log.v(TAG, "Number of Codec: " + numCodecs);
    }

    /**
     * Loads every codec through ALL_CODECS and fills both static arrays; it must only run on API
     * 21 or later, and each caller checks that before calling.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void getCodecInfo_21(){
        Log.v(TAG, "API >= 21");
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        mediaCodecInfo = mediaCodecList.getCodecInfos();
        Log.e(TAG, "Number of Codec: " + mediaCodecInfo.length);

        mediaCodecName = new String[mediaCodecInfo.length];
        for (int i = 0; i < mediaCodecInfo.length; i++) {
            mediaCodecName[i] = mediaCodecInfo[i].getName();
            Log.e(TAG, i+":"+mediaCodecName[i]);
        }
    }

    /**
     * Builds a display name from Build fields: with manufacturer abc and model abc x1 it returns
     * Abc X1 (the model alone, capitalized); with model Q5 it returns Abc Q5. The fixed device
     * lists compare against this exact string.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after any whitespace; non-letters in between
     * leave the flag set, so a 2b becomes A 2B. Null or empty input comes back unchanged.
     */
    private static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] arr = str.toCharArray();
            boolean capitalizeNext = true;
            StringBuilder phrase = new StringBuilder();
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
            str = phrase.toString();
        }
        return str;
    }

    /**
     * Returns true when the device name or chipset is listed, or when isVideoTranscodeLimitedTo720
     * flags a 3840x1920 source. Otherwise the first encoder reporting AVC capabilities decides:
     * true unless it accepts 3456x1728. With no such encoder, or when the scan is skipped, the
     * result is false.
     */
    public static boolean isVideoEncodeLimitedTo1080() {
        boolean isVideoEncodeLimitedTo1080 = false;
        String deviceName = getDeviceName();
        String chipset = Build.HARDWARE;
        Log.e(TAG, "deviceName = " + deviceName);
        Log.e(TAG, "chipset = " + chipset);
        if(deviceName.equals("Xiaomi Redmi Pro") || deviceName.equals("LeMobile Le X620")
                || deviceName.equals("Samsung SM-C7000") || deviceName.equals("Samsung SM-C7010")
                || deviceName.equals("Samsung SM-G9300") || deviceName.equals("Samsung SM-G9350")
                || deviceName.equals("Vivo X7")|| chipset.contains("universal7420") || chipset.contains("samsungexynos7420")
                || chipset.contains("mt6797") || chipset.contains("mt6795")
                || isVideoTranscodeLimitedTo720(3840, 1920)) {
            isVideoEncodeLimitedTo1080 = true;
            Log.v(TAG, "PlatformUtils getVideoCodecSpecInfo: use Safe Video Codec");
        } else if (!deviceName.equals("LGE LG-H900") && !deviceName.equals("HUAWEI FRD-L19") && followAndroidVideoCodecCapability && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isVideoDecodeLimitedTo1080()) {
            // mediaCodecInfo is not loaded here; the isVideoDecodeLimitedTo1080 call in the
            // condition reloads it when that call reaches its own capability scan.
            for (int i = 0; i < mediaCodecInfo.length; i++) {
                if (!mediaCodecInfo[i].isEncoder()) {
                    continue;
                }
                // The codec whose name contains OMX.google.h264.encoder is passed over, so another
                // encoder, if any, decides.
                if (mediaCodecInfo[i].getName().contains("OMX.google.h264.encoder")) {
                    continue;
                }

                try {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    // Both outcomes break, so only the first encoder that accepts the AVC type is
                    // tested; an encoder without AVC throws and the loop moves on.
                    if (!(videoCapabilities.isSizeSupported(3456,1728))) {
                        isVideoEncodeLimitedTo1080 = true;
                        break;
                    } else {
                        isVideoEncodeLimitedTo1080 = false;
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
        Log.e(TAG, "isVideoEncodeLimitedTo1080 = " + isVideoEncodeLimitedTo1080);
        return isVideoEncodeLimitedTo1080;
    }

    /**
     * Checks in order: exact device names, four groups of chipset substrings, then a capability
     * scan; any list hit returns true without touching the codec arrays.
     */
    public static boolean isVideoDecodeLimitedTo1080() {
        boolean isVideoDecodeLimitedTo1080 = false;
        String chipName = Build.HARDWARE;
        String deviceName = getDeviceName();
        Log.e(TAG, "deviceName = " + deviceName);
        Log.e(TAG, "chipset = " + chipName);
        if (deviceName.equals("Samsung SM-A8000") || deviceName.equals("Samsung SM-A800IZ") ||
                deviceName.equals("Vivo X6Plus D") || deviceName.equals("Xiaomi Redmi 4A")
                || deviceName.equals("HUAWEI PLK-CL00") || deviceName.equals("LGE LG-K535")) {
            isVideoDecodeLimitedTo1080 = true;
        } else if (chipName.contains("universal5410") || chipName.contains("universal5420") ||
                chipName.contains("universal5260") || chipName.contains("universal5422") ||
                chipName.contains("universal5430") || chipName.contains("universal5433") ||
                chipName.contains("universal5800") || chipName.contains("universal7570") ||
                chipName.contains("universal7580") || chipName.contains("universal7870")) {
            isVideoDecodeLimitedTo1080 = true;
        } else if (chipName.contains("mt6572") || chipName.contains("mt6589") || chipName.contains("mt6582") ||
                chipName.contains("mt6592") || chipName.contains("mt6732") || chipName.contains("mt6752")) {
            isVideoDecodeLimitedTo1080 = true;
        } else if (chipName.contains("mt6591") ||
                chipName.contains("mt6595") || chipName.contains("mt6735") || chipName.contains("mt6753") ||
                chipName.contains("mt6755") || chipName.contains("mt6737") || chipName.contains("mt6738") ||
                chipName.contains("mt6750") || chipName.contains("mt6757")) {
            isVideoDecodeLimitedTo1080 = true;
        } else if (chipName.contains("hi3630") || chipName.contains("hi3635") || chipName.contains("hi6620")) {
            isVideoDecodeLimitedTo1080 = true;
        } else if (!chipName.contains("mt6797") && !chipName.contains("mt6795")
                && !deviceName.equals("LGE LG-H900") && !deviceName.equals("HUAWEI FRD-L19") && !deviceName.equals("Vivo X7")
                && followAndroidVideoCodecCapability && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reached only when no list matched, none of the excluded chipsets or names apply, the
            // flag allows it and API is 21 or later; loads the codec list fresh before scanning.
            getCodecInfo_21();
            for (int i = 0; i < mediaCodecInfo.length; i++) {
                // Mirrors the encoder scan: encoders and the codec named with
                // OMX.google.h264.decoder are skipped, and the first decoder with AVC capabilities
                // decides by whether it accepts 3456x1728.
                if ((mediaCodecInfo[i].isEncoder())) {
                    continue;
                }
                if (mediaCodecInfo[i].getName().contains("OMX.google.h264.decoder")) {
                    continue;
                }

                try {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    if (!(videoCapabilities.isSizeSupported(3456,1728))) {
                        isVideoDecodeLimitedTo1080 = true;
                        break;
                    } else {
                        isVideoDecodeLimitedTo1080 = false;
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
        Log.e(TAG, "isVideoDecodeLimitedTo1080 = " + isVideoDecodeLimitedTo1080);
        return isVideoDecodeLimitedTo1080;
    }

    /**
     * Same structure and result rules as isVideoEncodeLimitedTo1080. Its first list omits the two
     * chipset strings containing 7420, but the isVideoTranscodeLimitedTo720(3840, 1920) call
     * matches those same strings, so such chipsets still give true.
     */
    public static boolean isVideoTranscodeLimitedTo1080() {
        boolean isVideoTranscodeLimitedTo1080 = false;
        String deviceName = getDeviceName();
        String chipset = Build.HARDWARE;
        Log.e(TAG, "deviceName = " + deviceName);
        Log.e(TAG, "chipset = " + chipset);
        if(deviceName.equals("Xiaomi Redmi Pro") || deviceName.equals("LeMobile Le X620")
                || deviceName.equals("Samsung SM-C7000") || deviceName.equals("Samsung SM-C7010")
                || deviceName.equals("Samsung SM-G9300") || deviceName.equals("Samsung SM-G9350")
                || deviceName.equals("Vivo X7")
                || chipset.contains("mt6797") || chipset.contains("mt6795")
                || isVideoTranscodeLimitedTo720(3840, 1920)) {
            isVideoTranscodeLimitedTo1080 = true;
            Log.v(TAG, "PlatformUtils getVideoCodecSpecInfo: use Safe Video Codec");
        } else if (!deviceName.equals("LGE LG-H900") && !deviceName.equals("HUAWEI FRD-L19") && followAndroidVideoCodecCapability && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isVideoDecodeLimitedTo1080()){
            // Like the encode check, this relies on the decode check in the condition having
            // refreshed mediaCodecInfo.
            for (int i = 0; i < mediaCodecInfo.length; i++) {
                if (!mediaCodecInfo[i].isEncoder()) {
                    continue;
                }
                if (mediaCodecInfo[i].getName().contains("OMX.google.h264.encoder")) {
                    continue;
                }

                try {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    if (!(videoCapabilities.isSizeSupported(3456,1728))) {
                        isVideoTranscodeLimitedTo1080 = true;
                        break;
                    } else {
                        isVideoTranscodeLimitedTo1080 = false;
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    continue;
                }
            }

        }
        Log.e(TAG, "isVideoTransocdeLimitedTo1080 = " + isVideoTranscodeLimitedTo1080);
        return isVideoTranscodeLimitedTo1080;
    }

    /**
     * Only a 3840x1920 source can be limited; any other size returns false without looking at the
     * device. For example, 3840x1920 on a chipset containing mt6797 gives true, while 1920x960 on
     * the same chipset gives false.
     */
    public static boolean isVideoTranscodeLimitedTo720(int origWidth, int origHeight) {
        boolean isVideoTranscodeLimitedTo720 = false;
        if (origWidth == 3840 && origHeight == 1920) {
            String deviceName = getDeviceName();
            String chipset = Build.HARDWARE;
            Log.e(TAG, "deviceName = " + deviceName);
            Log.e(TAG, "chipset = " + chipset);
            if(deviceName.equals("Samsung SM-C7000") || deviceName.equals("Samsung SM-C7010")
                    || deviceName.equals("Samsung SM-G9300") || deviceName.equals("Samsung SM-G9350")
                    || deviceName.equals("Vivo X7")
                    || chipset.contains("mt6797") || chipset.contains("universal7420") || chipset.contains("samsungexynos7420")) {
                isVideoTranscodeLimitedTo720 = true;
                Log.v(TAG, "PlatformUtils getVideoCodecSpecInfo: use Safe Video Codec");
            }
        }
        Log.e(TAG, "isVideoTranscodeLimitedTo720 = " + isVideoTranscodeLimitedTo720);
        return isVideoTranscodeLimitedTo720;
    }

    /**
     * Appends a two-level box to the end of filePath: a madv box whose payload is a lutz box
     * holding the first lutSize bytes of lutData. Each size is a 4-byte big-endian total that
     * includes its own 8-byte header, so lutSize 100 gives lutBoxSize 108, madvBoxSize 116, and
     * 116 appended bytes.
     */
    public static void writeMadVData(String filePath, byte[] lutData, int lutSize) {
        Log.v(TAG, "write MadV data");
        // Zero or negative sizes return before the file is opened, so nothing is appended.
        if (lutSize <= 0) {
            Log.e(TAG, "MadV data size need to be more than 0");
            return;
        }

        FileOutputStream mExportFileOutputStream = null;
        try {
            // Opens in append mode; if the file cannot be opened, the exception is swallowed and
            // the null check below returns without writing.
            mExportFileOutputStream = new FileOutputStream(new File(filePath), true);
        } catch (IOException e) {

        }
        if (mExportFileOutputStream == null) {
            return;
        }
        // Read before any write, so a failed write can cut the file back to this length and keep
        // its prior content.
        long origLength = new File(filePath).length();

        byte[] LUT_BOX_SIZE = new byte[4];
        int lutBoxSize = lutSize + LUT_BOX_SIZE.length + 4;
        // Most significant byte first: 108 becomes 00 00 00 6C.
        LUT_BOX_SIZE[0] = (byte)((lutBoxSize >> 24) & 0xff);
        LUT_BOX_SIZE[1] = (byte)((lutBoxSize >> 16) & 0xff);
        LUT_BOX_SIZE[2] = (byte)((lutBoxSize >> 8) & 0xff);
        LUT_BOX_SIZE[3] = (byte)((lutBoxSize) & 0xff);
        byte[] LUT_BOX_NAME = {(byte)'l', (byte)'u', (byte)'t', (byte)'z'};

        byte[] MADV_BOX_SIZE = new byte[4];
        int madvBoxSize = lutBoxSize + MADV_BOX_SIZE.length + 4;
        MADV_BOX_SIZE[0] = (byte)((madvBoxSize >> 24) & 0xff);
        MADV_BOX_SIZE[1] = (byte)((madvBoxSize >> 16) & 0xff);
        MADV_BOX_SIZE[2] = (byte)((madvBoxSize >> 8) & 0xff);
        MADV_BOX_SIZE[3] =(byte)((madvBoxSize) & 0xff);
        byte[] MADV_BOX_NAME = {(byte)'m', (byte)'a', (byte)'d', (byte)'v'};
        try {
            // The outer header goes first because its size already counts the inner box written
            // after it.
            mExportFileOutputStream.write(MADV_BOX_SIZE);
            mExportFileOutputStream.write(MADV_BOX_NAME);
        } catch (IOException ioe) {
            Log.e(TAG, "write madv header failed: " + ioe.getMessage());
            discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(LUT_BOX_SIZE);
            mExportFileOutputStream.write(LUT_BOX_NAME);
            mExportFileOutputStream.write(lutData, 0 ,lutSize);
        } catch (IOException ioe) {
            Log.e(TAG, "write lutz box failed: " + ioe.getMessage());
            discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            // Close failures are ignored; on this path the appended bytes stay in the file.
            mExportFileOutputStream.close();
        } catch (IOException ioe) {

        }
    }

    /**
     * Rolls back an append by truncating the stream's channel to the saved length, then closing;
     * each step's IOException is ignored, so a failed truncate still closes the stream and can
     * leave partial data.
     */
    static void discardAppended(FileOutputStream out, long length) {
        try {
            out.getChannel().truncate(length);
        } catch (IOException ignored) {
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * codectype 0 tests AVC decoders and 1 tests HEVC decoders; on API 21 and up any other value
     * leaves the result false. The rate asked is framerate times speed, so 30 fps at 2.0 asks for
     * 60 fps at width by height, and the first matching decoder alone decides.
     */
    public static boolean isPlaybackSpeedSupported(int width, int height, double framerate, double speed, int codectype) {
        boolean isSupported = false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getCodecInfo_21();
            for (int i = 0; i < mediaCodecInfo.length; i++) {
                if (codectype == 0) {
                    if (mediaCodecInfo[i].isEncoder()) {
                        continue;
                    }
                    // The software AVC decoder is skipped, so another decoder decides.
                    if (mediaCodecInfo[i].getName().contains("OMX.google.h264.decoder")) {
                        continue;
                    }

                    try {
                        MediaCodecInfo.CodecCapabilities codecCapabilities =
                                mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        if ((videoCapabilities.areSizeAndRateSupported(width, height, framerate * speed))) {
                            isSupported = true;
                            break;
                        } else {
                            isSupported = false;
                            break;
                        }

                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                } else if (codectype == 1) {
                    if (mediaCodecInfo[i].isEncoder()) {
                        continue;
                    }
                    // Likewise for the named software HEVC decoder.
                    if (mediaCodecInfo[i].getName().contains("OMX.google.h265.decoder")) {
                        continue;
                    }

                    try {
                        MediaCodecInfo.CodecCapabilities codecCapabilities =
                                mediaCodecInfo[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        if ((videoCapabilities.areSizeAndRateSupported(width, height, framerate * speed))) {
                            isSupported = true;
                            break;
                        } else {
                            isSupported = false;
                            break;
                        }

                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                }
            }
        } else {
            // Below API 21 codectype is ignored and fixed pixel-count limits apply: up to
            // 2,073,600 pixels at an effective 60 fps, up to 7,372,800 at 30 fps. 3840x1920 is
            // exactly 7,372,800, so 30 fps passes at speed 1.0 and fails at 1.5; larger frames
            // always fail.
            if (width*height <= 1920*1080) {
                if ((framerate * speed) <= 60.0) {
                    isSupported = true;
                }
            } else if (width*height <= 7680*960) {
                if ((framerate * speed) <= 30.0) {
                    isSupported = true;
                }
            }
        }
        Log.e(TAG, "isPlaybackSpeedSupported " +
                " width:" + width + " height:" + height + " framerate:" + framerate +
                " codectype:" + codectype + " speed:" + speed + " isSupported:" + isSupported);
        return isSupported;
    }

    /**
     * Reads width, height, frame rate and codec type from the file's metadata and delegates to the
     * overload above. Defaults are 1920x960, 30 fps and AVC; each key present overrides one
     * default, and a video-codec string other than avc or hevc keeps AVC.
     */
    public static boolean isPlaybackSpeedSupported(String fileURI, double speed) {
        boolean isSupported = false;
        int width = 1920;
        int height = 960;
        double framerate = 30.0;
        int codectype = 0;
        try{

            // Any exception during parsing is logged, and values read before it are kept, so the
            // check still runs on partial or default values.
            MetaDataParser metaDataParser = MetaDataParserFactory.create(fileURI);
            if (null != metaDataParser) {
                MetaData metaData = metaDataParser.getMetaData();
                if(metaData.containsKey("heig")) {
                    height = metaData.getInteger("heig");
                }

                if(metaData.containsKey("widt")) {
                    width = metaData.getInteger("widt");
                }

                if(metaData.containsKey("frmR")) {
                    framerate = metaData.getFloat("frmR");
                }

                if(metaData.containsKey("video-codec")) {
                    String videoCodec = metaData.getString("video-codec");
                    if (!TextUtils.isEmpty(videoCodec)) {
                        if (videoCodec.equals("video/avc")) {
                            codectype = 0;
                        } else if (videoCodec.equals("video/hevc")) {
                            codectype = 1;
                        }
                    }

                }

            }
            Log.e(TAG, "isPlaybackSpeedSupported" +
                    " file:" + fileURI + " speed:" + speed);
        } catch (Exception e) {
            Log.e(TAG, "isPlaybackSpeedSupported " +e.getMessage());
        }

        isSupported = isPlaybackSpeedSupported( width,  height,  framerate,  speed,  codectype);
        return isSupported;

    }

    public static class VideoCodecSpecInfo {

        public static boolean needUseVideoCodecSafeSetting = false;
    }

}
