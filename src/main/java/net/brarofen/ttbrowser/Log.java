/*
 * Schedules a delayed integrity check of the app package. write posts a task on a Handler for the
 * calling thread, which must have a Looper. After a delay that Common.getRandom picks between 10
 * and 60 seconds, the task compares the CRC stored for classes.dex in the package file with the
 * value passed to init. On a mismatch or any exception it calls Common.call. The message argument
 * is unused, and write always returns true.
 */
package net.brarofen.ttbrowser;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.brarofen.lib.android.Common;

/**
 * classes.dex の CRC を遅延検査するクラス
 *
 */
public class Log {

	private static long expectedDexCrc = 0;
	
	/**
	 * 初期処理
	 * @param crc classes.dex の crc
	 */
	public static void init(String crc) {
		// Throws NumberFormatException for non-numeric input; init must run before the delayed
		// check fires.
		expectedDexCrc = Long.parseLong(crc);
	}
	
	/**
	 * 一定時間後に classes.dex の CRC を検査する
	 * @param message メッセージ
	 * @param context コンテキスト
	 */
	public static boolean write(final String message, final Context context) {
		
		// 10〜60秒後に検査
		int secondsLater = Common.getRandom(10, 60);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				long actualDexCrc = 0;
				ZipFile zipFile = null;
				
				// If the package has no classes.dex entry, getEntry returns null and getCrc
				// throws, so the catch branch runs.
				try {
					// classes.dex のCRCを検査
					zipFile = new ZipFile(context.getPackageCodePath());
					ZipEntry ze = zipFile.getEntry("classes.dex");
					actualDexCrc = ze.getCrc();
					
					if (actualDexCrc != expectedDexCrc) {
						Common.call(new byte[]{}, new byte[]{},
								new Class[] { int.class }, new Object[] { 0 });
					}
				} catch (Exception e) {
					Common.call(new byte[]{}, new byte[]{},
							new Class[] { int.class }, new Object[] { 0 });
				} finally {
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, secondsLater * 1000);

		return true;
	}
}
