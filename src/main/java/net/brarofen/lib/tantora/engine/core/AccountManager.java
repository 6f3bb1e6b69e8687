/*
 * Persists the account list as one Base64 string of a Java-serialized ArrayList<Account> in the
 * default SharedPreferences. Each add or update loads the whole list, changes it and writes it
 * back; nothing is cached. Export writes the same bytes to a folder on external storage, either
 * plain or as a header plus AES ciphertext. Import reads both forms, telling them apart by the
 * header, passes each account through an optional hook and merges by email.
 */
package net.brarofen.lib.tantora.engine.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * アカウントリストの保存と、ファイルへのエクスポート・インポート
 */
public class AccountManager {

	/** SharedPreferences のキー */
	private static final String KEY_ACCOUNTS = "accounts";

	/** エクスポート先のフォルダ（外部ストレージ直下） */
	private static final String EXPORT_FOLDER = "brarofen/accounts";

	/** 暗号化したファイルの先頭 */
	private static final byte[] ENCRYPTED_HEADER = "BRAROFEN-AES1".getBytes(StandardCharsets.US_ASCII);

	/** アプリ間で共通の暗号鍵のもと */
	private static final String KEY_SOURCE = "net.brarofen.accountlist";

	/** インポートした各アカウントを保存前に加工する */
	public interface AccountImportHook {
		/**
		 * The returned account is stored in place of the one read from the file; it may be the
		 * same object.
		 */
		Account hook(Account account);
	}

	private final Context context;

	public AccountManager(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	public List<Account> loadAccountList() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String data = sp.getString(KEY_ACCOUNTS, null);
		if (data != null) {
			try {
				return (List<Account>) deserialize(Base64.decode(data, Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<Account>();
	}

	public void saveAccountList(List<Account> accountList) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Copying into an ArrayList makes the stored type the same whatever list the caller
		// passes. commit writes synchronously. A serialization failure throws before anything is
		// written.
		sp.edit().putString(KEY_ACCOUNTS, Base64.encodeToString(serialize(new ArrayList<Account>(accountList)), Base64.DEFAULT)).commit();
	}

	/**
	 * Appends without checking uid, so adding an account that is already present stores it twice;
	 * updateAccount replaces instead.
	 */
	public void addAccount(Account account) {
		List<Account> list = loadAccountList();
		list.add(account);
		saveAccountList(list);
	}

	/**
	 * 同じ uid のアカウントを置き換える。なければ追加する。
	 */
	public void updateAccount(Account account) {
		List<Account> list = loadAccountList();
		// Matches by uid, and only the first match is replaced.
		int index = indexOf(list, account, false);
		if (index == -1) {
			list.add(account);
		} else {
			list.set(index, account);
		}
		saveAccountList(list);
	}

	public void exportAccountList(String fileName) throws IOException, GeneralSecurityException {
		// The header stays plaintext so import can tell this format from a plain one.
		byte[] plain = serialize(loadAccountList());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ENCRYPTED_HEADER);
		out.write(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
		writeFile(fileName, out.toByteArray());
	}

	/**
	 * No header, so import treats the file as plain serialized data.
	 */
	public void exportAccountListNoEncrypt(String fileName) throws IOException {
		writeFile(fileName, serialize(loadAccountList()));
	}

	public boolean accountListFileExists(String fileName) {
		return new File(getExportFolder(), fileName).exists();
	}

	public List<String> getExportedAccountFileList() {
		List<String> names = new ArrayList<String>();
		// list() gives null when the folder is missing or unreadable, and the result is then
		// empty; names are sorted in String order.
		String[] files = getExportFolder().list();
		if (files != null) {
			Arrays.sort(files);
			names.addAll(Arrays.asList(files));
		}
		return names;
	}

	public boolean deleteExportedFile(String fileName) {
		// False when the file does not exist or cannot be deleted.
		return new File(getExportFolder(), fileName).delete();
	}

	/**
	 * ファイルのアカウントを hook を通して保存する。同じメールアドレスのアカウントは置き換える。
	 */
	@SuppressWarnings("unchecked")
	public void importAccountList(String fileName, AccountImportHook hook) throws IOException, GeneralSecurityException, ClassNotFoundException {
		byte[] data = readFile(new File(getExportFolder(), fileName));
		// Without the header, the bytes go straight to deserialize. A serialization stream starts
		// with the magic bytes 0xACED, so a plain export does not begin with the header.
		if (startsWith(data, ENCRYPTED_HEADER)) {
			// Only the bytes after the header are decrypted. Wrong padding or key data throws a
			// GeneralSecurityException, and nothing is saved.
			data = cipher(Cipher.DECRYPT_MODE).doFinal(data, ENCRYPTED_HEADER.length, data.length - ENCRYPTED_HEADER.length);
		}
		List<Account> imported = (List<Account>) deserialize(data);
		List<Account> list = loadAccountList();
		for (Account account : imported) {
			// Matching uses the hooked account's email, so a hook that changes the email changes
			// which stored account is replaced.
			Account a = hook != null ? hook.hook(account) : account;
			// The list grows while the loop runs, so duplicate emails in one file collapse. With
			// file accounts A and B both at x@ and none stored, A is appended, then B finds A and
			// replaces it.
			int index = indexOf(list, a, true);
			if (index == -1) {
				list.add(a);
			} else {
				list.set(index, a);
			}
		}
		// Saved once after the whole merge, so an exception earlier leaves the stored list
		// untouched.
		saveAccountList(list);
	}

	/**
	 * A stored null key never matches, and an account with a null key matches nothing, so it is
	 * always appended.
	 */
	private static int indexOf(List<Account> list, Account account, boolean byEmail) {
		for (int i = 0; i < list.size(); i++) {
			String a = byEmail ? list.get(i).getEmail() : list.get(i).getUid();
			if (a != null && a.equals(byEmail ? account.getEmail() : account.getUid())) {
				return i;
			}
		}
		return -1;
	}

	private File getExportFolder() {
		// The brarofen/accounts folder under the external storage root, shared by export, import,
		// listing and delete.
		return new File(Environment.getExternalStorageDirectory(), EXPORT_FOLDER);
	}

	private void writeFile(String fileName, byte[] data) throws IOException {
		File folder = getExportFolder();
		// Creates missing parent folders too. An existing file with the same name is overwritten.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		try (OutputStream os = new FileOutputStream(new File(folder, fileName))) {
			os.write(data);
		}
	}

	private static byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = new FileInputStream(file)) {
			// Reads in 8 KB chunks until end of stream.
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		// Data shorter than the prefix gives false, so short files are treated as plain.
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// SHA-256 of KEY_SOURCE gives 32 bytes: the first 16 are the AES-128 key and the last 16
		// the IV. Both come from a constant, so every export and import uses the same pair, which
		// lets another install read the file.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOfRange(key, 16, 32)));
		return cipher;
	}

	private static byte[] serialize(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		} catch (IOException e) {
			// With an in-memory stream, an IOException here comes from the object graph, such as
			// NotSerializableException. It is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		// Returns whatever object the bytes hold; the caller's cast decides whether it fits.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return ois.readObject();
		}
	}
}
