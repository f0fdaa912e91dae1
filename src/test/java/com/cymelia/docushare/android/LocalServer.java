/*
 * Runs the stub document server jar as a child Java process and reads from its first output lines
 * the ports it chose. before() starts it and close() stops it, either through JUnit's class rule
 * (after() calls close()) or directly through start(). port, httpsPort and outbox are set only
 * once before() has run, and account() builds app accounts from port.
 */
package com.cymelia.docushare.android;

import com.cymelia.docushare.android.model.bean.Account;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The local document server from stubs/ (built there by `mvn -f stubs/pom.xml package`), started
 * as a separate process with its own outbox and stopped by its process handle. As a test class's
 * {@code @ClassRule} it runs for that class's tests.
 */
public final class LocalServer extends ExternalResource implements Closeable {

    public static final String USER = "demo_user_a";
    public static final String PASSWORD = "secret";

    /**
     * Added after the fixed arguments, so they reach the server last.
     */
    private final String[] args;
    public int port;
    /** The TLS port, when the server was started with "--https-port". */
    public int httpsPort;
    public File outbox;
    private Process process;

    /** A fresh server, seeded from stubs/data, once started; extra arguments go to the server. */
    public LocalServer(String... args) {
        this.args = args;
    }

    public static LocalServer start(String... args) throws IOException {
        LocalServer server = new LocalServer(args);
        server.before();
        return server;
    }

    @Override
    protected void before() throws IOException {
        // A new temporary outbox each start; it is not deleted here.
        outbox = Files.createTempDirectory("outbox").toFile();
        // Uses the java of the running JVM. Port 0 leaves the choice of port to the server, which
        // then prints the port it took.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", "stubs/target/cmis-server.jar",
                "--port", "0", "--outbox", outbox.getPath()));
        command.addAll(Arrays.asList(args));
        // stderr goes to target/local-server.log, overwritten at each start, while stdout is read
        // below.
        process = new ProcessBuilder(command)
                .redirectError(new File("target/local-server.log")).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // An optional "HTTPS PORT n" line comes first. Eleven characters are cut off, so "HTTPS
        // PORT 8443" gives 8443.
        if (line != null && line.startsWith("HTTPS PORT ")) {
            httpsPort = Integer.parseInt(line.substring(11).trim());
            line = out.readLine();
        }
        // A server that exits early yields null here, and the message then ends in "null".
        if (line == null || !line.startsWith("PORT ")) {
            process.destroy();
            throw new IOException("the local server did not start: " + line);
        }
        // Five characters are cut off, so "PORT 40123" gives 40123.
        port = Integer.parseInt(line.substring(5).trim());
    }

    @Override
    protected void after() {
        close();
    }

    /** An account of the app that points at this server. */
    public Account account(String description) {
        Account account = new Account();
        // A random id per call, so two accounts made from the same server stay distinct.
        account.id = UUID.randomUUID().toString();
        account.description = description;
        account.domain = "DS";
        account.username = USER;
        account.password = PASSWORD;
        // Always plain HTTP on port, even when httpsPort is set.
        account.https = false;
        account.port = String.valueOf(port);
        account.serverAddress = "127.0.0.1";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    @Override
    public void close() {
        // Needs before() to have run. Waiting lets the process end before close() returns; an
        // interrupt ends the wait and stays flagged.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
