// Stand-in for the app's data server (Constants.HOST), which can't be had here: not the real server.
// Plain JDK. Start: java stubs/ServidorDatos.java PORT FOLDER
// The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; it answers by the last path segment:
//   guardaMuestreo: keeps the posted record in FOLDER/<imei>_<id_bd_cel>.txt, a "name=value" line a field
//   uploadFile:     keeps the posted file in FOLDER/<imei>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorDatos {

	public static void main(String[] args) throws IOException {
		HttpServer server = iniciar(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ServidorDatos (stand-in data server) on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer iniciar(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> atender(ex, folder));
		server.start();
		return server;
	}

	static void atender(HttpExchange ex, File folder) throws IOException {
		String path = ex.getRequestURI().getPath();
		String accion = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = ex.getRequestBody().readAllBytes();
		String detalle;
		boolean exito = false;
		if (accion.equals("guardaMuestreo")) {
			// the fields as posted, in order, a "name=value" line each; imei and id_bd_cel as first posted
			List<String> lineas = new ArrayList<>();
			Map<String, String> registro = new HashMap<>();
			for (String par : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
				int eq = par.indexOf('=');
				if (eq < 1) continue;
				String nombre = URLDecoder.decode(par.substring(0, eq), StandardCharsets.UTF_8);
				String valor = URLDecoder.decode(par.substring(eq + 1), StandardCharsets.UTF_8);
				lineas.add(nombre + "=" + valor);
				registro.putIfAbsent(nombre, valor);
			}
			String id = registro.getOrDefault("id_bd_cel", "");
			detalle = lineas.size() + " fields, imei " + registro.get("imei") + ", id_bd_cel " + id;
			if (id.matches("-?\\d+")) {
				Files.write(new File(folder, registro.get("imei") + "_" + id + ".txt").toPath(), lineas, StandardCharsets.UTF_8);
				exito = true;
			}
		} else if (accion.equals("uploadFile")) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			String imei = null;
			byte[] archivo = null;
			if (b.find()) {
				// each part: headers, a blank line, its content, then CRLF and the next delimiter
				String texto = new String(body, StandardCharsets.ISO_8859_1);
				String delim = "--" + b.group(1);
				for (String parte : texto.split(Pattern.quote("\r\n" + delim))) {
					int sep = parte.indexOf("\r\n\r\n");
					if (sep < 0) continue;
					Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(parte.substring(0, sep));
					String contenido = parte.substring(sep + 4);
					if (!n.find()) continue;
					if (n.group(1).equals("imei")) imei = contenido;
					else if (parte.substring(0, sep).contains("filename=")) archivo = contenido.getBytes(StandardCharsets.ISO_8859_1);
				}
			}
			detalle = "imei " + imei + ", file " + (archivo == null ? "none" : archivo.length + " bytes");
			if (imei != null && !imei.isEmpty() && archivo != null && archivo.length > 0) {
				Files.write(new File(folder, imei).toPath(), archivo);
				exito = true;
			}
		} else {
			System.out.println(ex.getRequestMethod() + " " + accion + " -> 404");
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String respuesta = "{\"success\":" + (exito ? 1 : 0) + "}";
		System.out.println(ex.getRequestMethod() + " " + accion + ": " + detalle + " -> " + respuesta);
		byte[] out = respuesta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
