// A local stand-in for the document server: starts it on 127.0.0.1 and prints "PORT <n>" once it listens.
package local.cmisserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * {@code java -jar stubs/target/cmis-server.jar [--port N] [--https-port N] [--data DIR] [--users FILE] [--outbox DIR]}.
 * Defaults: any free port (0), no TLS, {@code stubs/data}, {@code stubs/users.properties},
 * {@code stubs/target/outbox}, found from the jar's place. With {@code --https-port} it also listens
 * with TLS, on the test key pair that the build makes ({@code stubs/target/tls/server.p12}), and
 * prints "HTTPS PORT <n>" before "PORT <n>". SIGTERM ends it at once (no state to save).
 */
public final class CmisServer {

    /**
     * The users file: "domain/user=password" lines, and email.enabled / print.enabled /
     * email.utility (default true; email.utility=false: a server without the e-mail utility page).
     */
    static final class Settings {
        final Map<String, String> passwords = new HashMap<>();
        final boolean emailEnabled;
        final boolean printEnabled;
        final boolean emailUtility;

        Settings(Path file) throws Exception {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
            for (String key : p.stringPropertyNames()) {
                if (key.contains("/")) {
                    passwords.put(key, p.getProperty(key));
                }
            }
            emailEnabled = !"false".equals(p.getProperty("email.enabled"));
            printEnabled = !"false".equals(p.getProperty("print.enabled"));
            emailUtility = !"false".equals(p.getProperty("email.utility"));
        }

        boolean checkPassword(String user, String password) {
            return user != null && passwords.containsKey(user) && Objects.equals(passwords.get(user), password);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",
                System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        Path home = home();
        int port = 0;
        int httpsPort = -1;
        Path data = home.resolve("data");
        Path users = home.resolve("users.properties");
        Path outbox = home.resolve("target/outbox");
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) {
                usage();
            }
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--https-port": httpsPort = Integer.parseInt(value); break;
                case "--data": data = Path.of(value); break;
                case "--users": users = Path.of(value); break;
                case "--outbox": outbox = Path.of(value); break;
                default: usage();
            }
        }

        Settings settings = new Settings(users);
        Repository repo = new Repository(data);
        Files.createDirectories(outbox);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServerConnector tls = null;
        if (httpsPort >= 0) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(home.resolve("target/tls/server.p12").toString());
            ssl.setKeyStorePassword("changeit");
            ssl.setKeyStoreType("PKCS12");
            // The request's scheme is https, so the binding's links point back at this connector.
            HttpConfiguration https = new HttpConfiguration();
            https.addCustomizer(new SecureRequestCustomizer());
            tls = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
            tls.setHost("127.0.0.1");
            tls.setPort(httpsPort);
            server.addConnector(tls);
        }

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, new AbstractServiceFactory() {
            @Override
            public CmisService getService(CallContext call) {
                if (!settings.checkPassword(call.getUsername(), call.getPassword())) {
                    throw new CmisUnauthorizedException("Wrong user name or password");
                }
                String user = call.getUsername();
                return new LocalCmisService(repo, user.substring(user.indexOf('/') + 1));
            }
        });
        ServletHolder atom = new ServletHolder(new CmisAtomPubServlet() {
            /**
             * Reads what the binding left of a request body (its last chunk may still be on its way):
             * Jetty closes a connection whose request was not read to the end, under a client that
             * goes on to send its next request on it.
             */
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                try {
                    super.service(request, response);
                } finally {
                    InputStream body = request.getInputStream();
                    byte[] buffer = new byte[8192];
                    while (body.read(buffer) != -1) {
                        // discard
                    }
                }
            }
        });
        atom.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
        atom.setInitParameter("cmisVersion", "1.1");
        context.addServlet(atom, "/docushare/ds_mobile_connector/atom/*");
        context.addServlet(new ServletHolder(new Api2Servlet(repo, settings, outbox)), "/docushare/*");
        server.setHandler(context);
        server.start();

        if (tls != null) {
            System.out.println("HTTPS PORT " + tls.getLocalPort());
        }
        System.out.println("PORT " + connector.getLocalPort());
        System.out.flush();
        server.join();
    }

    /** The stubs folder: the jar sits in stubs/target (or the classes in stubs/target/classes). */
    private static Path home() throws URISyntaxException {
        Path code = Path.of(CmisServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return code.getParent().getParent();
    }

    private static void usage() {
        System.err.println("usage: java -jar cmis-server.jar [--port N] [--https-port N] [--data DIR] [--users FILE] [--outbox DIR]");
        System.exit(2);
    }
}
