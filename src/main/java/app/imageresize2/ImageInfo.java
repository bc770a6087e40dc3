/*
 * Reads a file's media type and EXIF orientation at construction and again on refresh(). It turns
 * the orientation tag into a rotation in degrees and the media type code into a MIME string.
 */
package app.imageresize2;

import android.media.ExifInterface;

import java.io.File;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

public class ImageInfo {

  public File file = null;
  public int orientation = 0;
  /**
   * Holds 0, 90, 180 or 270 only; any other orientation value, including -1 for a missing tag,
   * leaves it at 0.
   */
  public int rotation = 0;

  private int mediaType = 0;

  public ImageInfo(File file) {
    readExif(file);
  }

  private void readExif(File file) {
    this.file = file;
    mediaType = FileUtil.getMediaTypeOfFile(file);
    // EXIF is read only for an existing regular file; otherwise orientation and rotation keep
    // their earlier values (0 on the first read).
    if (this.file.exists() && this.file.isFile()) {
      try {
        ExifInterface ef = new ExifInterface(file.getAbsolutePath());
        orientation = ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        rotation = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
          rotation = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
          rotation = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
          rotation = 270;
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  public int getMediaType() {
    return mediaType;
  }

  public String getMimeType() {
    if (mediaType == 17) {
      return "image/jpeg";
    } else if (mediaType == 18) {
      return "image/png";
    } else if (mediaType == 19) {
      return "image/bmp";
    } else if (mediaType == 16) {
      return "image/gif";
    } else if (mediaType == 20) {
      return "image/tiff";
    } else if (mediaType == 21) {
      return "image/svg+xml";
    }
    // Codes 16 to 21 map to their MIME types above; any other code falls back to JPEG.
    return "image/jpeg";
  }

  public void refresh() {
    if (file != null) {
      readExif(file);
    }
  }
}
