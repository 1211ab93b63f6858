package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * STAND-IN for the shop's servers, which can't be reached here; it is not the shop's code. An HTTP
 * server on 127.0.0.1 that answers the app's requests for any host, building each answer from the
 * data files in stubs/data: the brand and item lists of /apps/{index,watch,electronic,accessory}.php,
 * the RSS feeds /category/slider/feed/ and /category/all/feed/ (ten posts a page, ?paged=N, a page
 * past the last is a 404), the users' JSON object at /apps/login.php (a plain stand-in of a sign-in
 * service) and the image files that the data names; any other path is a 404. start() points the
 * JVM's http proxy at it, so the app's URLs reach it unchanged.
 */
public class ShopServer implements HttpHandler {

	private static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final List<String[]> brands = read("brands.tsv");
	private final List<String[]> items = read("items.tsv");
	private final List<String[]> news = read("news.tsv");
	private final List<String[]> users = read("users.tsv");
	private final Set<String> imagePaths = new HashSet<String>();

	private ShopServer() throws IOException {
		for (String[] brand : brands) {
			imagePaths.add(brand[3]);
		}
		for (String[] item : items) {
			imagePaths.add(item[4]);
		}
		for (String[] post : news) {
			imagePaths.add(post[3]);
			imagePaths.add(post[4]);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server and sends the JVM's http requests to it. */
	public static ShopServer start() throws IOException {
		ShopServer shop = new ShopServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(shop.server.getAddress().getPort()));
		return shop;
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String query = uri.getQuery() == null ? "" : uri.getQuery();
		String type = "text/xml; charset=utf-8";
		String body = null;
		byte[] bytes = null;

		if (path.matches("/apps/(index|watch|electronic|accessory)\\.php")) {
			String category = path.substring(6, path.length() - 4);
			if (query.equals("listbrands")) {
				body = brandList(category);
			} else if (query.startsWith("brand_id=")) {
				body = itemList(category, query.substring(9));
			}
		} else if (path.matches("/category/(slider|all)/feed/")) {
			int page = query.startsWith("paged=") ? Integer.parseInt(query.substring(6)) : 1;
			body = feed(uri.getHost(), path.split("/")[2], page);
		} else if (path.equals("/apps/login.php")) {
			type = "application/json; charset=utf-8";
			body = usersJson();
		} else if (imagePaths.contains(path.substring(1))) {
			type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
			bytes = resource(path.substring(1));
		}

		if (body != null) {
			bytes = body.getBytes(StandardCharsets.UTF_8);
		}
		if (bytes == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// brands.tsv: category, id, name, image
	private String brandList(String category) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><channel>");
		for (String[] brand : brands) {
			if (brand[0].equals(category)) {
				xml.append("<item>").append(element("id", brand[1])).append(element("name", brand[2]))
						.append(element("image", brand[3])).append("</item>");
			}
		}
		return xml.append("</channel>").toString();
	}

	// items.tsv: category, brand id, id, name, image, price, note, spec
	private String itemList(String category, String brandId) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><channel>");
		for (String[] item : items) {
			if (item[0].equals(category) && item[1].equals(brandId)) {
				xml.append("<item>").append(element("id", item[2])).append(element("name", item[3]))
						.append(element("image", item[4])).append(element("price", item[5]))
						.append(element("note", item[6])).append(element("spec", item[7])).append("</item>");
			}
		}
		return xml.append("</channel>").toString();
	}

	// news.tsv: feed, date (yyyy-MM-dd HH:mm, UTC), category, image, slider image, title, html
	private String feed(String host, String feed, int page) {
		List<String[]> posts = new ArrayList<String[]>();
		for (String[] post : news) {
			if (post[0].equals(feed)) {
				posts.add(post);
			}
		}
		int from = (page - 1) * PAGE_SIZE;
		if (page < 1 || from >= posts.size()) {
			return null;
		}
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		String site = "http://" + host + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>");
		for (int i = from; i < Math.min(from + PAGE_SIZE, posts.size()); i++) {
			String[] post = posts.get(i);
			String link = site + "?p=" + (news.indexOf(post) + 1);
			String date;
			try {
				date = rfc822.format(in.parse(post[1]));
			} catch (java.text.ParseException e) {
				throw new IllegalStateException("news.tsv: bad date " + post[1], e);
			}
			xml.append("<item>").append(element("title", post[5])).append(element("link", link))
					.append(element("pubDate", date)).append(element("category", post[2]))
					.append(element("content:encoded", post[6]))
					.append("<enclosure url=\"").append(escape(site + post[3])).append("\" type=\"image/png\"/>")
					.append(element("slider", site + post[4])).append(element("metaLink", link)).append("</item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	// users.tsv: user name, password
	private String usersJson() {
		StringBuilder json = new StringBuilder("{");
		for (String[] user : users) {
			json.append(json.length() > 1 ? "," : "").append(quote(user[0])).append(":").append(quote(user[1]));
		}
		return json.append("}").toString();
	}

	// An empty field is left out, as the app's checks for a missing tag expect.
	private static String element(String name, String text) {
		if (text.isEmpty()) {
			return "";
		}
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = ShopServer.class.getResourceAsStream("/stubs/" + name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}

	// Tab-separated rows; blank lines and lines starting with # are left out.
	private static List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : new String(resource(name), StandardCharsets.UTF_8).split("\n")) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\t", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stubs/data/" + name, e);
		}
		return rows;
	}
}
