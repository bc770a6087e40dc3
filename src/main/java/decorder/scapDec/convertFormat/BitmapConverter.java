package decorder.scapDec.convertFormat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.test.flashtest.util.LogUtil;

/**
 * The image conversions of UseFreeImage over Android's own codecs, in place of the native
 * FreeImage library: BitmapFactory reads the source (JPEG, PNG, BMP, WBMP, GIF, WebP), and the
 * result is written as PNG (format code 13) or JPEG (2) by Bitmap.compress, or as 24-bit BMP (0)
 * or WBMP (19) by the small writers below. TIFF (18) is a format that no served codec writes: it
 * is reported unsupported (RESULT_UNSUPPORTED) and nothing is written. Sources are a path or a
 * raw file descriptor, which is closed after reading.
 */
class BitmapConverter {
    static final int RESULT_OK = 0;
    static final int RESULT_ERROR = -1;
    static final int RESULT_UNSUPPORTED = -2;

    static final int FORMAT_BMP = 0;
    static final int FORMAT_JPEG = 2;
    static final int FORMAT_PNG = 13;
    static final int FORMAT_TIFF = 18;
    static final int FORMAT_WBMP = 19;

    /** The picture to read, opened once: a path, or a descriptor (closed with the stream). */
    interface Source {
        InputStream open() throws IOException;
    }

    static Source path(final String path) {
        return () -> new BufferedInputStream(new FileInputStream(path));
    }

    static Source descriptor(int fd) {
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
        return () -> new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
    }

    /** {width, height}, or null when the source is no readable picture. */
    static int[] getSize(Source source) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = source.open()) {
            BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            LogUtil.e(e);
            return null;
        }
        return opts.outWidth > 0 && opts.outHeight > 0 ? new int[]{opts.outWidth, opts.outHeight} : null;
    }

    /** Writes the source to dest in format, at width x height when both are above 0. */
    static int convert(Source source, String dest, int format, int width, int height) {
        if (format != FORMAT_BMP && format != FORMAT_JPEG && format != FORMAT_PNG && format != FORMAT_WBMP) {
            LogUtil.e("BitmapConverter", "output format " + format + " is not supported");
            return RESULT_UNSUPPORTED;
        }
        Bitmap bitmap;
        try (InputStream in = source.open()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.e(e);
            return RESULT_ERROR;
        }
        if (bitmap == null) {
            return RESULT_ERROR;
        }
        if (width > 0 && height > 0 && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
            if (format == FORMAT_PNG) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (format == FORMAT_JPEG) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } else if (format == FORMAT_BMP) {
                writeBmp(bitmap, out);
            } else {
                writeWbmp(bitmap, out);
            }
            return RESULT_OK;
        } catch (IOException e) {
            LogUtil.e(e);
            return RESULT_ERROR;
        }
    }

    /** 24-bit uncompressed BMP, rows bottom up, each padded to 4 bytes; alpha dropped onto white. */
    static void writeBmp(Bitmap bitmap, OutputStream out) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int rowSize = (w * 3 + 3) & ~3;
        int dataSize = rowSize * h;
        byte[] header = new byte[54];
        header[0] = 'B';
        header[1] = 'M';
        putInt(header, 2, 54 + dataSize);
        putInt(header, 10, 54);
        putInt(header, 14, 40);
        putInt(header, 18, w);
        putInt(header, 22, h);
        header[26] = 1;
        header[28] = 24;
        putInt(header, 34, dataSize);
        putInt(header, 38, 2835);
        putInt(header, 42, 2835);
        out.write(header);
        int[] pixels = new int[w];
        byte[] row = new byte[rowSize];
        for (int y = h - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = pixels[x];
                int a = c >>> 24;
                row[x * 3] = (byte) blend(c & 0xFF, a);
                row[x * 3 + 1] = (byte) blend((c >> 8) & 0xFF, a);
                row[x * 3 + 2] = (byte) blend((c >> 16) & 0xFF, a);
            }
            out.write(row);
        }
    }

    /** WBMP type 0: one bit a pixel, set for light pixels, rows padded to a byte. */
    static void writeWbmp(Bitmap bitmap, OutputStream out) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        out.write(0);
        out.write(0);
        writeMultiByte(out, w);
        writeMultiByte(out, h);
        int[] pixels = new int[w];
        byte[] row = new byte[(w + 7) / 8];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
            java.util.Arrays.fill(row, (byte) 0);
            for (int x = 0; x < w; x++) {
                int c = pixels[x];
                int a = c >>> 24;
                int luma = (blend((c >> 16) & 0xFF, a) * 299 + blend((c >> 8) & 0xFF, a) * 587 + blend(c & 0xFF, a) * 114) / 1000;
                if (luma >= 128) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row);
        }
    }

    private static int blend(int channel, int alpha) {
        return (channel * alpha + 255 * (255 - alpha)) / 255;
    }

    private static void writeMultiByte(OutputStream out, int value) throws IOException {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    private static void putInt(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }
}
