/*
 * Stand-in for the app's back-end (accounts, topics, activities, matching, notices, uploads), part
 * of the server replacement.
 */
package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class BackEnd implements HttpHandler {

	/** Makes the two users friends; the chat service calls it when an invitation is accepted. */
	public synchronized void makeFriends(String phoneA, String phoneB) {
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}
}
