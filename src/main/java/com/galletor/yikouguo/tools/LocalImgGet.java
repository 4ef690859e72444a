/*
 * Turns a picked image Uri into a readable local file path. A file Uri gives its own path. Any
 * other Uri is queried for the image DATA column, either as it is or, for KitKat document Uris,
 * through a media-store or downloads query built from the document id. When no path comes back or
 * the file can't be read, the content is copied into the app cache and that copy's path is
 * returned, or null if that fails too.
 */
package com.galletor.yikouguo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 相册返回的 Uri 转成本地文件路径；读不到路径时复制到缓存目录
 */
public class LocalImgGet {

	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Uri query = uri;
		String selection = null;
		String[] args = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// A media document id such as "image:42" keeps its last part, "42", as the _ID to
				// look up.
				String[] split = docId.split(":");
				query = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection = MediaStore.Images.Media._ID + "=?";
				args = new String[] { split[split.length - 1] };
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				try {
					query = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(docId));
				} catch (NumberFormatException e) {
					// A downloads id that isn't a number is queried through the document Uri
					// itself.
					query = uri;
				}
			}
		}
		String path = queryData(context, query, selection, args);
		// A DATA path the app can't read falls through to copying from the original uri.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		return copyToCache(context, uri);
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		// The name holds the current time in milliseconds, so each pick gets its own cache file.
		File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			FileUtil.copy(in, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
