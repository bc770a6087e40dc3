/*
 * Bridges Java to the native library "createzips" through static methods. load() loads the library
 * at most once and records it in the shared loaded flag. Each wrapper calls its native method only
 * after that flag is set, and otherwise does nothing or returns false or 0. onFileStart and
 * onProgressUpdate relay each event, in registration order, to every listener in the shared
 * listeners vector, which clearListener empties.
 */
package decorder.scapDec;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.ZipProgressListener;

@Deprecated
public class ZipNative {

	public static void onFileStart(String path, int size) {
		for (int i=0; i<listeners.size(); i++) {
			listeners.get(i).onFileStart(path, size);
		}
	}
	
	public static void onFileEnd(String path, int size) {
		
	}
	
	public static void onProgressUpdate(int v) {
		for (int i=0; i<listeners.size(); i++) {
			listeners.get(i).onProgressUpdate(v);
		}
	}

	/**
	 * A Vector, so adding or clearing listeners from another thread cannot corrupt it during a
	 * relay loop.
	 */
	public static Vector<ZipProgressListener> listeners = new Vector<ZipProgressListener>();
	public static AtomicBoolean loaded = new AtomicBoolean(false);
	public static void load() {
		if (!loaded.get()) {
			System.loadLibrary("createzips");
			loaded.set(true);
		}
	}
	
	public static void clearListener() {
		listeners.clear();
	}
	
	public static void CloseWrapper() {
		if (loaded.get()) Close();
	}
	
	public static void CancelWrapper() {
		if (loaded.get()) Cancel();
	}
	
	public static boolean EncryptWrapper(String fpath, String password, String zipPath, String rootPath, String clientId) {
		if (loaded.get()) return Encrypt(fpath, password, zipPath, rootPath, clientId);
		return false;
	}
	
	public static int OpenZipFileWrapper(String path, int w, int h) {
		if (loaded.get()) return OpenZipFile(path, w, h);
		return 0;
	}
	
	private static native boolean Encrypt(String path, String passwword, String sourceDir, String one, String eod);
	private static native int OpenZipFile(String path, int w, int h);
	private static native void Cancel();
	private static native void Close();
}
