/*
 * Saves lists to a file path and loads them back in two formats: Java serialization of a whole
 * ArrayList, and an Android Parcel holding a count followed by each item. Every save writes the
 * full list. The append modes load the stored list, add the new items and write everything back,
 * so each format is read only by its matching load method. addSerializable and removeSerializable
 * build on that load, change and save cycle. I/O errors are logged and not rethrown, and a null
 * path makes each method return without touching the disk.
 */
package com.altetor.gglibrary.storage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.system.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListStorage {
	private static final String LOG_TAG = "ListStorage";

	/**
	 * 保存Serializable对象的列表
	 * @param vs	列表源
	 * @param path	保存路径
	 * @param flag	是否追加到旧列表上
	 */
	static public <T extends Serializable> void saveSerializableList(ArrayList<T> vs, String path, int flag) {
		// Stays empty when the file exists and the flag is neither MODE_PRIVATE nor MODE_APPEND,
		// so such a call writes an empty list.
		ArrayList<T> temList = new ArrayList<T>();
		if (path == null) {
			return;
		}

		try {
			File file = new File(path);
			FileUtil.createParentDirectory(path);
			// A new file has nothing to append to, so vs is written as it is, whatever the flag.
			if (!file.exists()) {
				FileUtil.createFile(file);
				temList = vs;
			} else {
				ArrayList<T> tem = null;
				switch(flag){
					case Context.MODE_PRIVATE:
						temList = vs;
						break;
					case Context.MODE_APPEND:
						// Returns the stored list, or the passed empty list when the file is empty
						// or cannot be read.
						tem = ListStorage.loadSerializableList(path, new ArrayList<T>());
						if (tem == null) {
							tem = new ArrayList<T>();
						}
						tem.addAll(vs);
						temList = tem;
						break;
				}
				// Truncates the file before the object stream rewrites it.
				FileWriter writer = new FileWriter(file);
				writer.write("");
				writer.flush();
				writer.close();
			}
			ObjectOutputStream obj_out = new ObjectOutputStream(new FileOutputStream(file));
			obj_out.writeObject(temList);
			obj_out.close();
		} catch (FileNotFoundException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		} catch (IOException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
	}


	/**
	 * 加载Serializable对象的列表
	 * @param vs	列表指向
	 * @param path	存储路径
	 * @return  返回的列表
	 */
	@SuppressWarnings("unchecked")
	static public <T extends Serializable> ArrayList<T> loadSerializableList(String path, ArrayList<T> vs) {
		if (path == null) {
			return vs;
		}
		File file = new File(path);
		ObjectInputStream obj_in;
		try {
			// An empty file, such as one createFile has just made, counts as no data, and vs is
			// returned unchanged.
			if (file.exists() && file.length() != 0) {
				obj_in = new ObjectInputStream(new FileInputStream(file));
				// The stored list replaces vs rather than filling it, and a read error leaves vs
				// as passed.
				vs = (ArrayList<T>) obj_in.readObject();
				obj_in.close();

			}
		} catch (FileNotFoundException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		} catch (IOException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		} catch (ClassNotFoundException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
		return vs;
	}

	static public <T extends Parcelable> void saveParcelableList(String pathName, List<T> vs, int flag) {
		if (pathName == null) {
			return;
		}
		try {
			File file = new File(pathName);
			FileUtil.createParentDirectory(pathName);
			FileUtil.createFile(file);
			List<T> items = vs;
			// Loading reads a single count-prefixed list, so MODE_APPEND writes the stored items
			// again with vs after them. Appending nothing leaves the file as it is.
			if (flag == Context.MODE_APPEND) {
				if (vs == null || vs.isEmpty()) {
					return;
				}
				// vs.get(0) only supplies the class loader used to read the stored items.
				items = loadParcelableList(pathName, vs.get(0));
				items.addAll(vs);
			}
			//创建输出流
			FileOutputStream outputStream = new FileOutputStream(file);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

			Parcel parcel = Parcel.obtain();
			writeParcelableItems(parcel, items, 0);
			bufferedOutputStream.write(parcel.marshall());
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
	}

	static public <T extends Parcelable> ArrayList<T> loadParcelableList(String pathName, T v) {
		ArrayList<T> vs = new ArrayList<T>();

		if (pathName == null) {
			return vs;
		}
		try {
			FileUtil.createParentDirectory(pathName);
			File file = new File(pathName);
			// Creates the file if it is missing; reading zero bytes then yields a count of 0 and
			// an empty list.
			FileUtil.createFile(file);
			FileInputStream inputStream = new FileInputStream(file);
			int len = inputStream.available();
			byte[] buffer = new byte[len];
			inputStream.read(buffer);
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(buffer, 0, len);
			parcel.setDataPosition(0);
			// v must be non-null, since its class loader resolves the classes of the stored items.
			readParcelableItems(parcel, vs, v.getClass().getClassLoader());
			inputStream.close();
		} catch (IOException e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
		return vs;
	}

	static public <T extends Serializable> void addSerializable(T v, String pathName, boolean allowSame) {
		if (pathName == null) {
			return;
		}
		try {
			File file = new File(pathName);
			FileUtil.createParentDirectory(pathName);
			FileUtil.createFile(file);
			ArrayList<T> vs;
			vs = loadSerializableList(pathName, new ArrayList<T>());
			if (vs == null) {
				vs = new ArrayList<T>();
			}
			// Compares with equals; when allowSame is false an equal item is not added again, but
			// the list is still rewritten.
			if (vs.contains(v)) {
				if (allowSame) {
					vs.add(v);
				}
			} else {
				vs.add(v);
			}
			saveSerializableList(vs, pathName, Context.MODE_PRIVATE);
		} catch (Exception e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
	}

	static public <T extends Serializable> void removeSerializable(T v, String pathName) {
		if (pathName == null) {
			return;
		}
		try {
			File file = new File(pathName);
			FileUtil.createParentDirectory(pathName);
			FileUtil.createFile(file);
			ArrayList<T> vs = loadSerializableList(pathName, new ArrayList<T>());
			if (vs != null) {
				// Removes only the first element equal to v.
				vs.remove(v);
				saveSerializableList(vs, pathName, Context.MODE_PRIVATE);
			}

		} catch (Exception e) {
			LogUtils.error(LOG_TAG, LogUtils.getStackTrace(e));
		}
	}

	static public <T extends Parcelable> void writeParcelableItems(Parcel out, List<T> vs, int parcelableFlags) {
		if (vs == null) {
			// -1 marks a null list, which keeps it distinct from an empty list written as 0.
			out.writeInt(-1);
			return;
		}
		final int size = vs.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeParcelable(vs.get(i), parcelableFlags);
		}
	}

	static public <T extends Parcelable> List<T> readParcelableItems(Parcel in, List<T> vs, ClassLoader loader) {
		final int size = in.readInt();
		if (size == -1) {
			vs.clear();
			return vs;
		}
		final int oldSize = vs.size();
		int i = 0;

		// Reuses vs: the first min(oldSize, size) slots are overwritten, extra items are appended
		// and leftovers are trimmed; with 5 old items and size 3, slots 0 to 2 are set, then index
		// 3 is removed twice, leaving 3.
		for (; i < oldSize && i < size; i++) {
			vs.set(i, in.readParcelable(loader));
		}
		for (; i < size; i++) {
			vs.add(in.readParcelable(loader));
		}
		for (; i < oldSize; i++) {
			vs.remove(size);
		}
		return vs;
	}
}
