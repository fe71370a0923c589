/*
 * Formats a time span in milliseconds for display; the class has no instances.
 */
package seven.palestine.music.sh;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on; 61000 gives "1:01".
     */
    static String format(int millis) {
        // Partial seconds are dropped: 3723999 gives "1:02:03".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
