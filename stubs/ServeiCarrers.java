/*
 * Stand-in for the taxi company's address web service (ConsultaCallesJSON), which can't be had here.
 * It answers the SOAP requests that AddressView and MapsActivity send, from the towns and streets of
 * stubs/carrers.csv, with a JSON array of calle objects. Run: java stubs/ServeiCarrers.java [port] [path] [data]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServeiCarrers {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String path = args.length > 1 ? args[1] : "/TaxiclickService.svc";
		Path dades = Paths.get(args.length > 2 ? args[2] : "stubs/carrers.csv");
		start(port, path, dades);
		System.out.println("ServeiCarrers: http://127.0.0.1:" + port + path);
	}

	public static HttpServer start(int port, String path, Path dades) throws IOException {
		List<String[]> carrers = new ArrayList<>();
		for (String linia : Files.readAllLines(dades, StandardCharsets.UTF_8)) {
			if (!linia.isBlank() && !linia.startsWith("#")) {
				carrers.add(linia.split(";"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			int status = 404;
			String resposta = "Not found";
			if (exchange.getRequestURI().getPath().equals(path)) {
				status = 200;
				resposta = consulta(carrers, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String consulta(List<String[]> carrers, String peticio) {
		Map<String, String> calle = new HashMap<>();
		Matcher camps = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(peticio.substring(Math.max(0, peticio.indexOf("<calle>"))));
		while (camps.find()) {
			String valor = camps.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
			calle.put(camps.group(1), valor.equals("null") ? "" : valor.trim());
		}
		String carrer = calle.getOrDefault("NombreCalle", "");
		String poblacio = calle.getOrDefault("NombrePoblacion", "");
		String ctc = calle.getOrDefault("ctc", "");
		String id = calle.getOrDefault("IdCartCalle", "");
		String numero = calle.getOrDefault("NumeroCalle", "");
		List<String> resultats = new ArrayList<>();
		if (carrer.isEmpty() && id.isEmpty() && !poblacio.isEmpty()) {
			//poblacions
			Set<String> vistes = new HashSet<>();
			for (String[] c : carrers) {
				if (conte(c[1], poblacio) && vistes.add(c[2])) {
					resultats.add(json("", "", c[1], c[2], c[3], "", "", ""));
				}
			}
		} else if (carrer.isEmpty() && id.isEmpty()) {
			//el carrer mes proper al punt
			String[] proper = null;
			double minim = Double.MAX_VALUE;
			if (!calle.getOrDefault("Lat", "").isEmpty() && !calle.getOrDefault("Lng", "").isEmpty()) {
				double lat = Double.parseDouble(calle.get("Lat"));
				double lng = Double.parseDouble(calle.get("Lng"));
				for (String[] c : carrers) {
					double dLat = Double.parseDouble(c[5]) - lat;
					double dLng = (Double.parseDouble(c[6]) - lng) * Math.cos(Math.toRadians(lat));
					double distancia = dLat * dLat + dLng * dLng;
					if (distancia < minim) {
						minim = distancia;
						proper = c;
					}
				}
			}
			if (proper != null) {
				resultats.add(json(proper[0], "", proper[1], proper[2], proper[3], proper[4], proper[5], proper[6]));
			}
		} else {
			//carrers de la poblacio, o el carrer amb IdCartCalle
			for (String[] c : carrers) {
				boolean poblacioOk = conte(c[1], poblacio) && (ctc.isEmpty() || c[2].equals(ctc));
				if (id.isEmpty() ? poblacioOk && conte(c[0], carrer) : c[4].equals(id)) {
					resultats.add(json(c[0], numero, c[1], c[2], c[3], c[4], c[5], c[6]));
				}
			}
		}
		return "[" + String.join(",", resultats) + "]";
	}

	private static boolean conte(String nom, String text) {
		return normalitza(nom).contains(normalitza(text));
	}

	private static String normalitza(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	private static String json(String... v) {
		String[] claus = {"NombreCalle", "NumeroCalle", "NombrePoblacion", "ctc", "ctryc", "IdCartCalle", "Lat", "Lng"};
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < claus.length; i++) {
			json.append(i > 0 ? "," : "").append('"').append(claus[i]).append("\":\"")
				.append(v[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return json.append("}").toString();
	}
}
