package foundation.helper;

import java.util.Locale;

/**
 * Time texts for the players and the media info panel.
 */
public class TimeUtil {

    /**
     * "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String secToTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * An EXIF date "yyyy:MM:dd HH:mm:ss" shown as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatExifDateTime(String exifDateTime) {
        return formatDigits(exifDateTime);
    }

    /**
     * The creation time written into the camera's video, shown as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatVideoCreateTime(String videoCreateTime) {
        return formatDigits(videoCreateTime);
    }

    /**
     * Reads the digits of the text as yyyyMMddHHmm[ss]; other texts come back unchanged.
     */
    private static String formatDigits(String text) {
        if (text == null) {
            return "";
        }
        String digits = text.replaceAll("\\D", "");
        if (digits.length() != 12 && digits.length() != 14) {
            return text.trim();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(digits, 0, 4).append('-').append(digits, 4, 6).append('-').append(digits, 6, 8)
                .append(' ').append(digits, 8, 10).append(':').append(digits, 10, 12);
        if (digits.length() == 14) {
            sb.append(':').append(digits, 12, 14);
        }
        return sb.toString();
    }
}
