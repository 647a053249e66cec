/*
 * Stand-in for the content server that the MIDlet browses, which cannot be had here. A small
 * working replacement on the JDK's own HTTP server: it answers every request of the program from
 * its data file (stubs/content.txt) and the request's parameters.
 *
 * Start: java stubs/ContentServer.java [port] [data file] [mail file]
 * (defaults 8917, stubs/content.txt, stubs/mail.log; the port is the one the strings file's url names)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ContentServer {

	/** One line of the data file: a main page, a list row, a record, or an image. */
	static final class Node {
		String kind, id, label;
		Node parent;
		final List<Node> children = new ArrayList<>();
		final Map<String, String> fields = new LinkedHashMap<>();
	}

	/** The page that lists the children of a node of each kind. */
	static final Map<String, String> CHILD_PAGE = Map.of("main", "mainPage", "item", "subjectsMain.mobi",
			"subject", "categories.mobi", "category", "names.mobi", "sub", "names.mobi", "name", "record.mobi");
	/** The reply field that labels a list's rows, by the page that lists them. */
	static final Map<String, String> LIST_FIELD = Map.of("mainPage", "page", "subjectsMain.mobi", "subjects",
			"categories.mobi", "categories", "names.mobi", "subs");
	/** Request parameters that name a node, the most specific first. */
	static final String[] ID_KEYS = { "recordId", "nameId", "subCategoryId", "categoryId", "subjectId", "itemId" };

	final Map<String, Node> byId = new LinkedHashMap<>();
	final Path mailFile;

	ContentServer(Path data, Path mailFile) throws IOException {
		this.mailFile = mailFile;
		List<Node> open = new ArrayList<>();
		for (String raw : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (raw.isBlank() || raw.trim().startsWith("#")) {
				continue;
			}
			int depth = (raw.length() - raw.stripLeading().length()) / 2;
			String line = raw.trim();
			if (line.matches("[A-Za-z]+=.*")) {
				int eq = line.indexOf('=');
				open.get(depth - 1).fields.put(line.substring(0, eq), line.substring(eq + 1).replace("\\n", "\n"));
				continue;
			}
			String[] parts = line.split(" ", 3);
			Node node = new Node();
			node.kind = parts[0];
			node.id = parts[1];
			node.label = parts.length > 2 ? parts[2] : "";
			while (open.size() > depth) {
				open.remove(open.size() - 1);
			}
			if (depth > 0) {
				node.parent = open.get(depth - 1);
				node.parent.children.add(node);
			}
			open.add(node);
			byId.put(node.kind.equals("main") || node.kind.equals("page") || node.kind.equals("image")
					? node.kind + ":" + node.id : node.id, node);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8917, Path.of(args.length > 1 ? args[1] : "stubs/content.txt"),
				Path.of(args.length > 2 ? args[2] : "stubs/mail.log"));
	}

	public static HttpServer start(int port, Path data, Path mailFile) throws IOException {
		ContentServer content = new ContentServer(data, mailFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				content.handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("GET")) {
			Node image = byId.get("image:" + path.substring(path.indexOf("/images/") + 8));
			if (image == null || !path.contains("/images/")) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "image/png", png(image));
			}
			return;
		}
		Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String file = path.substring(path.lastIndexOf('/') + 1);
		Map<String, Object> reply = new LinkedHashMap<>();
		if (file.startsWith("mainPage")) {
			mainPage(file, reply);
		} else if (file.startsWith("help") || file.startsWith("about")) {
			record(byId.get("page:" + (file.startsWith("help") ? "help" : "about")), reply);
			reply.computeIfPresent("data", (key, text) -> text.toString().replace("${midletname}", params.getOrDefault("midletname", "")));
		} else if (file.equals("search.mobi")) {
			search(params.getOrDefault("search", ""), reply);
		} else if (file.equals("mail.mobi")) {
			mail(params, reply);
		} else {
			Node node = chosen(params);
			if (node == null || !CHILD_PAGE.get(node.kind).equals(file)) {
				reply.put("errorMessage", "Unknown id");
			} else if (file.equals("record.mobi")) {
				record(node, reply);
			} else {
				list(node, file, reply);
			}
		}
		send(exchange, 200, "text/xml; charset=UTF-8", xml(reply));
	}

	void mainPage(String file, Map<String, Object> reply) {
		String number = file.replaceAll("\\D", "");
		Node page = byId.get("main:" + number);
		if (page == null) {
			reply.put("errorMessage", "Unknown page");
			return;
		}
		list(page, "mainPage", reply);
		if (byId.containsKey("main:" + (Integer.parseInt(number) + 1))) {
			reply.put("nextList", "true");
		}
		Node update = byId.get("page:update");
		if (update != null) {
			reply.put("update", update.label);
			reply.put("updateurl", update.fields.get("url"));
		}
	}

	Node chosen(Map<String, String> params) {
		for (String key : ID_KEYS) {
			if (params.containsKey(key)) {
				Node node = byId.get(params.get(key));
				return node == null || node.kind.equals("main") ? null : node;
			}
		}
		return null;
	}

	/** The node's children as rows: labels, ids, and the page that the rows lead to. */
	void list(Node node, String file, Map<String, Object> reply) {
		List<String> labels = new ArrayList<>(), ids = new ArrayList<>();
		String rowKind = node.children.isEmpty() ? "name" : node.children.get(0).kind;
		for (Node child : node.children) {
			labels.add(child.label);
			ids.add(child.id);
		}
		reply.put(rowKind.equals("name") && !file.equals("mainPage") ? "names" : LIST_FIELD.get(file), labels);
		reply.put("ids", ids);
		reply.put("next", CHILD_PAGE.get(rowKind));
	}

	void record(Node node, Map<String, Object> reply) {
		reply.put("pageTitle", node.label);
		reply.put("recordId", node.id);
		reply.putAll(node.fields);
		markup(node.fields.getOrDefault("data", ""), reply);
	}

	static final Pattern TAG = Pattern.compile("\\{(/?)(b|i|a|fn|note|img)(?: ([^}]*))?\\}");

	/**
	 * Takes the inline markup out of a record's text and sends it as offset lists, an end past the
	 * spaces that follow its run: {b}..{/b} bold, {i}..{/i} italic, {a id}..{/a} a link to record
	 * id, {fn}..{/fn} a footnote reference whose body starts at the matching {note}, {img name} an
	 * image row.
	 */
	static void markup(String source, Map<String, Object> reply) {
		StringBuilder text = new StringBuilder();
		Map<String, List<String>> lists = new LinkedHashMap<>();
		Matcher tag = TAG.matcher(source);
		int last = 0;
		while (tag.find()) {
			text.append(source, last, tag.start());
			last = tag.end();
			String side = tag.group(1).isEmpty() ? "start" : "end", name = tag.group(2), argument = tag.group(3);
			// A run's end takes in the spaces after it, as the program draws each span trimmed
			String rest = source.substring(last);
			String at = String.valueOf(text.length() + (side.equals("end") ? rest.length() - rest.replaceFirst("^ +", "").length() : 0));
			switch (name) {
			case "b" -> add(lists, side + "BOLD", at);
			case "i" -> add(lists, side + "ITALIC", at);
			case "fn" -> add(lists, side + "FN", at);
			case "note" -> add(lists, "startscroll", at);
			case "a" -> {
				add(lists, side + "a", at);
				if (argument != null) {
					add(lists, "linkUps", argument);
				}
			}
			default -> {
				add(lists, "startimg", at);
				add(lists, "images", argument);
			}
			}
		}
		reply.put("data", text.append(source.substring(last)).toString());
		lists.forEach((key, values) -> reply.put(key, String.join(",", values)));
	}

	void search(String text, Map<String, Object> reply) {
		List<String> labels = new ArrayList<>(), ids = new ArrayList<>();
		for (Node node : byId.values()) {
			if (node.kind.equals("name") && node.label.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				labels.add(node.label);
				ids.add(node.id);
			}
		}
		reply.put("names", labels);
		reply.put("ids", ids);
	}

	void mail(Map<String, String> params, Map<String, Object> reply) throws IOException {
		String address = params.getOrDefault("address", "");
		if (address.indexOf('@') < 1) {
			reply.put("errorMessage", "Invalid address");
			return;
		}
		String line = address + "\t" + params.get("subject") + "\n";
		Files.writeString(mailFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		reply.put("status", "sent");
	}

	static void add(Map<String, List<String>> lists, String key, String value) {
		lists.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Form body as the program sends it: only %XX escapes, no '+' for space. */
	static Map<String, String> form(String body) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	static String unescape(String value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length()) {
				out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** One root element whose children are text-only fields; a list repeats its field. */
	static byte[] xml(Map<String, Object> reply) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reply>\n");
		for (Map.Entry<String, Object> field : reply.entrySet()) {
			List<?> values = field.getValue() instanceof List ? (List<?>) field.getValue() : List.of(field.getValue());
			for (Object value : values) {
				out.append('<').append(field.getKey()).append('>').append(escape(value.toString()))
						.append("</").append(field.getKey()).append(">\n");
			}
		}
		return out.append("</reply>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A blank one-colour PNG of the size and colour that the image's line gives ("176x30 #3366cc"). */
	static byte[] png(Node image) throws IOException {
		String[] spec = image.label.split(" ");
		String[] size = spec[0].split("x");
		BufferedImage picture = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = picture.createGraphics();
		g.setColor(Color.decode(spec[1]));
		g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
