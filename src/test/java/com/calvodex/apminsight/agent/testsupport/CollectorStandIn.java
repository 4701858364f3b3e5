package com.calvodex.apminsight.agent.testsupport;

import com.calvodex.org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the collector stand-in of stubs/collector as its own process, on a free loopback port, and
 * reads back what it recorded.
 */
public final class CollectorStandIn implements AutoCloseable {

    private final Process process;
    private final Path dir;
    private final int port;

    private CollectorStandIn(Process process, Path dir, int port) {
        this.process = process;
        this.dir = dir;
        this.port = port;
    }

    public static CollectorStandIn start(String... extraArgs) throws Exception {
        Path dir = Files.createTempDirectory("collector");
        // The stubs.dir property can relocate the stub; by default it is found at ../stubs
        // relative to the working directory.
        File stub = new File(System.getProperty("stubs.dir", "../stubs"), "collector/CollectorStub.java");
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add(stub.getAbsolutePath());
        cmd.add("--port");
        // Port 0 lets the stub choose a free port, which it reports through the stub.port file.
        cmd.add("0");
        cmd.add("--dir");
        cmd.add(dir.toString());
        for (String a : extraArgs) {
            cmd.add(a);
        }
        // Output and errors are merged into stub.log, whose text goes into the exception if
        // startup fails.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
        Path portFile = dir.resolve("stub.port");
        // An existing but empty port file is not enough; the wait lasts until it has content or 60
        // seconds pass.
        if (!AgentTestSupport.await(60000, () -> Files.exists(portFile) && Files.size(portFile) > 0)) {
            p.destroyForcibly();
            throw new IllegalStateException("collector stand-in did not start: " + new String(Files.readAllBytes(dir.resolve("stub.log"))));
        }
        // trim removes any trailing newline before parsing.
        int port = Integer.parseInt(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).trim());
        return new CollectorStandIn(p, dir, port);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Every recorded request, oldest first; each is the stand-in's JSON record as a Map. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> requests() throws IOException {
        List<Map<String, Object>> all = new ArrayList<>();
        Path log = dir.resolve("requests.jsonl");
        // Before the first request there is no log file, and the result is an empty list.
        if (!Files.exists(log)) {
            return all;
        }
        for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            // Blank lines are skipped.
            if (!line.trim().isEmpty()) {
                all.add((Map<String, Object>) JSONValue.parse(line));
            }
        }
        return all;
    }

    public List<Map<String, Object>> requests(String operation) throws IOException {
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> r : requests()) {
            // Calling equals on the argument means that records with no operation field simply do
            // not match.
            if (operation.equals(r.get("operation"))) {
                matching.add(r);
            }
        }
        return matching;
    }

    /** Places a command (a JSON object) for the collector's next answer. */
    public void placeNext(String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/stub/next").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 throws, so the test fails at placement rather than at a later
        // assertion.
        if (c.getResponseCode() != 200) {
            throw new IOException("stand-in refused the command: " + c.getResponseCode());
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
