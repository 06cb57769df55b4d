/*
 * Formats a millisecond duration as h:mm:ss.cc, m:ss.cc or s.cc, dropping leading units that are
 * zero, with the last two digits in hundredths of a second.
 */
package sk.melvadex.utils;

public class TimeUtils {

    public static String convertTimeInMillisToHMS(long originalTimeInMillis) {
        long timeInMillis = Math.round(originalTimeInMillis / 10.0) * 10; // rounded first, so 999 ms carry into the seconds
        // For example, 3723456 rounds to 3723460, giving 1 hour, 2 minutes, 3 seconds and 46
        // hundredths, printed as 1:02:03.46.
        long hours = timeInMillis / (1000 * 60 * 60);
        if (hours > 0) {
            timeInMillis %= (1000 * 60 * 60 * hours);
        }
        long minutes = timeInMillis / (1000 * 60);
        if (minutes > 0) {
            timeInMillis %= (1000 * 60 * minutes);
        }
        long seconds = timeInMillis / 1000;
        timeInMillis %= 1000;
        long tenOfMillis = Math.round(timeInMillis / 10.0);

        if (hours > 0) {
            return String.format("%d:%02d:%02d.%02d", hours, minutes, seconds, tenOfMillis);
        } else if (minutes > 0) {
            return String.format("%d:%02d.%02d", minutes, seconds, tenOfMillis);
        } else {
            return String.format("%d.%02d", seconds, tenOfMillis);
        }
    }
}
