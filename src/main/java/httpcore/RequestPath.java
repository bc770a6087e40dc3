package httpcore;

/**
 * The path of a request split at its last '/': "/plupload/fileupload.do" is the directory
 * "/plupload/" and the name "fileupload.do"; a path ending in '/' has no name (null).
 */
public class RequestPath {
    private final String directory;
    private final String name;

    public RequestPath(String path) {
        int slash = path.lastIndexOf('/');
        directory = path.substring(0, slash + 1);
        name = slash + 1 < path.length() ? path.substring(slash + 1) : null;
    }

    public String getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }
}
