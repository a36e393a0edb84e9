// Stand-in for the analytics JSON-RPC server: keeps and prints the events posted to /rpc.
package com.branevio.server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RpcServer
{
	private static final Pattern REQUEST = Pattern.compile(
			"\\{\"method\":\"(Cygnus\\.(?:Initialize|Track))\",\"params\":\\[(\\{.*\\})\\],\"id\":(\\d+)\\}\\s*");

	public final CopyOnWriteArrayList<String> events = new CopyOnWriteArrayList<>();
	private final HttpServer mServer;

	public RpcServer(int port) throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/rpc", exchange -> {
			Matcher request = REQUEST.matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			String reply = "null,\"result\":null,\"error\":\"bad request\"";

			if (request.matches())
			{
				events.add(request.group(1) + " " + request.group(2));
				System.out.println(events.get(events.size() - 1));
				reply = request.group(3) + ",\"result\":" + events.size() + ",\"error\":null";
			}
			byte[] bytes = ("{\"id\":" + reply + "}\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		new RpcServer(args.length > 0 ? Integer.parseInt(args[0]) : 21080);
	}
}
