// A local stand-in for the document server: answers the app's search statements itself (no CMIS-QL parser).
package local.cmisserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

import local.cmisserver.Repository.Item;
import local.cmisserver.Repository.Version;

/**
 * The statement shapes the app sends:
 * {@code SELECT <ids, "cmis:name AS N"> FROM cmis:document WHERE [IN_TREE('<folder>') AND ]
 * (CONTAINS('\'<phrase>\'') | cmis:name LIKE '<pattern>') ORDER BY N}. LIKE follows CMIS
 * (% and _ wildcards, \% and \_ literals), case-insensitive. CONTAINS finds the phrase, case-insensitive,
 * in a document's text content, summary or name, and gives a snippet with the hits in {@code <b>...</b>}.
 * Hits are the latest versions, ordered by name.
 */
final class Query {
    private static final Pattern STATEMENT = Pattern.compile("\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)"
            + "(?:\\s+WHERE\\s+(?:IN_TREE\\('([^']*)'\\)\\s+AND\\s+)?"
            + "(?:CONTAINS\\('\\\\'([^'\\\\]*)\\\\''\\)|cmis:name\\s+LIKE\\s+'((?:[^'\\\\]|\\\\.)*)'))?"
            + "(?:\\s+ORDER\\s+BY\\s+\\S+(?:\\s+(ASC|DESC))?)?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SELECTED = Pattern.compile("(\\S+)(?:\\s+AS\\s+(\\S+))?", Pattern.CASE_INSENSITIVE);
    private static final int SNIPPET_CONTEXT = 60;

    /** Selected property id to its query name (the alias, or the id); null for SELECT *. */
    final Map<String, String> select;
    private final String from;
    private final String inTree;
    private final Pattern phrase;
    private final Pattern like;
    private final boolean descending;

    static final class Hit {
        final Item item;
        final String snippet;

        Hit(Item item, String snippet) {
            this.item = item;
            this.snippet = snippet;
        }
    }

    Query(String statement) {
        Matcher m = STATEMENT.matcher(statement == null ? "" : statement);
        // Any statement outside the shapes listed above is rejected with an invalid-argument
        // error, whereas a CMIS repository that supports queries parses the full query language,
        // including several predicates joined with AND or OR.
        if (!m.matches()) {
            throw new CmisInvalidArgumentException("Unsupported query: " + statement);
        }
        if (m.group(1).trim().equals("*")) {
            select = null;
        } else {
            select = new LinkedHashMap<>();
            for (String part : m.group(1).split(",")) {
                Matcher s = SELECTED.matcher(part.trim());
                if (!s.matches()) {
                    throw new CmisInvalidArgumentException("Unsupported select list: " + m.group(1));
                }
                select.put(s.group(1), s.group(2) != null ? s.group(2) : s.group(1));
            }
        }
        from = m.group(2);
        inTree = m.group(3);
        // The CONTAINS text is matched as one literal phrase, with any run of whitespace allowed
        // between its words; CMIS full-text operators such as OR or a leading minus are not
        // interpreted here.
        phrase = m.group(4) == null ? null
                : Pattern.compile(String.join("\\s+", quoteWords(m.group(4))), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        like = m.group(5) == null ? null : likePattern(m.group(5));
        // Only the direction is taken from ORDER BY: the column it names is ignored and run always
        // sorts by document name, whereas CMIS sorts by the column the statement names.
        descending = "DESC".equalsIgnoreCase(m.group(6));
    }

    private static List<String> quoteWords(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.trim().split("\\s+")) {
            words.add(Pattern.quote(w));
        }
        return words;
    }

    private static Pattern likePattern(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    List<Hit> run(Repository repo) {
        if (repo.types.get(from) == null) {
            throw new CmisInvalidArgumentException("Unknown type " + from);
        }
        Item scope = inTree == null ? repo.root : repo.item(inTree);
        if (!scope.isFolder()) {
            throw new CmisInvalidArgumentException("IN_TREE needs a folder: " + inTree);
        }
        List<Hit> hits = new ArrayList<>();
        for (Item doc : repo.documentsBelow(scope)) {
            if (!repo.types.isA(doc.typeId, from) || (like != null && !like.matcher(doc.name).matches())) {
                continue;
            }
            String snippet = null;
            if (phrase != null) {
                Version v = doc.latest();
                String content = v != null && v.mimeType.startsWith("text/")
                        ? new String(v.content, StandardCharsets.UTF_8) : null;
                List<Object> summary = doc.props.get(Types.SUMMARY);
                for (Object text : new Object[] {content, summary == null || summary.isEmpty() ? null : summary.get(0), doc.name}) {
                    if (snippet == null && text != null) {
                        snippet = snippet(text.toString());
                    }
                }
                if (snippet == null) {
                    continue;
                }
            }
            hits.add(new Hit(doc, snippet));
        }
        Comparator<Hit> byName = Comparator.comparing(h -> h.item.name, String.CASE_INSENSITIVE_ORDER);
        hits.sort(descending ? byName.reversed() : byName);
        return hits;
    }

    /** Some text around the first hit, every hit in it marked with b tags; null when the phrase is not in the text. */
    private String snippet(String text) {
        Matcher m = phrase.matcher(text);
        if (!m.find()) {
            return null;
        }
        int start = Math.max(0, m.start() - SNIPPET_CONTEXT);
        int end = Math.min(text.length(), m.end() + SNIPPET_CONTEXT);
        String window = phrase.matcher(text.substring(start, end)).replaceAll("<b>$0</b>");
        return ((start > 0 ? "..." : "") + window + (end < text.length() ? "..." : "")).replaceAll("\\s+", " ").trim();
    }
}
