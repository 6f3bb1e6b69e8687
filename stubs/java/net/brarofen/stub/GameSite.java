package net.brarofen.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * STAND-IN for the game's site (tantora.jp, image.tantora.jp).
 */
public class GameSite {

	void handle(HttpExchange ex, String host) throws IOException {
		StandInServer.send(ex, 404, "text/plain", "not found".getBytes());
	}
}
