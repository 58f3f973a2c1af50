/*
 * A lazily created singleton over one SharedPreferences file. Its only public operation removes a
 * key; the upload thread calls it with a task's file key after success. Each change is committed
 * synchronously.
 */
package com.meltavex.camera.android.videouploader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ValueStorage {

	private static ValueStorage instance;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * The first context given to getInstance fixes the preferences file, and a single editor is
	 * reused for every change.
	 */
	@SuppressLint("CommitPrefEdits")
	private ValueStorage(Context context) {
		preferences = context.getSharedPreferences(
				"com.meltavex.android.uploadcomponent", 0);
		editor = preferences.edit();
	}

	// 保存并更新valueKey,valueValue
	private void putValue(String valueKey, String valueValue) {
		editor.putString(valueKey, valueValue);
		editor.commit();
	}

	// 清空所有数据
	private void clear() {
		editor.clear();
		editor.commit();
	}

	// 获取单例对象
	public static synchronized ValueStorage getInstance(Context context) {
		if (instance == null) {
			instance = new ValueStorage(context);
		}
		return instance;
	}

	// 根据valueKey获取valueValue
	private String getValue(String valueKey) {
		return preferences.getString(valueKey, "");
	}

	// 移除某个value
	public final void remove(String valueKey) {
		editor.remove(valueKey);
		editor.commit();
	}

}
