/*
 * Answers a few Google Drive v2 and Calendar v3 REST calls from a loopback HttpServer. handle
 * checks the Authorization header, folds an item id in the path into {id}, and dispatches on
 * method plus path, sending JSON or a Google-style error body. Drive reads come from the folder,
 * and calendars and events live in memory until stop.
 */
package googleapis;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Drive (v2) and Calendar (v3) servers, for one signed-in account, on
 * 127.0.0.1. Drive lists and serves the files of a folder; Calendar keeps calendars and events in
 * memory, starting with the account's primary calendar. Every call must carry a Bearer token.
 * By hand: main(folder, port[, account]); the app's pref "apiRootUrl" then points at url().
 */
public class GoogleApiServer {

	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
	private static final Pattern ITEM = Pattern.compile("(calendar/v3/users/me/calendarList|calendar/v3/calendars|drive/v2/files)/([^/]+)(.*)");
	private static final Pattern TITLE_CONTAINS = Pattern.compile("title contains '((?:[^'\\\\]|\\\\.)*)'");

	private final HttpServer server;
	private final File folder;
	private final Map<String, CalendarListEntry> calendars = new LinkedHashMap<>();
	private final Map<String, List<Event>> events = new HashMap<>();
	private int lastId;

	private GoogleApiServer(File folder, int port, String account) throws IOException {
		this.folder = folder;
		calendars.put(account, new CalendarListEntry().setId(account).setSummary(account)
				.setPrimary(true).setAccessRole("owner").setTimeZone("UTC"));
		events.put(account, new ArrayList<>());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a server on the port (0: a free one) for the account, serving the folder's files. */
	public static GoogleApiServer start(File folder, int port, String account) throws IOException {
		GoogleApiServer api = new GoogleApiServer(folder, port, account);
		api.server.start();
		return api;
	}

	/** The root URL to save as the pref "apiRootUrl". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GoogleApiServer api = start(new File(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? args[2] : "owner@mail.example");
		System.out.println("Google API stand-in at " + api.url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-empty Bearer token passes here, whereas Google's servers also check that the
			// token is valid.
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
				error(exchange, 401, "Login Required");
				return;
			}
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			String path = exchange.getRequestURI().getPath().substring(1), id = null;
			Matcher item = ITEM.matcher(path);
			if (item.matches()) {
				id = item.group(2);
				path = item.group(1) + "/{id}" + item.group(3);
			}
			String call = exchange.getRequestMethod() + " " + path;
			switch (call) {
				case "GET drive/v2/files":
					driveList(exchange, query.get("q"));
					break;
				case "GET drive/v2/files/{id}":
					driveGet(exchange, id, "media".equals(query.get("alt")));
					break;
				case "GET calendar/v3/users/me/calendarList":
					calendarList(exchange, query);
					break;
				case "GET calendar/v3/users/me/calendarList/{id}":
					send(exchange, calendar(id));
					break;
				case "PUT calendar/v3/users/me/calendarList/{id}":
					send(exchange, updateCalendar(calendar(id), read(exchange, CalendarListEntry.class),
							"true".equals(query.get("colorRgbFormat"))));
					break;
				case "POST calendar/v3/calendars":
					send(exchange, insertCalendar(read(exchange, Calendar.class)));
					break;
				case "POST calendar/v3/calendars/{id}/events":
					send(exchange, insertEvent(calendar(id).getId(), read(exchange, Event.class)));
					break;
				case "GET calendar/v3/calendars/{id}/events":
					listEvents(exchange, calendar(id).getId(), query);
					break;
				default:
					error(exchange, 404, "Not Found");
			}
		} catch (NotFound e) {
			error(exchange, 404, "Not Found");
		} catch (IllegalArgumentException e) {
			error(exchange, 400, e.getMessage());
		}
	}

	private void driveList(HttpExchange exchange, String q) throws IOException {
		String contains = "";
		if (q != null) {
			Matcher m = TITLE_CONTAINS.matcher(q.trim());
			// Only a single title contains clause is accepted and anything else gives 400, whereas
			// Drive v2 takes its full query language.
			if (!m.matches()) throw new IllegalArgumentException("Invalid query");
			contains = m.group(1).replaceAll("\\\\(.)", "$1");
		}
		List<com.google.api.services.drive.model.File> items = new ArrayList<>();
		File[] files = folder.listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile() && file.getName().contains(contains)) items.add(driveFile(file));
		send(exchange, new FileList().setItems(items));
	}

	private com.google.api.services.drive.model.File driveFile(File file) {
		// The id is the file name here, where Drive gives opaque ids.
		return new com.google.api.services.drive.model.File().setId(file.getName()).setTitle(file.getName())
				.setFileSize(file.length()).setModifiedDate(new DateTime(file.lastModified()))
				.setDownloadUrl(url() + "drive/v2/files/" + file.getName() + "?alt=media");
	}

	private void driveGet(HttpExchange exchange, String id, boolean media) throws IOException {
		File file = new File(folder, id);
		if (id.contains(File.separator) || !file.isFile()) throw new NotFound();
		if (!media) {
			send(exchange, driveFile(file));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void calendarList(HttpExchange exchange, Map<String, String> query) throws IOException {
		List<CalendarListEntry> all = new ArrayList<>(calendars.values());
		// The page token is a plain list index here, unlike Google's opaque tokens.
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int to = Math.min(all.size(), from + Integer.parseInt(query.getOrDefault("maxResults", "100")));
		send(exchange, new CalendarList().setItems(all.subList(Math.min(from, to), to))
				.setNextPageToken(to < all.size() ? String.valueOf(to) : null));
	}

	private CalendarListEntry calendar(String id) {
		CalendarListEntry entry = calendars.get(id);
		if (entry == null) throw new NotFound();
		return entry;
	}

	private CalendarListEntry updateCalendar(CalendarListEntry old, CalendarListEntry entry, boolean rgb) {
		entry.setId(old.getId()).setPrimary(old.getPrimary()).setAccessRole(old.getAccessRole());
		// Without colorRgbFormat the RGB colours are not written.
		if (!rgb) entry.setBackgroundColor(old.getBackgroundColor()).setForegroundColor(old.getForegroundColor());
		calendars.put(old.getId(), entry);
		return entry;
	}

	private Calendar insertCalendar(Calendar calendar) {
		if (calendar.getSummary() == null) throw new IllegalArgumentException("Missing summary");
		calendar.setId("c" + (++lastId) + "@group.calendar.local");
		calendars.put(calendar.getId(), new CalendarListEntry().setId(calendar.getId())
				.setSummary(calendar.getSummary()).setTimeZone(calendar.getTimeZone()).setAccessRole("owner"));
		events.put(calendar.getId(), new ArrayList<>());
		return calendar;
	}

	private Event insertEvent(String calendarId, Event event) {
		if (event.getStart() == null || event.getEnd() == null) throw new IllegalArgumentException("Missing time");
		event.setId("e" + (++lastId)).setStatus("confirmed").setCreated(new DateTime(System.currentTimeMillis()));
		events.get(calendarId).add(event);
		return event;
	}

	private void listEvents(HttpExchange exchange, String calendarId, Map<String, String> query) throws IOException {
		List<Event> list = new ArrayList<>(events.get(calendarId));
		if ("startTime".equals(query.get("orderBy"))) {
			if (!"true".equals(query.get("singleEvents")))
				throw new IllegalArgumentException("orderBy startTime needs singleEvents");
			list.sort(Comparator.comparingLong(e -> start(e.getStart())));
		}
		int max = Integer.parseInt(query.getOrDefault("maxResults", "250"));
		// Only orderBy, singleEvents and maxResults are read, so filters such as timeMin and
		// pageToken are ignored and no next page token is sent, unlike Calendar.
		send(exchange, new Events().setItems(list.subList(0, Math.min(max, list.size()))));
	}

	private static long start(EventDateTime time) {
		return (time.getDateTime() != null ? time.getDateTime() : time.getDate()).getValue();
	}

	private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
		InputStream body = exchange.getRequestBody();
		// Google's clients gzip what they send.
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(body);
		try {
			return JSON.fromInputStream(body, type);
		} catch (IOException e) {
			throw new IllegalArgumentException("Parse Error");
		}
	}

	private static void send(HttpExchange exchange, Object body) throws IOException {
		sendStatus(exchange, 200, body);
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		GenericJson error = new GenericJson();
		error.set("code", code).set("message", message);
		GenericJson body = new GenericJson();
		body.set("error", error);
		sendStatus(exchange, code, body);
	}

	private static void sendStatus(HttpExchange exchange, int code, Object body) throws IOException {
		byte[] bytes = JSON.toByteArray(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class NotFound extends RuntimeException {
	}
}
