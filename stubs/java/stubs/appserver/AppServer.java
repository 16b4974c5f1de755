package stubs.appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the trainer's PHP app server (app_server_android.php) and the hosts the app fetches
 * media from. POST /app_server_android.php answers the form calls of design.md section 5 from the
 * state in stateDir/state.json and writes saves back to it; GET /media/folder/file serves
 * stateDir/media (exercise-videos, custom-videos, exvideos, custex, attachments, uploads). An empty
 * stateDir is seeded from stubs/data/appserver (or the folder named by -Dptd.stubData).
 */
public class AppServer {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final HttpServer server;
    private final File stateFile;
    private final File mediaDir;
    private final int port;
    private JsonObject state;

    private AppServer(int port, File stateDir) throws IOException {
        this.port = port;
        stateFile = new File(stateDir, "state.json");
        mediaDir = new File(stateDir, "media");
        if (!stateFile.exists()) {
            Path seed = new File(System.getProperty("ptd.stubData", "stubs/data/appserver")).toPath();
            try (Stream<Path> files = Files.walk(seed)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = stateDir.toPath().resolve(seed.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        state = JsonParser.parseString(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_server_android.php", this::handlePost);
        server.createContext("/media/", this::handleMedia);
    }

    public static AppServer start(int port, File stateDir) throws IOException {
        AppServer appServer = new AppServer(port, stateDir);
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handleMedia(HttpExchange ex) throws IOException {
        File file = new File(mediaDir, ex.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".csv") ? "text/csv" : "application/octet-stream";
        send(ex, type, Files.readAllBytes(file.toPath()));
    }

    private void handlePost(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply;
        synchronized (this) {
            reply = answer(form);
        }
        // the seed's links name the default port; a server on another port hands out its own
        String json = reply.toString().replace("127.0.0.1:18080/", "127.0.0.1:" + port + "/");
        send(ex, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private JsonObject answer(Map<String, String> form) throws IOException {
        String rtype = String.valueOf(form.get("rtype"));
        JsonObject users = state.getAsJsonObject("users");
        if (rtype.equals("login")) {
            for (Map.Entry<String, JsonElement> e : users.entrySet()) {
                JsonObject u = e.getValue().getAsJsonObject();
                if (u.has("username") && u.get("username").getAsString().equals(form.get("username"))
                        && u.get("password").getAsString().equals(form.get("password"))) {
                    JsonObject r = ok();
                    r.addProperty("uid", Integer.parseInt(e.getKey()));
                    r.add("type", u.get("type"));
                    r.add("token", u.get("token"));
                    r.add("trainer_id", u.get("trainer_id"));
                    r.addProperty("name", name(u));
                    return r;
                }
            }
            return error("Incorrect username or password");
        }
        JsonObject user = users.getAsJsonObject(String.valueOf(form.get("uid")));
        if (user == null || !user.has("token") || !user.get("token").getAsString().equals(form.get("token"))) {
            return error("Unauthorized");
        }
        String uid = form.get("uid");
        JsonObject client = users.has(String.valueOf(form.get("cuid"))) ? users.getAsJsonObject(form.get("cuid")) : new JsonObject();
        JsonObject r = ok();
        switch (rtype) {
            case "checkClientContent":
                JsonArray programs = new JsonArray();
                for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("programs").entrySet()) {
                    JsonObject p = e.getValue().getAsJsonObject();
                    if (p.get("client").getAsString().equals(form.get("cuid"))) {
                        JsonObject item = new JsonObject();
                        item.addProperty("program_id", e.getKey());
                        item.add("title", p.get("title"));
                        programs.add(item);
                    }
                }
                r.add("programs", programs);
                r.add("trainers_clients", people(user.get("clients")));
                r.add("trainers_trainers", people(user.get("trainers")));
                r.addProperty("food_diary_id", get(client, "food_diary_id", "0"));
                r.addProperty("adherance_chart_id", get(client, "adherance_chart_id", "0"));
                r.addProperty("progress_photo_sheet_id", get(client, "progress_photo_sheet_id", "0"));
                r.addProperty("results_sheet_id", get(client, "results_sheet_id", "0"));
                r.add("food_diary_data", client.has("food_diary") ? client.get("food_diary") : new JsonObject());
                r.add("adherance_chart_data", client.has("adherance_chart") ? client.get("adherance_chart") : new JsonObject());
                r.add("progress_photo_sheet_data", client.has("progress_photos") ? client.get("progress_photos") : new JsonObject());
                JsonArray calendar = client.has("calendar") ? client.getAsJsonArray("calendar").deepCopy() : new JsonArray();
                for (JsonElement c : calendar) {
                    // A start of "+2 07:30" or "-3 18:00" is that many days from today.
                    String start = c.getAsJsonObject().get("start").getAsString();
                    if (start.startsWith("+") || start.startsWith("-")) {
                        String[] parts = start.split(" ");
                        c.getAsJsonObject().addProperty("start", LocalDate.now().plusDays(Integer.parseInt(parts[0])) + " " + parts[1]);
                    }
                }
                r.addProperty("has_calendar_entries", calendar.size() > 0 ? "1" : "0");
                r.add("calendar_entries", calendar);
                r.add("overrides", client.has("overrides") ? client.get("overrides") : new JsonArray());
                r.add("attachments", client.has("attachments") ? client.get("attachments") : emptyAttachments());
                r.addProperty("client_name", name(client));
                r.add("colors", state.get("colors"));
                JsonArray channels = new JsonArray();
                int unseen = 0;
                for (JsonElement id : user.has("channels") ? user.getAsJsonArray("channels") : new JsonArray()) {
                    JsonObject ch = state.getAsJsonObject("channels").getAsJsonObject(id.getAsString());
                    JsonObject item = new JsonObject();
                    item.add("channel_id", id);
                    // A one-to-one channel "t2c1" is named after the other member.
                    String[] members = id.getAsString().substring(1).split("c");
                    item.addProperty("name", ch.has("name") ? ch.get("name").getAsString()
                            : name(users.getAsJsonObject(members[members[0].equals(uid) ? 1 : 0])));
                    item.add("last_message_time", ch.get("last_message_time"));
                    item.add("enabled", ch.get("enabled"));
                    JsonArray keys = ch.getAsJsonObject("unread").has(uid) ? ch.getAsJsonObject("unread").getAsJsonArray(uid) : new JsonArray();
                    item.add("unread_message_keys", keys);
                    unseen += keys.size();
                    channels.add(item);
                }
                r.add("messenger_channels", channels);
                r.addProperty("unseen_message_count", unseen);
                return r;
            case "prog":
                JsonObject prog = state.getAsJsonObject("programs").getAsJsonObject(String.valueOf(form.get("programId")));
                if (prog == null) {
                    return error("Program not found");
                }
                JsonObject owner = users.getAsJsonObject(prog.get("client").getAsString());
                JsonObject program = new JsonObject();
                program.add("title", prog.get("title"));
                program.add("ppw", prog.get("ppw"));
                program.add("instructions", prog.get("instructions"));
                program.add("first_name", owner.get("first_name"));
                program.add("surname", owner.get("surname"));
                r.add("program", program);
                JsonObject exercises = prog.getAsJsonObject("exercises").deepCopy();
                for (Map.Entry<String, JsonElement> workout : exercises.entrySet()) {
                    for (Map.Entry<String, JsonElement> section : workout.getValue().getAsJsonObject().entrySet()) {
                        for (Map.Entry<String, JsonElement> exercise : section.getValue().getAsJsonObject().entrySet()) {
                            JsonObject e = exercise.getValue().getAsJsonObject();
                            String entryId = e.get("entry_id").getAsString();
                            JsonObject lastRecord = new JsonObject();
                            for (JsonElement set : e.getAsJsonArray("recordsets")) {
                                String setId = set.getAsJsonObject().get("set_id").getAsString();
                                JsonObject rec = latest("records", prog.get("client").getAsString(), entryId, "set_id", setId);
                                if (rec != null) {
                                    lastRecord.add(setId, rec.get("value"));
                                }
                            }
                            e.add("last_record", lastRecord);
                            JsonObject note = latest("notes", prog.get("client").getAsString(), entryId, null, null);
                            JsonObject lastNote = new JsonObject();
                            if (note != null) {
                                lastNote.add("note", note.get("note"));
                                lastNote.add("date", note.get("date"));
                            }
                            e.add("last_record_note", lastNote);
                        }
                    }
                }
                r.add("exercises", exercises);
                r.add("sections", prog.get("sections"));
                r.add("workouts", prog.get("workouts"));
                r.add("attachments", prog.get("attachments"));
                return r;
            case "saveTrackingRecord":
            case "uploadTrackingNote":
                JsonObject saved = new JsonObject();
                for (Map.Entry<String, String> f : form.entrySet()) {
                    if (!f.getKey().equals("token") && !f.getKey().equals("rtype")) {
                        saved.addProperty(f.getKey(), f.getValue());
                    }
                }
                // A record belongs to the client whose program it was saved in; a note names its client.
                JsonObject phase = state.getAsJsonObject("programs").getAsJsonObject(String.valueOf(form.get("save_phase_id")));
                saved.addProperty("client", rtype.equals("uploadTrackingNote") ? form.get("client_id")
                        : phase != null ? phase.get("client").getAsString() : form.get("uid"));
                state.getAsJsonArray(rtype.equals("uploadTrackingNote") ? "notes" : "records").add(saved);
                save();
                return r;
            case "getResults":
                JsonArray results = new JsonArray();
                JsonArray notes = new JsonArray();
                for (String list : new String[] {"records", "notes"}) {
                    for (JsonObject rec : sorted(list)) {
                        if (rec.get("client").getAsString().equals(form.get("cuid")) && rec.get("type").getAsString().equals(form.get("type"))
                                && rec.get("extra_id").getAsString().equals(form.get("id"))) {
                            JsonObject item = new JsonObject();
                            item.add("date", rec.get("date"));
                            if (list.equals("records")) {
                                item.add("set_id", rec.get("set_id"));
                                item.add("value", rec.get("value"));
                                results.add(item);
                            } else {
                                item.add("note", rec.get("note"));
                                notes.add(item);
                            }
                        }
                    }
                }
                r.add("results", results);
                r.add("notes", notes);
                return r;
            case "saveFoodDiary":
            case "saveAdherenceChart":
                JsonObject sheet = client.getAsJsonObject(rtype.equals("saveFoodDiary") ? "food_diary" : "adherance_chart");
                if (!sheet.has("days")) {
                    sheet.add("days", new JsonObject());
                }
                sheet.getAsJsonObject("days").add(form.get("date"),
                        JsonParser.parseString(form.get(rtype.equals("saveFoodDiary") ? "meals" : "values")));
                save();
                return r;
            case "getResultsSheet":
                r.add("rows", client.has("results_sheet") ? client.get("results_sheet") : new JsonArray());
                return r;
            case "uploadMedia":
                File upload = new File(mediaDir, "uploads/" + form.get("file_name"));
                upload.getParentFile().mkdirs();
                Files.write(upload.toPath(), Base64.getMimeDecoder().decode(form.get("data")));
                r.addProperty("url", "http://127.0.0.1:" + port + "/media/uploads/" + form.get("file_name"));
                return r;
            default:
                return error("Unknown request " + rtype);
        }
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.add("errors", new JsonArray());
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        r.add("errors", errors);
        return r;
    }

    private static String get(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    private static String name(JsonObject u) {
        return u.has("first_name") ? u.get("first_name").getAsString() + " " + u.get("surname").getAsString() : "";
    }

    private static JsonObject emptyAttachments() {
        JsonObject a = new JsonObject();
        for (String type : new String[] {"pdf", "video", "spreadsheet", "text"}) {
            a.add(type, new JsonArray());
        }
        return a;
    }

    private JsonArray people(JsonElement ids) {
        JsonArray list = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", id.getAsString());
                item.addProperty("name", name(state.getAsJsonObject("users").getAsJsonObject(id.getAsString())));
                list.add(item);
            }
        }
        return list;
    }

    /** The records or notes in date order ("dd MMM yyyy"), saves of one day in the order they came. */
    private List<JsonObject> sorted(String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray(list)) {
            out.add(e.getAsJsonObject());
        }
        out.sort((a, b) -> Long.compare(day(a), day(b)));
        return out;
    }

    private static long day(JsonObject rec) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).parse(rec.get("date").getAsString()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private JsonObject latest(String list, String clientId, String entryId, String key, String value) {
        JsonObject found = null;
        for (JsonObject rec : sorted(list)) {
            if (rec.get("client").getAsString().equals(clientId) && rec.get("entry_id").getAsString().equals(entryId)
                    && (key == null || rec.get(key).getAsString().equals(value))) {
                found = rec;
            }
        }
        return found;
    }

    private void save() throws IOException {
        Files.write(stateFile.toPath(), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
    }
}
