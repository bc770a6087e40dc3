/*
 * Runs a recursive long listing of one folder through the shared shell runner on its own thread
 * and totals what it reports. run() quotes the path, collects the output lines through runCommand,
 * counts directory and non-directory entries, sums the non-directory sizes into a three-slot
 * array, and hands that array to the callback. Exceptions from the command are recorded in the
 * error fields, which run() checks before parsing.
 */
package app.foldersize;

import android.text.TextUtils;

import callback.ResultCallback;

import app.process.ProcessTask;

import java.io.File;
import java.util.ArrayList;

import shell.ShellRunner;

import listing.FileEntry;

import org.test.flashtest.util.LogUtil;

public class FolderSizeCalculator extends Thread {
	private final String logTag = "CalcFolderSizeHandler";
	private ResultCallback callback;
	private File folder;
	private boolean failed = false;
	private boolean hasError = false;
	private String errorMessage = "";
	/**
	 * Incremented after each use, so every command this instance sends gets a distinct id,
	 * starting at 0.
	 */
	private int commandId = 0;
	// [0] total size, [1] folder count, [2] file count
	private long[] sizes;

	public FolderSizeCalculator(File folder, ResultCallback callback) {
		super();
		this.folder = folder;
		this.callback = callback;
	}

	/**
	 * Clears resultList first so it never keeps lines from an earlier call. On success the
	 * captured output is split on newlines, one entry per line. On an exception the error fields
	 * are set and false is returned.
	 */
	private boolean runCommand(String command, ArrayList<String> resultList, int timeout) {
		boolean executeResult = false;
		try {
			resultList.clear();
			StringBuilder sb = new StringBuilder();
			executeResult = ShellRunner.getInstance().execute(commandId++, new String[]{command}, sb, timeout);
			if (executeResult) {
				if (sb.length() > 0) {
					String[] arr = sb.toString().split("\n");
					for (String s : arr) {
						resultList.add(s);
					}
				}
			}
			LogUtil.d(logTag, command + "--> " + sb.toString());
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
			hasError = true;
			failed = true;
		}
		return executeResult;
	}

	@Override
	public void run() {
		if (failed) {
			return;
		}
		try {
			String dir = ProcessTask.shellQuote(folder.getPath());
			ArrayList<String> resultList = new ArrayList<String>();
			// 2 * 60 * 1000 = 120000 is passed as the timeout for the whole recursive listing.
			boolean isSuccess = runCommand("ls -Rl -a " + dir, resultList, 2 * 60 * 1000);
			if (!isSuccess) {
				hasError = true;
				sizes = null;
				if (callback != null) {
					callback.run(sizes);
				}
				return;
			}

			if (!hasError) {
				// get file size
				long size = 0;
				int folders = 0;
				int files = 0;
				if (resultList.size() > 0) {
					for (String s : resultList) {
						if (s.length() > 0) {
							char c = s.charAt(0);
							// In ls -l output these first characters mark directory, regular-file
							// and symlink rows, so header lines such as "./sub:" and "total 8" are
							// skipped.
							if (c == 'd' || c == '-' || c == 'l') {
								FileEntry fe = new FileEntry(s);
								// With -a every directory lists "." and "..", so counting them
								// would inflate the folder count.
								if (fe.isValid() == false || ".".equals(fe.getName()) || "..".equals(fe.getName()) || TextUtils.isEmpty(fe.getName())) {
									continue;
								}
								if (fe.isDirectory() == true) {
									folders++;
								} else {
									files++;
									// Example: rows "drwx... sub" and "-rw... 1024 a.txt" give
									// folders 1, files 1, size 1024; entries whose size is zero or
									// negative count as files but add nothing.
									if (fe.getSize() > 0)
										size += fe.getSize();
								}
							}
						}
					}
				}
				sizes = new long[3];
				sizes[0] = size;
				sizes[1] = folders;
				sizes[2] = files;

				resultList.clear();
			} else {
				sizes = null;
			}
			if (!failed && callback != null) {
				callback.run(sizes);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			failed = true;
		}
	}
}
