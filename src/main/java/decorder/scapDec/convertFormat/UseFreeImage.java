/*
 * Manages an image conversion library that arrives as the zip at ZIP_FILE_PATH, and exposes
 * conversion helpers. installLibrary needs the zip to exist already. It extracts the zip, copies
 * the arm64-v8a and armeabi .so files into the app's cache directory, then calls loadLibrary.
 * loadLibrary checks both copies' sizes and tries System.load on one of them, recording success in
 * the shared gIsLoadFreeImageSoFile flag. The convert, getSize and convertAndResize helpers
 * delegate to BitmapConverter with a path or a descriptor; crop and resize are declared native.
 */
package decorder.scapDec.convertFormat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.test.flashtest.util.LogUtil;

import storage.AppPaths;

public class UseFreeImage {
	private static final String TAG = "CCImgLib";
	public static final String ZIP_FILE = "Zipper_FreeImageConvert_2019_10_17.zip";
	private static final String UNZIP_FOLDER = "Zipper_FreeImageConvert_2019_10_17";
	private static final String ARM_FOLDER = "armeabi";
	private static final String ARM_64_FOLDER = "arm64-v8a";
	private static final String SO_FILE = "libFreeImage2.so";
	/**
	 * The same path the download activity fills, so the zip must be downloaded before
	 * installLibrary has anything to extract.
	 */
	public static final String ZIP_FILE_PATH = AppPaths.dataDir + "/" + ZIP_FILE;
	// The conversions run on Android's own codecs (BitmapConverter), so there is nothing to load.
	private static boolean gIsLoadFreeImageSoFile = true;

	public static boolean isLoadedLibrary() {
		return gIsLoadFreeImageSoFile;
	}

	private static boolean __deleteFile(File f) {
		if (f == null) return false;
		return f.delete() ? true : false;
	}
	
	/**
	 * Walks the tree breadth first: the queue holds directories still to scan, and list keeps them
	 * in discovery order, parents before children. Files are deleted as they are found, through
	 * the recursive call. For a/b/c.txt, list becomes [a, a/b]; c.txt goes during the scan, then
	 * a/b, then a.
	 */
	public static boolean deleteFile(File targetFile) {
		if (targetFile == null) return false;
		if (targetFile.isFile()) return __deleteFile(targetFile);
		else if (targetFile.isDirectory()) {
			List<File> list = new ArrayList<File>();
			Queue<File> queue = new LinkedList<File>();
			queue.add(targetFile);
			list.add(targetFile);
			while (!queue.isEmpty()) {
				targetFile = queue.poll();
				if (targetFile == null) continue;
				File [] files = targetFile.listFiles();
				// listFiles returns null for an unreadable directory, which is skipped. Its later
				// delete then fails if it still has content.
				if (files == null) continue;
				for (File f : files) {
					if (f.isDirectory() ) {
						queue.add(f);
						list.add(f);
					} else if (f.isFile()) {
						deleteFile(f);
					}
				}
			}
			// directories are removed deepest first
			for (int i=list.size()-1; i>=0; i--) {
				__deleteFile(list.get(i));
			}
		}
		return false;
	}
	
	/**
	 * Checks only that both copies exist in the cache directory, not the size thresholds that
	 * loadLibrary applies.
	 */
	public static boolean existLibraryFile(Context context) {
		String fileDir = context.getCacheDir().getAbsolutePath();
		File nativeRootDir = new File(fileDir);
		if (nativeRootDir.isDirectory()) {
			File arm64 = new File(nativeRootDir, ARM_64_FOLDER);
			File arm = new File(nativeRootDir, ARM_FOLDER);
			File arm64So = new File(arm64, SO_FILE);
			File armSo = new File(arm, SO_FILE);
			if (arm64So.exists() && armSo.exists()) return true;
		}
		return false;
	}

	/**
	 * Does nothing when the zip is absent. An earlier extraction is deleted first, so stale .so
	 * files cannot pass the checks below.
	 */
	public static void installLibrary(Context context) throws IOException {
		File sourceZip = new File(ZIP_FILE_PATH);
		File parentDir = sourceZip.getParentFile();
		if (sourceZip.exists()) {
			File unzipDir = new File(parentDir, UNZIP_FOLDER);
			deleteFile(unzipDir);
			unzipDir.mkdirs();

			ZipUtils.extract(sourceZip, unzipDir);

			File arm64File = new File(unzipDir + "/" + ARM_64_FOLDER, SO_FILE);
			File armFile = new File(unzipDir + "/" + ARM_FOLDER, SO_FILE);
			// Both extracted libraries must be larger than 1024 bytes; an empty or truncated
			// extraction copies nothing.
			if (arm64File.exists() && armFile.exists() && arm64File.length() > 1024 && armFile.length() > 1024) {
				String fileDir = context.getCacheDir().getAbsolutePath();
				File nativeRootDir = new File(fileDir);
				nativeRootDir.mkdirs();
				File arm64 = new File(nativeRootDir, ARM_64_FOLDER);
				arm64.mkdirs();
				File arm = new File(nativeRootDir, ARM_FOLDER);
				arm.mkdirs();
				File arm64So = new File(arm64, SO_FILE);
				File armSo = new File(arm, SO_FILE);
				// 모든 디바이스에 설치
				NativeUtil.installLibrary(context, arm64File.getAbsolutePath(), arm64So.getAbsolutePath());
				NativeUtil.installLibrary(context, armFile.getAbsolutePath(), armSo.getAbsolutePath());
				// Its boolean result is ignored; callers can query isLoadedLibrary afterwards.
				loadLibrary(context);
			}
		}
	}

	public static boolean loadLibrary(Context context) {
		String fileDir = context.getCacheDir().getAbsolutePath();
		File nativeRootDir = new File(fileDir);
		if (nativeRootDir.isDirectory()) {
			File arm64 = new File(nativeRootDir, ARM_64_FOLDER);
			File arm = new File(nativeRootDir, ARM_FOLDER);
			File arm64So = new File(arm64, SO_FILE);
			File armSo = new File(arm, SO_FILE);
			// Copies no larger than 7,000,000 bytes (arm64) or 5,000,000 bytes (armeabi) count as
			// not installed, and nothing is loaded.
			if (arm64So.exists() && armSo.exists() && arm64So.length() > 7000000 && armSo.length() > 5000000) {
				if (gIsLoadFreeImageSoFile == false) {
					try {
						// Tries the armeabi copy first and the arm64 copy only if that fails. A
						// load for the wrong ABI throws UnsatisfiedLinkError, which the Throwable
						// catch absorbs.
						System.load(armSo.getAbsolutePath());
						gIsLoadFreeImageSoFile = true;
					} catch (Throwable e) {
						LogUtil.e(e);
					}
				}
				if (gIsLoadFreeImageSoFile == false) {
					try {
						System.load(arm64So.getAbsolutePath());
						gIsLoadFreeImageSoFile = true;
					} catch (Throwable e2) {
						LogUtil.e(e2);
					}
				}
			}
		}
		return gIsLoadFreeImageSoFile ? true:false;
	}

	/**
	 * Passes 0 for width and height, while convertAndResize passes the caller's w and h to the
	 * same BitmapConverter.convert.
	 */
	public static int convert(String src, String dest, int dest_type) {
		return BitmapConverter.convert(BitmapConverter.path(src), dest, dest_type, 0, 0);
	}
	/**
	 * The int variants wrap src with BitmapConverter.descriptor; the String variants use
	 * BitmapConverter.path.
	 */
	public static int convert2(int src, int len, String dest, int dest_type) {
		return BitmapConverter.convert(BitmapConverter.descriptor(src), dest, dest_type, 0, 0);
	}

	/**
	 * Native methods: calling them throws UnsatisfiedLinkError unless a loaded library supplies
	 * their implementations.
	 */
	public static native int crop(int x, int y, int w, int h, String src, String dest);
	public static native int crop2(int x, int y, int w, int h, int len, String dest);
		
	public static int[] getSize(String src) {
		return BitmapConverter.getSize(BitmapConverter.path(src));
	}
	public static int[] getSize2(int src, int len) {
		return BitmapConverter.getSize(BitmapConverter.descriptor(src));
	}

	public static native int resize(int w, int h, String src, String dest, int dest_type);
	public static native int resize2(int w, int h, int src, String dest, int dest_type);

	public static int convertAndResize(String src, String dest, int dest_type, int w, int h) {
		return BitmapConverter.convert(BitmapConverter.path(src), dest, dest_type, w, h);
	}
	public static int convertAndResize2(int src, int len, String dest, int dest_type, int w, int h) {
		return BitmapConverter.convert(BitmapConverter.descriptor(src), dest, dest_type, w, h);
	}
}
