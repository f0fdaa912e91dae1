// A local stand-in for the document server: the in-memory repository, seeded from the data folder.
package local.cmisserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * Folders, documents with their versions, and links, kept in memory. Callers lock on the instance.
 *
 * <p>Seed layout ({@code <data>/tree}): a directory is a folder, a file a document (its latest
 * version), {@code X.url} a link (ds:URL) whose {@code URL=} line is the address. {@code X.v1},
 * {@code X.v2}, ... are the older versions 1.0, 2.0, ... of document X. {@code X.meta} holds
 * {@code key=value} lines for item X: {@code type=<document type id>}, {@code comment=} (latest
 * version) and {@code comment.<n>=} (older version n), {@code rejectUploads=true} on a folder that
 * refuses new documents and versions, and any property id ({@code ds:summary$STRING=...}; several
 * values of a multi-valued property separated by commas).
 */
final class Repository {
    static final String SEED_USER = "admin";

    /** MIME types the app previews itself; every other document gets an HTML rendition. */
    private static final List<String> APP_PREVIEWS = Arrays.asList("image/jpeg", "image/png", "image/gif",
            "image/bmp", "text/plain", "text/html");

    static final class Item {
        final String id;
        final String typeId;
        Item parent;
        String name;
        /** Values of the settable properties (ds:summary$STRING, cmis:description, ...). */
        final Map<String, List<Object>> props = new HashMap<>();
        String createdBy;
        String modifiedBy;
        GregorianCalendar created;
        GregorianCalendar modified;
        /** Folders only. */
        final List<Item> children;
        boolean rejectUploads;
        /** Documents only, oldest first; empty for links. */
        final List<Version> versions = new ArrayList<>();

        Item(String id, String typeId, boolean folder) {
            this.id = id;
            this.typeId = typeId;
            this.children = folder ? new ArrayList<>() : null;
        }

        boolean isFolder() {
            return children != null;
        }

        Version latest() {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    static final class Version {
        final String id;
        final Item doc;
        String label;
        String comment;
        byte[] content;
        String mimeType;
        String fileName;
        String createdBy;
        GregorianCalendar created;

        Version(String id, Item doc) {
            this.id = id;
            this.doc = doc;
        }

        /** The latest version answers to its document's id, which stays the same across versions. */
        String objectId() {
            return doc.latest() == this ? doc.id : id;
        }
    }

    final Types types = new Types();
    final Item root;
    private final Map<String, Item> items = new HashMap<>();
    private final Map<String, Version> versions = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final String renditionTemplate;
    private final Path renditionDir;
    /** Seeded items get fixed dates, one hour apart. */
    private Instant seedClock = Instant.parse("2024-01-15T09:00:00Z");

    Repository(Path data) throws IOException {
        renditionDir = data.resolve("rendition");
        renditionTemplate = Files.readString(renditionDir.resolve("preview.html"));
        root = newItem("Collection", Types.FOLDER, true, null, "", SEED_USER, seedTime());
        load(data.resolve("tree"), root);
    }

    private GregorianCalendar seedTime() {
        seedClock = seedClock.plusSeconds(3600);
        return GregorianCalendar.from(seedClock.atZone(ZoneOffset.UTC));
    }

    private void load(Path dir, Item folder) throws IOException {
        List<Path> entries;
        try (Stream<Path> s = Files.list(dir)) {
            entries = s.sorted().collect(Collectors.toList());
        }
        for (Path p : entries) {
            String file = p.getFileName().toString();
            if (file.endsWith(".meta") || file.matches(".*\\.v\\d+")) {
                continue;
            }
            Map<String, String> meta = readMeta(p.resolveSibling(file + ".meta"));
            Item item;
            if (Files.isDirectory(p)) {
                item = newItem("Collection", Types.FOLDER, true, folder, file, SEED_USER, seedTime());
                item.rejectUploads = Boolean.parseBoolean(meta.get("rejectUploads"));
                load(p, item);
            } else if (file.endsWith(".url")) {
                item = newItem("Document", Types.URL, false, folder, file.substring(0, file.length() - 4),
                        SEED_USER, seedTime());
                item.props.put(Types.URL_PROPERTY, List.of(readMeta(p).get("URL")));
            } else {
                item = newItem("Document", meta.getOrDefault("type", Types.DOCUMENT), false, folder, file,
                        SEED_USER, seedTime());
                for (int n = 1; Files.exists(p.resolveSibling(file + ".v" + n)); n++) {
                    addVersion(item, Files.readAllBytes(p.resolveSibling(file + ".v" + n)), mimeType(file), file,
                            meta.get("comment." + n), SEED_USER, seedTime());
                }
                addVersion(item, Files.readAllBytes(p), mimeType(file), file, meta.get("comment"), SEED_USER,
                        seedTime());
            }
            Map<String, PropertyDefinition<?>> defs = types.get(item.typeId).getPropertyDefinitions();
            for (Map.Entry<String, String> e : meta.entrySet()) {
                PropertyDefinition<?> def = defs.get(e.getKey());
                if (def != null) {
                    List<Object> values = new ArrayList<>();
                    for (String v : def.getCardinality() == Cardinality.MULTI ? e.getValue().split(",")
                            : new String[] {e.getValue()}) {
                        values.add(Types.parse(def.getPropertyType(), v));
                    }
                    item.props.put(def.getId(), values);
                }
            }
        }
    }

    /** {@code key=value} lines; other lines are skipped. A missing file gives no entries. */
    static Map<String, String> readMeta(Path file) throws IOException {
        Map<String, String> meta = new LinkedHashMap<>();
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    meta.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return meta;
    }

    static String mimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "txt": return "text/plain";
            case "html": case "htm": return "text/html";
            case "css": return "text/css";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "doc": return "application/msword";
            case "xls": return "application/vnd.ms-excel";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default: return "application/octet-stream";
        }
    }

    private String nextId(String prefix) {
        int n = counters.merge(prefix, 1, Integer::sum);
        return prefix + "-" + n;
    }

    Item newItem(String prefix, String typeId, boolean folder, Item parent, String name, String user,
            GregorianCalendar time) {
        Item item = new Item(nextId(prefix), typeId, folder);
        item.name = name;
        item.createdBy = item.modifiedBy = user;
        item.created = item.modified = time;
        item.parent = parent;
        if (parent != null) {
            parent.children.add(item);
        }
        items.put(item.id, item);
        return item;
    }

    Version addVersion(Item doc, byte[] content, String mimeType, String fileName, String comment, String user,
            GregorianCalendar time) {
        Version v = new Version(nextId("Version"), doc);
        v.label = (doc.versions.size() + 1) + ".0";
        v.content = content;
        v.mimeType = mimeType;
        v.fileName = fileName;
        v.comment = comment;
        v.createdBy = user;
        v.created = time;
        doc.versions.add(v);
        doc.modified = time;
        doc.modifiedBy = user;
        versions.put(v.id, v);
        return v;
    }

    /** The folder, document or link an id names: the part after the first backslash is what counts. */
    Item item(String id) {
        String clean = id == null ? "" : id.substring(id.indexOf('\\') + 1);
        Item item = items.get(clean);
        if (item == null && versions.containsKey(clean)) {
            item = versions.get(clean).doc;
        }
        if (item == null) {
            throw new CmisObjectNotFoundException("No object " + id);
        }
        return item;
    }

    /** The version an id names; a document's own id names its latest version. Null for folders and links. */
    Version version(String id) {
        String clean = id.substring(id.indexOf('\\') + 1);
        Version v = versions.get(clean);
        return v != null && items.containsKey(v.doc.id) ? v : item(id).latest();
    }

    void delete(Item item) {
        if (item.parent != null) {
            item.parent.children.remove(item);
        }
        forget(item);
    }

    private void forget(Item item) {
        items.remove(item.id);
        for (Version v : item.versions) {
            versions.remove(v.id);
        }
        if (item.isFolder()) {
            for (Item child : item.children) {
                forget(child);
            }
        }
    }

    /** Every document and link below the folder, depth first. */
    List<Item> documentsBelow(Item folder) {
        List<Item> out = new ArrayList<>();
        for (Item child : folder.children) {
            if (child.isFolder()) {
                out.addAll(documentsBelow(child));
            } else {
                out.add(child);
            }
        }
        return out;
    }

    /**
     * ds:paths_to_root: the ancestors below the root, top first, as "id/name". A document's list
     * starts with the root marker "/"; a folder's has none (the app adds it), the root's is empty.
     */
    List<Object> pathsToRoot(Item item) {
        List<Object> out = new ArrayList<>();
        for (Item a = item.parent; a != null && a != root; a = a.parent) {
            out.add(0, a.id + "/" + a.name);
        }
        if (!item.isFolder()) {
            out.add(0, "/");
        }
        return out;
    }

    String path(Item folder) {
        return folder == root ? "/" : (folder.parent == root ? "" : path(folder.parent)) + "/" + folder.name;
    }

    boolean hasRendition(Version v) {
        return v != null && !APP_PREVIEWS.contains(v.mimeType);
    }

    static String renditionStreamId(Version v) {
        return "html-" + v.objectId();
    }

    /** The version whose HTML rendition a stream id names, or null. */
    Version renditionOwner(String streamId) {
        if (streamId == null || !streamId.startsWith("html-")) {
            return null;
        }
        try {
            Version v = version(streamId.substring(5));
            return hasRendition(v) ? v : null;
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    /** The HTML rendition: the data folder's template with the version's details filled in. */
    byte[] renditionHtml(Version v) {
        String html = renditionTemplate.replace("${name}", escape(v.doc.name))
                .replace("${fileName}", escape(v.fileName)).replace("${mimeType}", escape(v.mimeType))
                .replace("${length}", String.valueOf(v.content.length)).replace("${versionLabel}", v.label);
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /** A preview asset of the rendition folder (never the template itself), or null. */
    Path renditionAsset(String fileName) {
        Path p = renditionDir.resolve(fileName).normalize();
        return p.getParent().equals(renditionDir.normalize()) && !fileName.equals("preview.html")
                && Files.isRegularFile(p) ? p : null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static List<Object> list(Object value) {
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }
}
