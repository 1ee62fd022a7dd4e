// Stand-in for the two servers the app talks to, on 127.0.0.1:80 and, over TLS, 443 (stubs/hosts
// maps their names there): the weather API, which computes a forecast from lat/lon and today's
// date, and the resource cloud, which serves the catalogue in resources.json and draws placeholder
// art. Its TLS key is the key store that the build makes and the device trusts
// (javax.net.ssl.trustStore).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	private static final List<String> ICONS = Arrays.asList("01", "02", "03", "04", "09", "10", "11", "13", "50");
	private static final Pattern ART = Pattern.compile(
			"/api/weather_icons/(?:(backgrounds|flipclock|weathericons)/([\\w-]+)\\.png"
			+ "|weathericons/([\\w-]+)/widget_(\\d\\d)\\.png|flipclock/([\\w-]+)/flip(\\d+|_pad)\\.png"
			+ "|backgrounds/([\\w-]+)/([\\w-]+)\\.jpg)");
	private static HttpServer server;
	private static HttpsServer tlsServer;

	/** Starts the server once. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					throw e;
				}
			}
		};
		server.createContext("/", handler);
		tlsServer.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		tlsServer.setExecutor(Executors.newCachedThreadPool());
		server.start();
		tlsServer.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		if (tlsServer != null) tlsServer.stop(0);
		server = null;
		tlsServer = null;
	}

	/** The server side of TLS, keyed by the store that the device trusts. */
	public static SSLContext tls() throws IOException {
		String store = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(store)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		int status = 200;
		// The weather API, which is told where the device is, answers over TLS alone.
		if (path.equals("/api/weather/weathercaller.php") && exchange instanceof HttpsExchange) {
			Double lat = number(query, "lat");
			Double lon = number(query, "lon");
			if (lat == null || lon == null) status = 400;
			else body = weather(lat, lon, LocalDate.now()).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/api/weather_icons/resources.json")) {
			body = catalogue().getBytes(StandardCharsets.UTF_8);
		} else {
			body = art(path);
		}
		if (body == null && status == 200) status = 404;
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Double number(String query, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
		try {
			return m.find() ? Double.valueOf(m.group(1)) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The forecast: a smooth function of place and day, so other places and days differ. */
	public static String weather(double lat, double lon, LocalDate today) {
		StringBuilder daily = new StringBuilder();
		StringBuilder hourly = new StringBuilder();
		for (int d = 0; d < 14; d++) {
			LocalDate day = today.plusDays(d);
			if (d > 0) daily.append(',');
			daily.append(String.format(Locale.US,
					"{\"data\":\"%s\",\"icon\":\"%sd\",\"temp_day\":%.1f,\"temp_mor\":%.1f,\"temp_eve\":%.1f,"
					+ "\"temp_nig\":%.1f,\"pressure\":%d,\"humidity\":%d,\"wind_s\":%.1f}",
					day, icon(lat, lon, day, 12), temp(lat, lon, day, 14), temp(lat, lon, day, 8),
					temp(lat, lon, day, 19), temp(lat, lon, day, 2), pressure(lat, lon, day, 12),
					humidity(lat, lon, day, 12), wind(lat, lon, day, 12)));
			for (int h = 0; d < 5 && h < 24; h += 3) {
				if (hourly.length() > 0) hourly.append(',');
				hourly.append(String.format(Locale.US,
						"{\"date\":\"%s\",\"time\":\"%02d:00\",\"icon\":\"%s%s\",\"temp\":%.1f,\"temp_min\":%.1f,"
						+ "\"temp_max\":%.1f,\"pressure\":%d,\"humidity\":%d,\"wind_s\":%.1f}",
						day, h, icon(lat, lon, day, h), h >= 6 && h < 18 ? "d" : "n", temp(lat, lon, day, h),
						temp(lat, lon, day, h) - 1.5, temp(lat, lon, day, h) + 1.5, pressure(lat, lon, day, h),
						humidity(lat, lon, day, h), wind(lat, lon, day, h)));
			}
		}
		return String.format(Locale.US,
				"{\"weather\":{\"now\":{\"icon\":\"%sd\",\"temp\":%.1f,\"pressure\":%d,\"sunrise\":\"%s\","
				+ "\"sunset\":\"%s\",\"humidity\":%d,\"wind_s\":%.1f},\"daily\":[%s],\"hourly\":[%s]}}",
				icon(lat, lon, today, 12), temp(lat, lon, today, 12), pressure(lat, lon, today, 12),
				clock(12 - daylight(lat, today)), clock(12 + daylight(lat, today)), humidity(lat, lon, today, 12), wind(lat, lon, today, 12),
				daily, hourly);
	}

	private static double wave(double lat, double lon, LocalDate day, int hour) {
		return Math.sin(day.getDayOfYear() * 0.7 + lon * 0.1 + lat * 0.05 + hour * 0.26);
	}

	private static double temp(double lat, double lon, LocalDate day, int hour) {
		return 28 - Math.abs(lat) * 0.35 + 6 * wave(lat, lon, day, hour) - 4 * Math.cos((hour - 14) * Math.PI / 12);
	}

	private static int pressure(double lat, double lon, LocalDate day, int hour) {
		return (int) Math.round(1013 + 12 * wave(lat, lon, day, hour + 5));
	}

	private static int humidity(double lat, double lon, LocalDate day, int hour) {
		return (int) Math.round(60 + 30 * wave(lat, lon, day, hour + 9));
	}

	private static double wind(double lat, double lon, LocalDate day, int hour) {
		return 4 + 3 * wave(lat, lon, day, hour + 13);
	}

	private static String icon(double lat, double lon, LocalDate day, int hour) {
		int i = (int) Math.floor((wave(lat, lon, day, hour + 3) + 1) * 4.5);
		return ICONS.get(Math.min(i, 8));
	}

	/** Half the day's length in hours: longer in the summer of the place's hemisphere. */
	private static double daylight(double lat, LocalDate day) {
		return 6 + lat / 25 * Math.cos(2 * Math.PI * (day.getDayOfYear() - 172) / 365);
	}

	private static String clock(double hours) {
		int minutes = (int) Math.round(hours * 60);
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	private static String catalogue() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("resources.json");
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}

	/** A placeholder for each picture the catalogue names, in a colour of its own; null for others. */
	private static byte[] art(String path) throws IOException {
		Matcher m = ART.matcher(path);
		if (!m.matches()) return null;
		String category = m.group(1) != null ? m.group(1) : m.group(3) != null ? "weathericons"
				: m.group(5) != null ? "flipclock" : "backgrounds";
		String name = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3)
				: m.group(5) != null ? m.group(5) : m.group(7);
		try {
			if (!new JSONObject(catalogue()).getJSONArray(category).toString().contains("\"" + name + "\"")) return null;
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (m.group(4) != null && !ICONS.contains(m.group(4))) return null;
		if (m.group(6) != null && !m.group(6).equals("_pad") && Integer.parseInt(m.group(6)) > 59) return null;
		if (m.group(7) != null && !m.group(7).equals(m.group(8))) return null;
		// Backgrounds fill their picture; weather icons are discs, the rest squares. Backgrounds go
		// out as PNG data under their .jpg names: BitmapFactory reads either.
		boolean photo = m.group(7) != null;
		int width = photo ? 90 : 64;
		int height = photo ? 160 : 64;
		int rgb = hue((path.hashCode() & 0xffff) / 65536.0);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			pixels.write(0);
			for (int x = 0; x < width; x++) {
				boolean inside = photo || (m.group(3) != null ? (x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) <= 28 * 28
						: x >= 6 && x < 58 && y >= 6 && y < 58);
				int argb = inside ? rgb : 0;
				pixels.write(argb >> 16);
				pixels.write(argb >> 8);
				pixels.write(argb);
				pixels.write(argb >>> 24);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 6, 0, 0, 0 }).array());
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write(pixels.toByteArray());
		deflater.close();
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/** An opaque colour of the given hue (0 to 1), bright enough to show on dark and light. */
	private static int hue(double h) {
		double[] rgb = new double[3];
		for (int i = 0; i < 3; i++) {
			double k = (h * 6 + 5 - 2 * i) % 6;
			rgb[i] = 230 * (1 - 0.7 * Math.max(0, Math.min(1, Math.min(k, 4 - k))));
		}
		return 0xFF000000 | (int) rgb[0] << 16 | (int) rgb[1] << 8 | (int) rgb[2];
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
