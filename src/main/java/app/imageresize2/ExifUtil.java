/*
 * Opens EXIF metadata from an open file descriptor, passing any IOException to the caller.
 */
package app.imageresize2;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class ExifUtil {

  public static ExifInterface openExif(FileDescriptor fd) throws IOException {
    return new ExifInterface(fd);
  }
}
