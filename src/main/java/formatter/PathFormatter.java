package formatter;

/**
 * Shortens a path for a narrow line: the last two of its parts behind ".../"; a path of at most
 * two parts stays as it is ("/storage/emulated/0/Download/a.zip" gives ".../Download/a.zip").
 */
public class PathFormatter {

    public static String format(String path) {
        if (path == null) {
            return "";
        }
        int last = path.lastIndexOf('/', path.length() - 2);
        int cut = last > 0 ? path.lastIndexOf('/', last - 1) : -1;
        return cut > 0 ? "..." + path.substring(cut) : path;
    }
}
