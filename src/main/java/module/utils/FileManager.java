/*
 * Static file helpers that measure a file or a whole directory tree, format a byte count as text,
 * count the files under a directory and delete the files in a directory tree. The directory
 * helpers recurse through listFiles and treat a null listing as empty.
 */
package module.utils;

import foundation.helper.FilesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

public class FileManager {

	/**
	 * For an existing file this returns FileInputStream.available(), which is an int, so it caps
	 * the result; a missing file is created empty and 0 is returned.
	 */
	public static long getFileSizes(File f) throws Exception {
		long s = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			s = fis.available();
			FilesUtils.close(fis);
		} else {
			f.createNewFile();
			System.out.println("文件不存在");
		}
		return s;

	}

	/**
	 * Adds up file lengths recursively; a null or missing file gives 0, and a directory's own
	 * entry adds nothing.
	 */
	public static long getFileSize(File f) throws Exception {
		long s = 0;
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				File[] flist = f.listFiles();
				for (int i = 0, N = flist == null ? 0 : flist.length; i < N; i++) {

					if (flist[i].isDirectory()) {
						s = s + getFileSize(flist[i]);
					} else {
						s = s + flist[i].length();
					}
				}

			} else {
				s = s + f.length();

			}
		}
		return s;
	}

	/**
	 * Picks the largest unit below the next threshold and formats it with two decimals, e.g. 1536
	 * gives "1.50K" and 512 gives "512.00B"; zero or a negative value gives "0.00M".
	 */
	public static String FormatFileSize(long fileS) {// 转换文件大小
		String fileSizeString = "";
		DecimalFormat df = new DecimalFormat("#.00");
		if (fileS > 0) {
			if (fileS < 1024) {
				fileSizeString = df.format((double) fileS) + "B";
			} else if (fileS < 1048576) {
				fileSizeString = df.format((double) fileS / 1024) + "K";
			} else if (fileS < 1073741824) {
				fileSizeString = df.format((double) fileS / 1048576) + "M";
			} else {
				fileSizeString = df.format((double) fileS / 1073741824) + "G";
			}
		} else {
			fileSizeString = "0.00M";
		}
		return fileSizeString;
	}

	/**
	 * Counts files only: every entry is counted, then each subdirectory is swapped for its own
	 * count, e.g. two files plus a folder holding three files gives 3 + 3 - 1 = 5.
	 */
	public static long getlist(File f) {// 递归求取目录文件个数
		long size = 0;
		File flist[] = f.listFiles();
		if (flist == null) {
			return 0;
		}
		size = flist.length;
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getlist(flist[i]);
				size--;
			}
		}
		return size;
	}

	/**
	 * Removes files at every depth but deletes no directory, including the one passed in, so the
	 * folder structure remains.
	 */
	public static void delete(File file) {
		File[] flist = file.listFiles();
		if (flist != null) {
			for (int i = 0, N = flist.length; i < N; i++) {
				if (flist[i].isDirectory()) {
					delete(flist[i]);
				} else {
					flist[i].delete();
				}
			}
		}
	}

}
