/*
 * Stand-in for the two servers the app talks to (its back-end and the chat service behind the
 * Easemob client): one plain-JDK HTTP server with in-memory state. Start it with
 * `java -cp target/classes stubserver.StubServer <port>`; tests start it in-process.
 */
package stubserver;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StubServer {

	public static final ChatService chat = new ChatService();
	public static final BackEnd backEnd = new BackEnd();

	private static HttpServer server;

	/** Starts the server on the loopback port once per JVM; later calls do nothing. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/chat/", chat);
		server.createContext("/", backEnd);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		System.out.println("stub server on http://127.0.0.1:" + port);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
