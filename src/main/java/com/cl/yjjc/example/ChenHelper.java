/*
 * Appends an exception's stack trace to crash.log at the external storage root, keeping earlier
 * entries.
 */
package com.cl.yjjc.example;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 把异常信息追加保存到存储卡上的 crash.log
 */
public class ChenHelper {

	public static void saveCrashInfoToFile(Exception e) {
		try {
			// Only opening the file can throw here, because PrintWriter records later write errors
			// instead of throwing them.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(Environment.getExternalStorageDirectory(), "crash.log"), true));
			e.printStackTrace(pw);
			pw.close();
		} catch (IOException ioe) {
			Log.e("ChenHelper", "save crash info failed", ioe);
		}
	}
}
