/*
 * Thin static wrappers over android.util.Log that add a common tag prefix and substitute a
 * placeholder for null messages, plus f, which appends one timestamped line to a file on disk.
 */
package ru.bribelia.android.global.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log wrappers that prefix every tag with "bribelia." and replace null messages with a fixed
 * placeholder text.
 */
public class ALog {
	
	public static final String DEFAULT_TAG = "bribelia";
	
	public static final void d(String message) {
		// Passing DEFAULT_TAG as the tag gives the doubled tag "bribelia.bribelia".
		d(DEFAULT_TAG, checkMessage(message));
	}
	
	/**
	 * Example: tag "util.VoteTool" logs under "bribelia.util.VoteTool".
	 */
	public static final void d(String tag, String message) {
		Log.d(DEFAULT_TAG + "." + tag, checkMessage(message));
	}
	
	public static final void e(String message) {
		e(DEFAULT_TAG, checkMessage(message));
	}
	
	public static final void e(String tag, String message) {
		Log.e(DEFAULT_TAG + "." + tag, checkMessage(message));
	}
	
	public static final void i(String message) {
		i(DEFAULT_TAG, checkMessage(message));
	}
	
	public static final void i(String tag, String message) {
		Log.i(DEFAULT_TAG + "." + tag, checkMessage(message));
	}
	
	public static final void v(String message) {
		v(DEFAULT_TAG, checkMessage(message));
	}
	
	public static final void v(String tag, String message) {
		Log.v(DEFAULT_TAG + "." + tag, checkMessage(message));
	}
	
	public static final void w(String message) {
		w(DEFAULT_TAG, checkMessage(message));
	}
	
	public static final void w(String tag, String message) {
		Log.w(DEFAULT_TAG + "." + tag, checkMessage(message));
	}
	
	/**
	 * Every level method routes its message through here, so Log is never handed a null message.
	 */
	private static final String checkMessage(String message) {
		return message == null ? "Can't Take message from Exception" : message;
	}

	/**
	 * Creates the file and any missing parent directories first; if creation fails, the error is
	 * only printed and the write is still attempted.
	 */
	public static void f(String TAG, String text, String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Each entry becomes "[timestamp] - TAG - text" followed by a space and a newline.
		String formattedString = String.format("[%1$s] " + "- %2$s - %3$s \n", date.format(new Date(System.currentTimeMillis())), TAG, text);

		try {
			// Opens in append mode so earlier entries are kept; any write error is printed and
			// swallowed.
			FileWriter writer = new FileWriter(file, true);
			writer.append(formattedString);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
