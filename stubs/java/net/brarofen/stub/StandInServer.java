package net.brarofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN SERVER for the hosts the app talks to, on 127.0.0.1:443 (the JVM reaches it through
 * the hosts file stubs/hosts, and trusts its key through javax.net.ssl.trustStore, the keystore
 * keytool makes during the build):
 * - the maker's info host (INFO_HOST): plain text files served from a folder;
 * - the game's hosts (tantora.jp, image.tantora.jp): pages built by GameSite from its state.
 */
public class StandInServer {

	/** The maker's info host; the app names the same host in StaticConfig.INFO_URL. */
	public static final String INFO_HOST = "info.brarofen.example";

	private final HttpsServer server;
	private final File infoFolder;
	private final GameSite game;

	public StandInServer(File infoFolder, GameSite game) throws Exception {
		this.infoFolder = infoFolder;
		this.game = game;
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		// Under Robolectric the default provider is Conscrypt: serve with the default SSLContext.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
			if (INFO_HOST.equals(host)) {
				File file = new File(infoFolder, new File(ex.getRequestURI().getPath()).getName());
				if (file.isFile()) {
					send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes());
				}
			} else if (game != null) {
				game.handle(ex, host);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
