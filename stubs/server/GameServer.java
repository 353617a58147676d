/*
 * Stands in for the game's server, which can't be had here: a small HTTP server that serves the
 * files of a data folder in the protocol the engine's transfers use.
 *   GET /<path>                         the file <path>
 *   GET /get.cgi?file=<name>            the file <name>
 *   GET /get.cgi?file=<name>&version=<v> the file <name> in folder <v>
 *   POST /test.cgi                      answers with the body it was sent
 * Every answer carries Content-Length; a missing file is 404.
 * Start: java stubs/server/GameServer.java <port> <data folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	public static HttpServer start(int port,File folder) throws IOException {
		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
		server.createContext("/",exchange -> answer(exchange,folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange,File folder) throws IOException {
		String path=exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		int code=200;
		if (path.equals("test.cgi")){
			body=exchange.getRequestBody().readAllBytes();
		}
		else{
			if (path.equals("get.cgi")){
				Map<String,String> query=query(exchange.getRequestURI().getRawQuery());
				path=(query.containsKey("version") ? query.get("version")+"/" : "")+query.get("file");
			}
			File file=new File(folder,path);
			if (file.isFile()){
				body=Files.readAllBytes(file.toPath());
			}
			else{
				code=404;
				body=("not found: "+path).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(code,body.length==0 ? -1 : body.length);
		OutputStream out=exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String,String> query(String raw){
		Map<String,String> query=new HashMap<String,String>();
		for (String pair : (raw==null ? "" : raw).split("&")){
			String[] kv=pair.split("=",2);
			if (kv.length==2){
				query.put(kv[0],URLDecoder.decode(kv[1],StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server=start(Integer.parseInt(args[0]),new File(args[1]));
		System.out.println("game server stub on http://127.0.0.1:"+server.getAddress().getPort()+"/ serving "+args[1]);
	}
}
