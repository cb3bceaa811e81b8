package com.velvino.jasiohost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Small replacement for the site's upload page (the site is not in this repository): listens on
 * localhost port 8080 and saves the body of each POST to /aprende/midis/upload_file.php as the
 * next numbered .mid file in a folder (the argument, uploads/ by default), answering with the
 * name it saved. Other methods get 405.
 */
public class UploadServer {

	public static HttpServer start(Path folder) throws IOException {
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/aprende/midis/upload_file.php", exchange -> save(exchange, folder));
		server.start();
		return server;
	}

	private static synchronized void save(HttpExchange exchange, Path folder) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Path file;
		int n = 0;
		while (Files.exists(file = folder.resolve(n + ".mid"))) {
			n++;
		}
		try (InputStream body = exchange.getRequestBody()) {
			Files.copy(body, file);
		}
		byte[] answer = file.getFileName().toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
		System.out.println("upload: saved " + file);
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "uploads"));
		System.out.println("upload: listening on http://localhost:8080/aprende/midis/upload_file.php");
	}
}
