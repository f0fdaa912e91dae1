// A local stand-in for the document server: its plain-HTTP pages (LOGIN, the e-mail utility page, preview assets).
package local.cmisserver;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.w3c.dom.Document;

import local.cmisserver.Repository.Item;

/**
 * Under /docushare/:
 * <ul>
 * <li>POST dscgi/ds.py/LOGIN: an {@code <authorization>} XML body (username, password, domain);
 * 200 with one {@code Set-Cookie: JSESSIONID=...; Path=/docushare}, or 401.</li>
 * <li>GET EmailUtility/EmailFiles.jsp: which of e-mail and print are on (from the users file).</li>
 * <li>POST EmailUtility/EmailFiles.jsp: an e-mail (to_address, emailSubject, body_field, choice) or,
 * without to_address, a print request for document_handles; written to the outbox as
 * {@code <n>-email.properties} / {@code <n>-print.properties}. 404 when that feature is off, 400 for
 * a handle that names no document.</li>
 * <li>GET &lt;renditionStreamId&gt;/&lt;file&gt;: an asset of an HTML rendition.</li>
 * </ul>
 * All but LOGIN need the session cookie, found in any Cookie header (401 without it). With
 * email.utility=false in the users file the e-mail utility page is missing (404).
 */
final class Api2Servlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;,\\s]+)");

    private final transient Repository repo;
    private final transient CmisServer.Settings settings;
    private final transient Path outbox;
    /** Session token to user ("domain/user"). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Api2Servlet(Repository repo, CmisServer.Settings settings, Path outbox) {
        this.repo = repo;
        this.settings = settings;
        this.outbox = outbox;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        boolean post = "POST".equals(req.getMethod());
        if (path.equals("/dscgi/ds.py/LOGIN") && post) {
            login(req, resp);
            return;
        }
        if (path.equals("/EmailUtility/EmailFiles.jsp") && !settings.emailUtility) {
            resp.sendError(404, "This server has no e-mail utility page");
            return;
        }
        String user = user(req);
        String[] parts = path.split("/");
        if (path.equals("/EmailUtility/EmailFiles.jsp") || (parts.length == 3 && "GET".equals(req.getMethod()))) {
            if (user == null) {
                resp.sendError(401, "Log in first");
            } else if (path.equals("/EmailUtility/EmailFiles.jsp")) {
                if (post) {
                    send(req, resp, user);
                } else {
                    config(resp);
                }
            } else {
                asset(resp, parts[1], parts[2]);
            }
            return;
        }
        resp.sendError(404);
    }

    private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String domain, username, password;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(req.getInputStream());
            domain = text(doc, "domain");
            username = text(doc, "username");
            password = text(doc, "password");
        } catch (Exception e) {
            resp.sendError(400, "Unreadable login request");
            return;
        }
        String user = domain + "/" + username;
        if (!settings.checkPassword(user, password)) {
            resp.sendError(401, "Wrong user name or password");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        resp.addHeader("Set-Cookie", "JSESSIONID=" + token + "; Path=/docushare");
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write("OK");
    }

    private static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).getLength() == 0 ? null
                : doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    private String user(HttpServletRequest req) {
        for (String header : Collections.list(req.getHeaders("Cookie"))) {
            Matcher m = SESSION.matcher(header);
            while (m.find()) {
                if (sessions.containsKey(m.group(1))) {
                    return sessions.get(m.group(1));
                }
            }
        }
        return null;
    }

    private void config(HttpServletResponse resp) throws IOException {
        resp.setContentType("text/xml;charset=UTF-8");
        resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EmailUtility>\n"
                + "  <EmailAction><Enable>" + settings.emailEnabled + "</Enable></EmailAction>\n"
                + "  <MobilePrint><Enable>" + settings.printEnabled + "</Enable></MobilePrint>\n"
                + "</EmailUtility>\n");
    }

    private void send(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
        req.setCharacterEncoding("UTF-8");
        boolean email = req.getParameter("to_address") != null;
        if (!(email ? settings.emailEnabled : settings.printEnabled)) {
            resp.sendError(404, (email ? "E-mail" : "Print") + " is turned off");
            return;
        }
        String handles = req.getParameter("document_handles");
        List<String> names = new ArrayList<>();
        synchronized (repo) {
            for (String handle : (handles == null ? "" : handles).split(",")) {
                try {
                    Item item = repo.item(handle.trim());
                    if (item.latest() == null) {
                        throw new CmisObjectNotFoundException(handle);
                    }
                    names.add(item.name);
                } catch (CmisObjectNotFoundException e) {
                    resp.sendError(400, "No document " + handle);
                    return;
                }
            }
        }
        Properties request = new Properties();
        request.setProperty("kind", email ? "email" : "print");
        request.setProperty("user", user);
        request.setProperty("time", Instant.now().toString());
        request.setProperty("documents", String.join(", ", names));
        for (String field : new String[] {"document_handles", "to_address", "emailSubject", "body_field", "choice"}) {
            if (req.getParameter(field) != null) {
                request.setProperty(field, req.getParameter(field));
            }
        }
        synchronized (this) {
            int n = 1;
            while (Files.exists(outbox.resolve(String.format("%04d-email.properties", n)))
                    || Files.exists(outbox.resolve(String.format("%04d-print.properties", n)))) {
                n++;
            }
            Path file = outbox.resolve(String.format("%04d-%s.properties", n, email ? "email" : "print"));
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                request.store(w, (email ? "E-mail" : "Print") + " request received by the local document server");
            }
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write("OK");
    }

    private void asset(HttpServletResponse resp, String streamId, String fileName) throws IOException {
        Path file;
        synchronized (repo) {
            file = repo.renditionOwner(streamId) == null ? null : repo.renditionAsset(fileName);
        }
        if (file == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType(Repository.mimeType(fileName));
        resp.setContentLength((int) Files.size(file));
        Files.copy(file, resp.getOutputStream());
    }
}
