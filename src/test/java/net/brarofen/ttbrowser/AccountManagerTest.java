/*
 * Checks that AccountManager writes the saved account list to named export files, with and without
 * encryption, and reads them back. Each test saves a list and exports it. It then inspects the
 * files either through AccountManager itself or by reading their raw bytes from external storage.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own
	 * AccountManager on the Robolectric application.
	 */
	private final AccountManager am = new AccountManager(RuntimeEnvironment.getApplication());

	private static Account account(String email, String name) {
		Account a = new Account();
		a.setEmail(email);
		a.setName(name);
		return a;
	}

	@Test
	public void exportThenImportRoundTripsEncryptedAndPlainThroughTheHook() throws Exception {
		am.saveAccountList(Arrays.asList(account("a@example.com", "A"), account("b@example.com", "B")));
		am.exportAccountList("enc");
		am.exportAccountListNoEncrypt("plain");
		assertTrue(am.accountListFileExists("enc"));
		// The listing is expected to hold exactly these two names, enc first, and nothing else.
		assertEquals(Arrays.asList("enc", "plain"), am.getExportedAccountFileList());

		for (String file : new String[] { "enc", "plain" }) {
			// Each pass resets the stored list to a, under a different name, plus c. The import
			// then has one existing account to overwrite and one new account to add.
			am.saveAccountList(Arrays.asList(account("a@example.com", "old A"), account("c@example.com", "C")));
			// The hook runs on each account read from the file before it is stored, and its return
			// value is what gets kept. Appending ! marks which entries came from the file.
			am.importAccountList(file, account -> {
				account.setName(account.getName() + "!");
				return account;
			});
			List<Account> list = am.loadAccountList();
			// Traced: a is in both lists, takes the imported name A! and keeps first place. c
			// exists only locally, so it stays C, untouched by the hook. b exists only in the file
			// and is appended as B!, giving three entries.
			assertEquals(3, list.size());
			assertEquals("A!", list.get(0).getName());
			assertEquals("C", list.get(1).getName());
			assertEquals("B!", list.get(2).getName());
		}

		assertTrue(am.deleteExportedFile("enc"));
		assertFalse(am.accountListFileExists("enc"));
	}

	@Test
	public void theEncryptedFileHidesTheAccounts() throws Exception {
		am.saveAccountList(Arrays.asList(account("secret@example.com", "S")));
		am.exportAccountList("enc");
		am.exportAccountListNoEncrypt("plain");
		File folder = new File(Environment.getExternalStorageDirectory(), "brarofen/accounts");
		// ISO_8859_1 maps every byte to exactly one char, so arbitrary encrypted bytes decode
		// without loss and contains() matches plain text byte for byte.
		String enc = new String(Files.readAllBytes(new File(folder, "enc").toPath()), StandardCharsets.ISO_8859_1);
		String plain = new String(Files.readAllBytes(new File(folder, "plain").toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(enc.contains("secret@example.com"));
		assertTrue(plain.contains("secret@example.com"));
	}
}
