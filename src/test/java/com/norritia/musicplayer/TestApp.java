package com.norritia.musicplayer;

import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The application as the host starts it for each test (robolectric.properties): on a fresh device, whose storage
 * holds one volume with an empty Music folder, and with nothing left over from an earlier test's application (the
 * database's single instance, the local broadcasts, MainApp's state).
 */
public class TestApp extends MainApp {
	@Override
	public void onCreate() {
		File root = new File(storageRoot);
		delete(root);
		new File(root, "sdcard0/Music").mkdirs();
		try {
			MusicInfoDatabase left = (MusicInfoDatabase) reset(MusicInfoDatabase.class, "instance");
			if (left != null)
				left.close();
			reset(LocalBroadcastManager.class, "mInstance");
			for (Field field : MainApp.class.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					if (firstState.containsKey(field))
						field.set(null, firstState.get(field));
					else
						firstState.put(field, field.get(null));
				}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		pendingDownloadIds.clear();
		super.onCreate();
	}

	/** MainApp's state as the process started, before the first test's application. */
	private static final Map<Field, Object> firstState = new HashMap<Field, Object>();

	/** Sets a static field to null and gives what it held. */
	private static Object reset(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(null);
		field.set(null, null);
		return value;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
