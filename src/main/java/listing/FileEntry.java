/*
 * One row of an "ls -l" listing, as toybox (Android) and GNU/busybox print it:
 *   drwxrwx--x 2 root sdcard_rw 4096 2024-01-31 12:00 Music
 *   -rw-r--r-- 1 user group 1024 Jan 31 12:00 a b.txt
 *   lrwxrwxrwx 1 user group 7 Jan 31  2023 link -> target
 * A row that does not have this shape is not valid.
 */
package listing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileEntry {
    private static final Pattern ROW = Pattern.compile(
            "^([-dlcbps])\\S{9,}\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+"
                    + "(?:\\d{4}-\\d{2}-\\d{2}\\s+\\d{1,2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:\\s+[+-]\\d{4})?"
                    + "|\\S+\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4}))\\s(.*)$");

    private boolean valid;
    private boolean directory;
    private long size;
    private String name;

    public FileEntry(String line) {
        Matcher m = ROW.matcher(line);
        if (!m.matches()) {
            return;
        }
        valid = true;
        directory = "d".equals(m.group(1));
        size = Long.parseLong(m.group(2));
        name = m.group(3);
        if ("l".equals(m.group(1))) {
            int arrow = name.indexOf(" -> ");
            if (arrow >= 0) {
                name = name.substring(0, arrow);
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }
}
