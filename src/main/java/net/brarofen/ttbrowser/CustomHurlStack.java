/*
 * Volley HTTP stack that adds a fixed User-Agent header and the current cookie header to every
 * connection it opens.
 */
package net.brarofen.ttbrowser;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomHurlStack extends HurlStack {
	private String ua;
	private String cookie;

	public CustomHurlStack(String ua, String cookie) {
		this.ua = ua;
		this.cookie = cookie;
	}
	
	/**
	 * Connections created after this call carry the new value; connections that already exist keep
	 * their old header.
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection con = super.createConnection(url);
		con.addRequestProperty("User-Agent", ua);
		con.addRequestProperty("cookie", cookie);
		return con;
	}
}
