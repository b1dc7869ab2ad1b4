/*
 * Stand-in for the slide server (PMA.Start, PMA.Core and the cloud sign-in) that the extension talks to.
 * It serves the image files of a local folder over the HTTP API that network.Core and the tree pages call; for local runs
 * and tests only, not part of the plug-in.
 */
package slideserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SlideServer {

	/** Session id that is always accepted (the local PMA.Start way, no login). */
	public static final String LITE_SESSION = "pma.core.lite";

	private static final String JSON = "application/json; charset=utf-8";
	private static final String[] BAND_NAMES = { "Red", "Green", "Blue" };

	private final Path root;
	private final Map<String, String> users;
	private final String version;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);

	/** Reply of a request handler: status, content type and body. */
	private record Reply(int status, String type, byte[] body) {
		static Reply json(int status, Object value) {
			String text = value instanceof String s ? JSONObject.quote(s) : String.valueOf(value);
			return new Reply(status, JSON, text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(Object value) {
			return json(200, value);
		}

		static Reply message(int status, String message) {
			return json(status, new JSONObject().put("Message", message));
		}
	}

	/** Thrown to answer with an error message. */
	private static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private SlideServer(Path slidesFolder, int port, Map<String, String> users, String version) throws IOException {
		this.root = slidesFolder.toAbsolutePath().normalize();
		this.users = new HashMap<>(users);
		this.version = version;
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on the given port (0 = a free port) serving the slides under the folder. */
	public static SlideServer start(Path slidesFolder, int port, Map<String, String> users, String version)
			throws IOException {
		return new SlideServer(slidesFolder, port, users, version);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Arguments: slides folder, port, users as name:password, optionally the version to report. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: SlideServer <slides folder> <port> <user:password>... [version]");
			System.exit(1);
		}
		Map<String, String> users = new LinkedHashMap<>();
		String version = "3.0.2";
		for (int i = 2; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			if (colon < 0) {
				version = args[i];
			} else {
				users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
			}
		}
		SlideServer s = start(Paths.get(args[0]), Integer.parseInt(args[1]), users, version);
		System.out.println("Slide server stand-in " + version + " listening on http://localhost:" + s.getPort()
				+ "/ serving " + s.root);
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			if (ex.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
				reply = new Reply(204, null, null);
			} else {
				reply = route(ex.getRequestURI().getPath(), params(ex), ex);
			}
		} catch (HttpError e) {
			reply = Reply.message(e.status, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.message(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		ex.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
		if (reply.body() == null) {
			ex.sendResponseHeaders(reply.status(), -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", reply.type());
			ex.sendResponseHeaders(reply.status(), reply.body().length);
			ex.getResponseBody().write(reply.body());
		}
		ex.close();
	}

	/** Query string parameters, plus the form-encoded body of a POST. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), map);
		if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
			try (InputStream in = ex.getRequestBody()) {
				parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), map);
			}
		}
		return map;
	}

	private static void parseForm(String form, Map<String, String> map) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Routes on the end of the path, whatever prefix comes before it. */
	private Reply route(String path, Map<String, String> p, HttpExchange ex) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.endsWith("/api/json/" + name)) {
			switch (name) {
			case "GetVersionInfo":
				return Reply.json(version);
			case "Authenticate":
				return authenticate(p, null);
			case "CloudSignIn":
				String host = ex.getRequestHeaders().getFirst("Host");
				return authenticate(p, "http://" + (host != null ? host : "localhost:" + getPort()) + "/my/");
			case "DeAuthenticate":
				return Reply.json(sessions.remove(p.getOrDefault("sessionID", "")));
			case "Ping":
				return Reply.json(isSession(p.get("sessionID")));
			default:
				checkSession(p);
				return api(name, p);
			}
		}
		if (path.endsWith("/thumbnail")) {
			checkSession(p);
			BufferedImage image = load(slide(p)).image();
			double scale = Math.min(200.0 / image.getWidth(), 200.0 / image.getHeight());
			return png(scaleCrop(image, 0, 0, image.getWidth(), image.getHeight(), scale));
		}
		if (path.endsWith("/region")) {
			checkSession(p);
			return png(region(load(slide(p)), p));
		}
		if (path.endsWith("/Viewer/index.htm")) {
			checkSession(p);
			return viewer(p);
		}
		throw new HttpError(404, "Not found");
	}

	private Reply api(String name, Map<String, String> p) throws Exception {
		switch (name) {
		case "GetRootDirectories":
			return Reply.json(new JSONArray(list(root, true)));
		case "GetDirectories":
			return Reply.json(new JSONArray(list(folder(p.get("path")), true)));
		case "GetSlides":
			return Reply.json(new JSONArray(list(folder(p.get("path")), false)));
		case "GetSlideInfo":
			return Reply.json(slideInfo(slide(p)));
		case "GetBarcodeText":
			return Reply.json(barcode(slide(p)));
		case "GetFingerprint":
			return Reply.json(HexFormat.of().formatHex(
					MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(slide(p)))));
		case "Search":
			return Reply.json(new JSONArray(search(p.get("by"), p.getOrDefault("value", ""))));
		case "GetAnnotations":
			return Reply.json(readAnnotations(slide(p)));
		case "ClearAnnotations":
			return Reply.json(clearAnnotations(slide(p), Integer.parseInt(p.get("layerID"))));
		case "AddAnnotation":
			return Reply.json(new JSONObject().put("AnnotationID", addAnnotation(slide(p), p)));
		default:
			throw new HttpError(404, "Not found");
		}
	}

	// ---- sessions ----

	private Reply authenticate(Map<String, String> p, String serverUrl) {
		String user = p.get("username");
		String password = users.get(user);
		if (user == null || password == null || !password.equals(p.get("password"))) {
			return Reply.json(new JSONObject().put("Success", false).put("Reason", "Invalid username or password"));
		}
		String id = UUID.randomUUID().toString();
		sessions.add(id);
		JSONObject o = new JSONObject().put("Success", true).put("SessionId", id);
		return Reply.json(serverUrl == null ? o.put("Username", user) : o.put("ServerUrl", serverUrl));
	}

	private boolean isSession(String id) {
		return id != null && (id.equals(LITE_SESSION) || sessions.contains(id));
	}

	private void checkSession(Map<String, String> p) {
		if (!isSession(p.get("sessionID"))) {
			throw new HttpError(403, "Invalid session");
		}
	}

	// ---- folders and slides ----

	private static boolean isSlideFile(Path f) {
		String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
		// Only these common image extensions count as slides, and load reads each file whole
		// through ImageIO, whereas PMA.core also serves whole-slide image formats.
		return Files.isRegularFile(f) && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
				|| n.endsWith(".bmp") || n.endsWith(".gif") || n.endsWith(".tif") || n.endsWith(".tiff"));
	}

	/** Relative path with "/" separators, e.g. "cases/tissue.png". */
	private String rel(Path f) {
		return root.relativize(f).toString().replace('\\', '/');
	}

	/** A path under the slides folder, or null if it points outside it. */
	private Path inside(String relative) {
		Path f = root.resolve(relative == null ? "" : relative.replaceAll("^/+", "")).normalize();
		return f.startsWith(root) ? f : null;
	}

	private Path folder(String relative) {
		Path f = inside(relative);
		return f != null && Files.isDirectory(f) ? f : null;
	}

	/** Sorted relative paths of the sub-folders (or slides) directly in a folder; empty if no folder. */
	private List<String> list(Path dir, boolean folders) throws IOException {
		List<String> out = new ArrayList<>();
		if (dir == null) {
			return out;
		}
		try (Stream<Path> s = Files.list(dir)) {
			s.filter(f -> folders ? Files.isDirectory(f) : isSlideFile(f)).sorted().forEach(f -> out.add(rel(f)));
		}
		return out;
	}

	private List<Path> allSlides() throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(SlideServer::isSlideFile).sorted().toList();
		}
	}

	private static String uid(String relativePath) throws Exception {
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(relativePath.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(sha1).substring(0, 16);
	}

	/** The slide named by pathOrUid (a path or a UID); 404 if there is none. */
	private Path slide(Map<String, String> p) throws Exception {
		String key = p.get("pathOrUid");
		if (key != null) {
			Path f = inside(key);
			if (f != null && isSlideFile(f)) {
				return f;
			}
			for (Path s : allSlides()) {
				if (uid(rel(s)).equalsIgnoreCase(key)) {
					return s;
				}
			}
		}
		throw new HttpError(404, "Slide not found");
	}

	/**
	 * A slide's image and its number of channels. A grey or colour image is one channel (its whole image); the
	 * pages of a multi-page TIFF are its channels, page i shown as colour band i (red, green, blue).
	 */
	private record Slide(BufferedImage image, int channels) {
	}

	private static Slide load(Path f) throws IOException {
		List<BufferedImage> pages = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(f.toFile())) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("Unreadable image " + f);
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			for (int i = 0; i < reader.getNumImages(true); i++) {
				pages.add(reader.read(i));
			}
			reader.dispose();
		}
		if (pages.size() == 1) {
			return new Slide(oneOrThreeBands(pages.get(0)), 1);
		}
		BufferedImage img = new BufferedImage(pages.get(0).getWidth(), pages.get(0).getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int b = 0; b < Math.min(3, pages.size()); b++) {
			BufferedImage page = pages.get(b);
			for (int y = 0; y < Math.min(img.getHeight(), page.getHeight()); y++) {
				for (int x = 0; x < Math.min(img.getWidth(), page.getWidth()); x++) {
					img.getRaster().setSample(x, y, b, page.getRaster().getSample(x, y, 0));
				}
			}
		}
		return new Slide(img, pages.size());
	}

	/** The image as a grey image (one band) or an RGB image (three bands). */
	private static BufferedImage oneOrThreeBands(BufferedImage img) {
		boolean grey = img.getRaster().getNumBands() == 1 && !(img.getColorModel() instanceof IndexColorModel);
		int type = grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		if (img.getType() == type) {
			return img;
		}
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return out;
	}

	private JSONObject slideInfo(Path f) throws Exception {
		Slide slide = load(f);
		BufferedImage img = slide.image();
		JSONArray channels = new JSONArray();
		int n = slide.channels();
		for (int i = 0; i < n; i++) {
			String name = n > 1 ? (i < 3 ? BAND_NAMES[i] : "Channel " + i)
					: img.getType() == BufferedImage.TYPE_BYTE_GRAY ? "Gray" : "RGB";
			channels.put(new JSONObject().put("ChannelID", i).put("Name", name));
		}
		return new JSONObject()
				.put("Filename", rel(f))
				.put("Width", img.getWidth())
				.put("Height", img.getHeight())
				.put("UID", uid(rel(f)))
				.put("PhysicalSize", Files.size(f))
				.put("Channels", channels);
	}

	private static Path sidecar(Path slide, String suffix) {
		return slide.resolveSibling(slide.getFileName() + suffix);
	}

	private static String barcode(Path slide) throws IOException {
		Path f = sidecar(slide, ".barcode.txt");
		return Files.exists(f) ? Files.readString(f).trim() : "";
	}

	private List<String> search(String by, String value) throws IOException {
		String needle = value.toLowerCase(Locale.ROOT);
		List<String> out = new ArrayList<>();
		for (Path s : allSlides()) {
			String text = "barcode".equals(by) ? barcode(s) : s.getFileName().toString();
			if (text.toLowerCase(Locale.ROOT).contains(needle)) {
				out.add(rel(s));
			}
		}
		return out;
	}

	// ---- annotations (sidecar <slide>.annotations.json) ----

	private synchronized JSONArray readAnnotations(Path slide) throws IOException {
		Path f = sidecar(slide, ".annotations.json");
		return Files.exists(f) ? new JSONArray(Files.readString(f)) : new JSONArray();
	}

	private synchronized void writeAnnotations(Path slide, JSONArray records) throws IOException {
		Files.writeString(sidecar(slide, ".annotations.json"), records.toString(2) + "\n");
	}

	private synchronized int clearAnnotations(Path slide, int layerId) throws IOException {
		JSONArray records = readAnnotations(slide);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).optInt("LayerID", -1) != layerId) {
				kept.put(records.getJSONObject(i));
			}
		}
		int removed = records.length() - kept.length();
		if (removed > 0) {
			writeAnnotations(slide, kept);
		}
		return removed;
	}

	private synchronized int addAnnotation(Path slide, Map<String, String> p) throws IOException {
		JSONArray records = readAnnotations(slide);
		int id = 0;
		for (int i = 0; i < records.length(); i++) {
			id = Math.max(id, records.getJSONObject(i).optInt("AnnotationID", 0));
		}
		id++;
		records.put(new JSONObject()
				.put("AnnotationID", id)
				.put("Image", rel(slide))
				.put("LayerID", Integer.parseInt(p.getOrDefault("layerID", "1")))
				.put("Classification", p.getOrDefault("classification", ""))
				.put("Notes", p.getOrDefault("notes", ""))
				.put("Color", p.getOrDefault("color", ""))
				.put("Geometry", p.getOrDefault("geometry", "")));
		writeAnnotations(slide, records);
		return id;
	}

	// ---- images ----

	/** The crop (x, y, w, h) of the image, resized by scale (outside the image stays black). */
	private static BufferedImage scaleCrop(BufferedImage img, int x, int y, int w, int h, double scale) {
		int ow = Math.max(1, (int) Math.round(w * scale));
		int oh = Math.max(1, (int) Math.round(h * scale));
		BufferedImage out = new BufferedImage(ow, oh, img.getType());
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.scale((double) ow / w, (double) oh / h);
		g.drawImage(img, -x, -y, null);
		g.dispose();
		return out;
	}

	private static BufferedImage region(Slide slide, Map<String, String> p) {
		BufferedImage img = slide.image();
		int x = Integer.parseInt(p.getOrDefault("x", "0"));
		int y = Integer.parseInt(p.getOrDefault("y", "0"));
		int w = Integer.parseInt(p.getOrDefault("width", String.valueOf(img.getWidth() - x)));
		int h = Integer.parseInt(p.getOrDefault("height", String.valueOf(img.getHeight() - y)));
		double scale = Double.parseDouble(p.getOrDefault("scale", "1"));
		BufferedImage out = channels(scaleCrop(img, x, y, w, h, scale), p.get("channels"), slide.channels());
		if (Boolean.parseBoolean(p.get("drawScaleBar"))) {
			drawScaleBar(out, scale);
		}
		return out;
	}

	/** Keeps only the listed channels' bands of a slide of several channels; a single band gives a grey image of it. */
	private static BufferedImage channels(BufferedImage img, String list, int channelCount) {
		if (list == null || list.isBlank() || channelCount == 1) {
			return img;
		}
		boolean[] keep = new boolean[3];
		int count = 0;
		int only = 0;
		for (String c : list.split(",")) {
			int id = Integer.parseInt(c.trim());
			if (id >= 0 && id < 3 && !keep[id]) {
				keep[id] = true;
				count++;
				only = id;
			}
		}
		if (count == 3) {
			return img;
		}
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(),
				count == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		for (int yy = 0; yy < img.getHeight(); yy++) {
			for (int xx = 0; xx < img.getWidth(); xx++) {
				int rgb = img.getRGB(xx, yy);
				if (count == 1) {
					out.getRaster().setSample(xx, yy, 0, (rgb >> (16 - 8 * only)) & 0xFF);
				} else {
					int v = 0;
					for (int b = 0; b < 3; b++) {
						v |= keep[b] ? rgb & (0xFF << (16 - 8 * b)) : 0;
					}
					out.setRGB(xx, yy, v);
				}
			}
		}
		return out;
	}

	/** Bar of about a fifth of the width at the bottom left, labelled with its length in full-resolution pixels. */
	private static void drawScaleBar(BufferedImage img, double scale) {
		int bar = Math.max(1, img.getWidth() / 5);
		int full = (int) Math.round(bar / scale);
		int fontSize = Math.max(8, Math.min(24, img.getHeight() / 20));
		int margin = Math.max(2, fontSize / 2);
		int barY = img.getHeight() - margin - Math.max(2, fontSize / 4);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
		g.setColor(Color.BLACK);
		g.fillRect(0, barY - fontSize - margin, bar + 2 * margin, img.getHeight() - (barY - fontSize - margin));
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(Math.max(2, fontSize / 4)));
		g.drawLine(margin, barY, margin + bar, barY);
		g.drawString(full + " px", margin, barY - margin / 2 - 1);
		g.dispose();
	}

	private static Reply png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	private Reply viewer(Map<String, String> p) throws Exception {
		Path f = slide(p);
		BufferedImage img = load(f).image();
		double scale = Math.min(1000.0 / img.getWidth(), 1000.0 / img.getHeight());
		String src = "../region?sessionID=" + URLEncoder.encode(p.get("sessionID"), StandardCharsets.UTF_8)
				+ "&pathOrUid=" + URLEncoder.encode(rel(f), StandardCharsets.UTF_8)
				+ "&x=0&y=0&width=" + img.getWidth() + "&height=" + img.getHeight() + "&scale=" + scale;
		String title = rel(f).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
				+ "<body><h1>" + title + "</h1>\n<img src=\"" + src.replace("&", "&amp;") + "\" alt=\"" + title
				+ "\"></body></html>\n";
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
