/*
 * A stand-in for the NV server, which shapes the traffic of devices on the network and can't be had here.
 * It keeps the configs that setipconfig sends, but no traffic passes through it: the figures that
 * getstatistics reports are given when it starts. Start: java ... NvServerStandIn PORT [ID=TIMEFRAME,IN,OUT ...]
 */
package nvserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NvServerStandIn implements Closeable {

	private final ServerSocket server;
	private final Map<String, JsonObject> configs = new HashMap<>();
	private final Map<String, long[]> figures = new HashMap<>();

	/** Listens on the loopback address; each figure is ID=TIMEFRAME,IN,OUT (ms, bytes, bytes). */
	public NvServerStandIn(int port, String... idFigures) throws IOException {
		for (String idFigure : idFigures) {
			String[] parts = idFigure.split("=", 2);
			figures.put(parts[0], Arrays.stream(parts[1].split(",")).mapToLong(Long::parseLong).toArray());
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::serve).start();
	}

	public static void main(String[] args) throws IOException {
		NvServerStandIn standIn = new NvServerStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("NV server stand-in listening on " + standIn.server.getLocalSocketAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/** One request per connection: reads one JSON value, writes one reply, closes. */
	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				String reply = answer(new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
				socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// closed by close(), or a client that went away: the loop decides
			}
		}
	}

	private String answer(JsonReader reader) {
		JsonElement request;
		try {
			request = JsonParser.parseReader(reader);
		} catch (JsonParseException e) {
			return "{\"errorcode\":1}";
		}
		if (!request.isJsonObject()) {
			return "{\"errorcode\":1}";
		}
		JsonElement data = request.getAsJsonObject().get("data");
		JsonObject config = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
		String id = text(config, "id");
		switch (String.valueOf(text(request.getAsJsonObject(), "command"))) {
			case "setipconfig":
				if (id == null || text(config, "ip") == null) {
					return "{\"errorcode\":3}";
				}
				configs.put(id, config);
				return "{\"errorcode\":0}";
			case "removeipconfig":
				return configs.remove(id) == null ? "{\"errorcode\":5}" : "{\"errorcode\":0}";
			case "getstatistics":
				if (!configs.containsKey(id)) {
					return "{\"result\":{\"errorcode\":4}}";
				}
				long[] figure = figures.getOrDefault(id, new long[3]);
				return String.format("{\"result\":{\"errorcode\":0},\"data\":{\"timeframe\":%d,\"incomingtotal\":%d,\"outgoingtotal\":%d}}",
						figure[0], figure[1], figure[2]);
			default:
				return "{\"errorcode\":2}";
		}
	}

	private static String text(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}
}
