package com.galletor.yikouguo.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.galletor.yikouguo.common.FinalVarible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作 on external storage.
 */
public class FileUtil {

	private String sdRoot;

	public FileUtil() {
		sdRoot = Environment.getExternalStorageDirectory().getPath();
	}

	/** Copies all of in to out; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1; )
			out.write(buffer, 0, len);
	}

	/**
	 * The file at external root + relPath, with its folders made. The file itself is not
	 * created, so exists() tells whether it was written before.
	 */
	public File CreateSDFile(String relPath) throws IOException {
		File file = new File(sdRoot + relPath);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		return file;
	}

	/**
	 * Writes bmp as JPEG to external root + PIC_PATH + fileName and returns the file, or null when
	 * there is no bitmap or it can't be written.
	 */
	public File writeBitmapToSD(String fileName, Bitmap bmp) {
		if (bmp == null)
			return null;
		FileOutputStream out = null;
		try {
			File file = CreateSDFile(FinalVarible.PIC_PATH + fileName);
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file;
		} catch (IOException e) {
			Logger.e("FileUtil", "write failed: " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void deleteLocalFile(String path) {
		if (path == null)
			return;
		File file = new File(path);
		if (file.isFile())
			file.delete();
	}

	/** 拍照保存目录 (made when missing) */
	public static String getTakepicPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), FinalVarible.TAKE_PIC_PATH);
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir.getPath();
	}

	/** 图库 Uri 对应的文件路径, or null */
	public static String getMediaPath(Context context, Uri uri) {
		return LocalImgGet.getPath(context, uri);
	}
}
