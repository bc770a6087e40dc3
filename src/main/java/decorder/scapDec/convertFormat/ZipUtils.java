package decorder.scapDec.convertFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.test.flashtest.util.LogUtil;

public class ZipUtils {
	private static final int BUFFER_SIZE = 4096;

	private static String dirpart(String name) {
		int s = name.lastIndexOf(File.separatorChar);
		return s == -1 ? null : name.substring(0, s);
	}

	/**
	 * Extract the contents of the given zip file to a target directory.
	 *
	 * @param zipfile the zip archive on disk
	 * @param targetDir a File object representing the desired output directory
	 */
	public static void extract(final File zipfile, final File targetDir) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipfile));
			String targetRoot = targetDir.getCanonicalPath() + File.separator;
			for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null; ) {
				String zname = ze.getName();
				// skip entries that would end up outside the target directory
				if (!new File(targetDir, zname).getCanonicalPath().startsWith(targetRoot)) continue;
				if (ze.isDirectory()) {
					mkdirs(targetDir, zname);
				} else {
					String dirpart = dirpart(zname);
					if (dirpart != null) mkdirs(targetDir, dirpart);
					extractFile(zin, targetDir, zname);
				}
			}
			zin.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	private static void extractFile(final ZipInputStream in, File outdir, final String zname) throws IOException {
		byte[] b = new byte[BUFFER_SIZE];
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outdir, zname)));
		int c = 0;
		while((c = in.read(b)) != -1) out.write(b, 0, c);
		out.close();
	}

	private static void mkdirs(File outdir,String path)	{
		File d = new File(outdir, path);
		if( !d.exists() ) d.mkdirs();
	}
}
