/*
 * Stand-in of IBM DOORS running the synchronizer's start script (RunCommands.dxl): it polls the
 * host for the commands of one connection, tells them apart by the "// @cmd" marker lines of their
 * DXL scripts, answers each from a DOORS database file and posts the result. It stops when the
 * connection is closed.
 *
 * Usage: DoorsClient <host URL> <connection id> <database file>
 */
package com.cydevia.stubs.doors;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public final class DoorsClient implements Runnable {

    private static final Pattern MARKER = Pattern.compile("^// @cmd (\\w+)(.*)$", Pattern.MULTILINE);

    private final HttpClient http = HttpClient.newHttpClient();

    private final String connectionUrl;

    private final DoorsDatabase database;

    public DoorsClient(String hostUrl, String connectionId, DoorsDatabase database) {
        this.connectionUrl = hostUrl + "/synchronizer/doors/connections/" + URLEncoder.encode(connectionId, StandardCharsets.UTF_8);
        this.database = database;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: DoorsClient <host URL> <connection id> <database file>");
            System.exit(2);
        }
        new DoorsClient(args[0], args[1], DoorsDatabase.load(new File(args[2]))).run();
    }

    /**
     * Polls until the connection has been open once and is closed again (404 afterwards).
     */
    @Override
    public void run() {
        boolean connected = false;
        while (true) {
            HttpResponse<String> response;
            try {
                response = http.send(HttpRequest.newBuilder(URI.create(connectionUrl + "/nextCommand")).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (connected) {
                    return;
                }
                response = null;
            } catch (InterruptedException e) {
                return;
            }
            if (response != null && response.statusCode() == 404 && connected) {
                return;
            }
            if (response == null || response.statusCode() == 404 || response.body().isEmpty()) {
                pause();
                continue;
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("nextCommand answered " + response.statusCode() + ": " + response.body());
            }
            connected = true;
            String script = response.body();
            String commandUrl = connectionUrl + "/commands/" + script.substring(0, script.indexOf('\n')).trim();
            try {
                post(commandUrl + "/result", answer(script));
            } catch (RuntimeException e) {
                post(commandUrl + "/error", String.valueOf(e.getMessage()));
            }
        }
    }

    private void post(String url, String body) {
        try {
            http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/plain; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not post to " + url, e);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Answers a command script: the last marker names the command; a "ModuleById" marker before
     * it names the module. A script without a marker (the connection probe) is answered with "".
     */
    String answer(String script) {
        // Only the marker lines and their parameters are read here; the DXL code of the script is
        // never run, whereas DOORS executes the whole script, so a change to a script's DXL that
        // leaves its markers alone changes nothing in this stub's answers.
        Matcher matcher = MARKER.matcher(script);
        String command = null;
        Map<String, String> parameters = null;
        String moduleId = null;
        while (matcher.find()) {
            Map<String, String> found = parameters(matcher.group(2));
            if (matcher.group(1).equals("ModuleById")) {
                moduleId = found.get("module");
            } else {
                command = matcher.group(1);
                parameters = found;
            }
        }
        if (command == null) {
            return "";
        }
        Element module = moduleId == null ? null : database.module(moduleId);
        switch (command) {
        case "LoadProjects":
            return database.projectsXml();
        case "LoadProjectContent":
            return database.projectContentXml(parameters.get("project"));
        case "CheckModule":
            return String.valueOf(module != null);
        case "Metadata":
            return database.metadataXml(module);
        case "Data":
            return database.dataXml(module);
        case "Links":
            return database.linksXml(module);
        case "Update":
            if (module == null) {
                throw new IllegalArgumentException("Module not open.");
            }
            return database.updateHeading(module, parameters.get("absNo"), parameters.get("heading")) ? "updated" : "";
        default:
            throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private static Map<String, String> parameters(String text) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : text.trim().split(" +")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }
}
