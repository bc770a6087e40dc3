package content;

import android.net.Uri;

import java.io.File;

/**
 * A file handed in as a content:// address (a shared file opened with the browser): it stands
 * under the given folder with the address's last segment as its name, so its type is told from
 * that name, and keeps the address.
 */
public class ContentFile extends File {
    public final Uri uri;

    public ContentFile(File parent, String contentUri) {
        super(parent, lastSegment(contentUri));
        uri = Uri.parse(contentUri);
    }

    private static String lastSegment(String contentUri) {
        String name = Uri.parse(contentUri).getLastPathSegment();
        return name != null ? name : contentUri;
    }
}
