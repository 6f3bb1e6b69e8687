/*
 * Small static helpers that share no state except one Random: a bounded random integer, a storage
 * permission request, the app's version from PackageManager, an asset read as UTF-8 text, a deep
 * copy by Java serialization, and a reflective static call. Most of them turn failure into a
 * fallback value (0, empty string, null or false). clone instead passes its exceptions on to the
 * caller.
 */
package net.brarofen.lib.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * アプリ共通の小さな処理
 */
public class Common {

	/**
	 * Shared by every getRandom call.
	 */
	private static final Random random = new Random();

	/**
	 * 2つの値の間（両端を含む）の乱数を返す。引数の大小の順は問わない。
	 */
	public static int getRandom(int a, int b) {
		int min = Math.min(a, b);
		int max = Math.max(a, b);
		// The span is max - min + 1, so both ends can be drawn: getRandom(5, 2) gives min 2 and
		// nextInt(4) in 0..3, so results run from 2 to 5. If the span is wider than
		// Integer.MAX_VALUE it overflows to zero or below (a = Integer.MIN_VALUE, b = 0), and
		// nextInt then throws IllegalArgumentException.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * ストレージの権限がなければ要求する
	 */
	public static void checkStoragePermission(Activity activity) {
		// Runtime permission checks and Activity.checkSelfPermission exist only from API 23 (M),
		// so older devices skip the request. The answer comes back to the activity with request
		// code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * Looks up the app's own package with flags 0. Returns null only when the name is not found,
	 * which both version getters map to 0 or "".
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * assets のテキストファイルを読み込む。読めなければ null。
	 */
	public static String loadTextFile(Context context, String assetName) {
		StringBuilder sb = new StringBuilder();
		// readLine drops line endings and each line gets "\n" again, so CRLF comes back as LF and
		// a non-empty file always ends with a newline. An empty asset gives "", and a missing or
		// unreadable asset gives null.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * シリアライズによる深いコピー
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T clone(T obj) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the object stream flushes it, so the bytes are read only after this block. Every
		// object reachable from obj must be Serializable, or NotSerializableException is thrown.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			return (T) ois.readObject();
		}
	}

	/**
	 * クラス名とメソッド名（そのままのバイト列）で static メソッドを呼ぶ。失敗したら false。
	 */
	public static boolean call(byte[] className, byte[] methodName, Class<?>[] types, Object[] args) {
		try {
			// getMethod finds only public methods, and invoke with a null receiver needs a static
			// one. A missing class, wrong parameter types or an exception inside the target
			// (wrapped in InvocationTargetException) all end in false.
			Class.forName(new String(className, StandardCharsets.UTF_8))
					.getMethod(new String(methodName, StandardCharsets.UTF_8), types).invoke(null, args);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
