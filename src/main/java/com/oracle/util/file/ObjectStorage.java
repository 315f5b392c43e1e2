/*
 * Saves one Java-serialized object per file in the app's private files directory and reads it
 * back. Both methods are static synchronized, so they lock on the class and a read never overlaps
 * a write from another thread in this process. Every failure, including a missing file or an
 * object that is not Serializable, is logged and swallowed. writeObject then returns normally and
 * readObject returns null, so callers cannot tell a stored null from a failure.
 */
package com.oracle.util.file;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象持久化类
 *
 */
@SuppressWarnings("all")
public final class ObjectStorage {

	/**
	 * 对象序列化：持久化对象
	 * 
	 * @param filename 文件名
	 * @param obj 对象
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void writeObject(Context context , String filename, Object obj) {
		ObjectOutputStream os = null;
		try {
			// MODE_PRIVATE: an existing file of this name is replaced, not appended to.
			os = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
			os.writeObject(obj);
		} catch (Exception e) { // 异常处理
			Log.w("CientStoreUtil.class", e.getClass().getName() + ":" + e.getLocalizedMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) { // 异常处理
					Log.w("CientStoreUtil.class", e.getClass().getName() + ":" + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * 对象序列化：获取持久化对象
	 * 
	 * @param filename 文件名
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Object readObject(Context context ,String filename) {
		ObjectInputStream is = null;
		Object obj = null;
		try {
			is = new ObjectInputStream(context.openFileInput(filename));
			obj = is.readObject();
		} catch (Exception e) { // 异常处理
			Log.w("CientStoreUtil.class", e.getClass().getName() + ":" + e.getLocalizedMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) { // 异常处理
					Log.w("CientStoreUtil.class", e.getClass().getName() + ":" + e.getLocalizedMessage());
				}
			}
		}
		// The caller must cast this to the type that was written.
		return obj;
	}
}
