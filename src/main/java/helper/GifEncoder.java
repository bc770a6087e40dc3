/*
 * Writes a list of picture files as one looping animated GIF on a worker thread. write takes the
 * canvas size from the first picture and writes the header, a fixed 256-colour palette and a loop
 * block. For each file it then draws the picture centred on black, maps every pixel to a palette
 * index, and writes a frame with its delay and LZW data, reporting progress. writeLzw turns the
 * indexes into codes of growing width, and Packer bit-packs them into length-prefixed sub-blocks.
 * The listener is called on that worker thread: onProgress once per frame, then onComplete, or
 * onError after any throwable.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.test.flashtest.util.LogUtil;

/**
 * Writes pictures as the frames of one looping animated GIF (GIF89a). The first picture fixes the
 * size (its longer side at most MAX_SIDE px); every frame is fitted into it on black. Colours are
 * reduced to a fixed 256-colour palette (3 bits red, 3 green, 2 blue) and LZW-compressed. encode
 * works on its own thread and reports there.
 */
public class GifEncoder {
    /**
     * Longest side in pixels of the output; also the decode target for the first picture.
     */
    static final int MAX_SIDE = 480;

    public interface EncodeListener {
        void onComplete(boolean isSuccess);

        void onError();

        void onProgress(int done, int total);
    }

    /**
     * Returns at once; a thread named GifEncoder does the work.
     */
    public void encode(final List<File> frames, final int delayMs, final File output, final EncodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    // A false result (first picture unreadable) still reaches onComplete; no
                    // output file has been opened in that case.
                    ok = write(frames, delayMs, output, listener);
                } catch (Throwable e) {
                    LogUtil.e(e);
                    // Drops the partial file so a broken GIF is not left behind; onComplete is not
                    // called on this path.
                    output.delete();
                    listener.onError();
                    return;
                }
                listener.onComplete(ok);
            }
        }, "GifEncoder").start();
    }

    /** False when the first picture cannot be read. */
    boolean write(List<File> frames, int delayMs, File output, EncodeListener listener) throws IOException {
        Bitmap first = decode(frames.get(0), MAX_SIDE);
        if (first == null) {
            return false;
        }
        // Example: a first picture decoded at 1000x600 gives scale 0.48 and a 480x288 GIF; a
        // smaller picture keeps its size because scale is capped at 1. Math.max(1, ...) keeps both
        // sides at least 1 px, so the pixel buffers are never empty.
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(first.getWidth(), first.getHeight()));
        int width = Math.max(1, Math.round(first.getWidth() * scale));
        int height = Math.max(1, Math.round(first.getHeight() * scale));
        // Only the size is needed now; frame 0 is decoded again in the loop.
        first.recycle();
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(out, width);
            writeShort(out, height);
            // Packed field: global table present, 8-bit colour resolution, unsorted, table size
            // 2^(7+1) = 256; the next two bytes are background index 0 and aspect ratio 0.
            out.write(0xF7); // global colour table of 256 entries
            out.write(0);
            out.write(0);
            for (int i = 0; i < 256; i++) {
                // Entry i spreads its 3-3-2 bit fields over 0..255; for example, i = 204 gives red
                // 6*255/7 = 218, green 3*255/7 = 109 and blue 0.
                out.write(((i >> 5) & 7) * 255 / 7);
                out.write(((i >> 2) & 7) * 255 / 7);
                out.write((i & 3) * 255 / 3);
            }
            // loop for ever
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            // Sub-block of 3 bytes: id 1, loop count 0 (little-endian, meaning repeat for ever),
            // then the block terminator.
            out.write(new byte[]{3, 1, 0, 0, 0});
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int[] argb = new int[width * height];
            byte[] indexed = new byte[width * height];
            for (int n = 0; n < frames.size(); n++) {
                // Clearing on every frame keeps the borders black and stops the previous frame
                // showing through a smaller picture; an unreadable file yields an all-black frame.
                canvas.drawColor(Color.BLACK);
                Bitmap picture = decode(frames.get(n), Math.max(width, height));
                if (picture != null) {
                    Matrix m = new Matrix();
                    // CENTER keeps the aspect ratio, so a picture of another shape is scaled to
                    // fit and centred.
                    m.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
                    canvas.drawBitmap(picture, m, paint);
                    picture.recycle();
                }
                frame.getPixels(argb, 0, width, 0, 0, width, height);
                for (int i = 0; i < argb.length; i++) {
                    int c = argb[i];
                    // The top 3 bits of red, 3 of green and 2 of blue form the index into the
                    // palette above: (200, 100, 50) gives 192 + 12 + 0 = 204.
                    indexed[i] = (byte) ((((c >> 16) & 0xFF) >> 5) << 5 | (((c >> 8) & 0xFF) >> 5) << 2 | ((c & 0xFF) >> 6));
                }
                // Graphic control extension with 4 data bytes, no disposal and no transparency;
                // the delay is in hundredths of a second, so 250 ms is written as 25.
                out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
                writeShort(out, Math.round(delayMs / 10f));
                // Transparent index (unused, since the flag is off) and the block terminator.
                out.write(new byte[]{0, 0});
                // Image descriptor at 0,0 covering the whole canvas, with no local colour table
                // and no interlacing.
                out.write(0x2C);
                writeShort(out, 0);
                writeShort(out, 0);
                writeShort(out, width);
                writeShort(out, height);
                out.write(0);
                writeLzw(out, indexed);
                listener.onProgress(n + 1, frames.size());
            }
            frame.recycle();
            // Trailer byte ending the file; the try block then closes the stream, also when a
            // write has failed.
            out.write(0x3B);
        }
        return true;
    }

    /**
     * A picture sampled down by powers of two while both sides stay at or above maxSide; null when
     * it cannot be read.
     */
    public static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(file, opts);
        opts.inSampleSize = 1;
        // Halves only while both sides would stay at least maxSide: 3000x2000 with maxSide 480
        // stops at 4 (750x500), since 8 would make the width 375. An unreadable file leaves the
        // sample size at 1, and the second decode returns null.
        while (opts.outWidth / (opts.inSampleSize * 2) >= maxSide && opts.outHeight / (opts.inSampleSize * 2) >= maxSide) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return decode(file, opts);
    }

    private static Bitmap decode(File file, BitmapFactory.Options opts) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Little-endian 16 bits, as GIF requires: 480 is written as 0xE0, 0x01.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** The image data: 8-bit LZW codes of growing width (9..12 bits) in sub-blocks of 255 bytes. */
    static void writeLzw(OutputStream out, byte[] pixels) throws IOException {
        // Minimum code size 8, so clear is 256, end is 257 and new strings start at 258.
        out.write(8);
        Packer packer = new Packer(out);
        final int clear = 256, end = 257;
        HashMap<Integer, Integer> table = new HashMap<>();
        int next = 258, codeSize = 9;
        packer.write(clear, codeSize);
        // pixels is never empty here, because write keeps both sides at least 1.
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xFF;
            // A string is keyed by its code (at most 4095) and the next byte, which fits in an int
            // without clashes.
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            packer.write(prefix, codeSize);
            // The width grows once the next free code no longer fits: after 511 is assigned, the
            // following code still goes out in 9 bits, and the width becomes 10 just before 512 is
            // added.
            if (next > (1 << codeSize) - 1 && codeSize < 12) {
                codeSize++;
            }
            if (next < 4096) {
                table.put(key, next++);
            } else {
                // When the table is full at 4096 codes, a clear code at the current width (12
                // bits) resets the table and the width, and this string is not added.
                packer.write(clear, codeSize);
                table.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = k;
        }
        // Flushes the last pending string and applies the same width rule before the end code.
        packer.write(prefix, codeSize);
        if (next > (1 << codeSize) - 1 && codeSize < 12) {
            codeSize++;
        }
        packer.write(end, codeSize);
        packer.finish();
    }

    /** Packs codes low bit first into bytes, and the bytes into sub-blocks. */
    private static class Packer {
        private final OutputStream out;
        private final ByteArrayOutputStream block = new ByteArrayOutputStream(255);
        private int bits, bitCount;

        Packer(OutputStream out) {
            this.out = out;
        }

        void write(int code, int size) throws IOException {
            // Codes are placed above the fewer than 8 bits still pending, so at most 19 bits are
            // in use and the int never overflows.
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                put(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int b) throws IOException {
            block.write(b);
            // Each full 255-byte block is written behind its length byte.
            if (block.size() == 255) {
                out.write(255);
                block.writeTo(out);
                block.reset();
            }
        }

        void finish() throws IOException {
            // Pads the last partial byte with zero bits, writes the remaining short block, then
            // the zero-length block that ends the image data.
            if (bitCount > 0) {
                put(bits & 0xFF);
            }
            if (block.size() > 0) {
                out.write(block.size());
                block.writeTo(out);
            }
            out.write(0);
        }
    }
}
