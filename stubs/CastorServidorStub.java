// Stand-in for the Castor storage cluster, not the real server: a small HTTP server that keeps
// each object in a folder so that CAStorSDK's write, read and delete calls have something to talk
// to on this machine. Start: java stubs/CastorServidorStub.java [porta] [pasta]
// An object is the file <uuid> (the body) and <uuid>.headers (one "Name: value" line a header).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CastorServidorStub {

	private static Path pasta;

	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		pasta = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "castor-dados"));
		HttpServer servidor = HttpServer.create(new InetSocketAddress(porta), 0);
		servidor.createContext("/", CastorServidorStub::atender);
		servidor.start();
		System.out.println("Castor stand-in na porta " + porta + ", pasta " + pasta.toAbsolutePath());
	}

	private static void atender(HttpExchange troca) throws IOException {
		String uuid = troca.getRequestURI().getPath().substring(1);
		String metodo = troca.getRequestMethod();
		if (metodo.equals("POST")) {
			gravar(troca);
		} else if (!uuid.matches("[0-9a-f]{32}") || !Files.isRegularFile(pasta.resolve(uuid))) {
			troca.sendResponseHeaders(404, -1);
		} else if (metodo.equals("GET")) {
			for (String linha : Files.readAllLines(pasta.resolve(uuid + ".headers"), StandardCharsets.UTF_8)) {
				int i = linha.indexOf(':');
				if (i > 0)
					troca.getResponseHeaders().add(linha.substring(0, i).trim(), linha.substring(i + 1).trim());
			}
			byte[] corpo = Files.readAllBytes(pasta.resolve(uuid));
			troca.sendResponseHeaders(200, corpo.length == 0 ? -1 : corpo.length);
			troca.getResponseBody().write(corpo);
		} else if (metodo.equals("DELETE")) {
			Files.delete(pasta.resolve(uuid));
			Files.deleteIfExists(pasta.resolve(uuid + ".headers"));
			troca.sendResponseHeaders(200, -1);
		} else {
			troca.sendResponseHeaders(405, -1);
		}
		troca.close();
	}

	private static void gravar(HttpExchange troca) throws IOException {
		String uuid = UUID.randomUUID().toString().replace("-", "");
		StringBuilder cabecalhos = new StringBuilder();
		for (Map.Entry<String, List<String>> h : troca.getRequestHeaders().entrySet()) {
			String nome = h.getKey().toLowerCase();
			if (nome.equals("content-type") || nome.matches("x-.+-meta-.+"))
				for (String valor : h.getValue())
					cabecalhos.append(h.getKey()).append(": ").append(valor).append('\n');
		}
		byte[] corpo = troca.getRequestBody().readAllBytes();
		try {
			Files.write(pasta.resolve(uuid), corpo);
			Files.write(pasta.resolve(uuid + ".headers"), cabecalhos.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Sem onde gravar (a pasta sumiu, por exemplo): recusa sem Content-UUID.
			troca.sendResponseHeaders(503, -1);
			return;
		}
		troca.getResponseHeaders().add("Content-UUID", uuid);
		troca.sendResponseHeaders(201, -1);
	}
}
