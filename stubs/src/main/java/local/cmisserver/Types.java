// A local stand-in for the document server: the type definitions it offers (folders, documents, links, records).
package local.cmisserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringDefinitionImpl;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;

/**
 * cmis:folder and cmis:document (versionable) with the ds:* properties the app reads, the link type
 * ds:URL, and ds:Record, a document type with one property of every kind the properties dialogs
 * handle. Rows of the dialogs are ordered by the number after ';' in a property's local name.
 */
final class Types {
    static final String FOLDER = "cmis:folder";
    static final String DOCUMENT = "cmis:document";
    static final String URL = "ds:URL";
    static final String RECORD = "ds:Record";

    static final String PATHS_TO_ROOT = "ds:paths_to_root$PATHS_TO_ROOT";
    static final String SUMMARY = "ds:summary$STRING";
    static final String SNIPPET = "ds:contentSnippet$STRING";
    static final String URL_PROPERTY = "ds:url$URL";

    /** Every type by id, parents before children. */
    final Map<String, TypeDefinition> all = new LinkedHashMap<>();

    Types() {
        TypeDefinitionFactory f = TypeDefinitionFactory.newInstance();
        CmisVersion v = CmisVersion.CMIS_1_1;

        MutableTypeDefinition folder = f.createBaseFolderTypeDefinition(v);
        add(folder, prop(f, PATHS_TO_ROOT, "Paths to root", "paths;90", PropertyType.STRING, Cardinality.MULTI, Updatability.READONLY, false));
        add(folder, prop(f, SUMMARY, "Summary", "summary;20", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, false));

        DocumentTypeDefinitionImpl document = (DocumentTypeDefinitionImpl) f.createBaseDocumentTypeDefinition(v);
        document.setIsVersionable(true);
        add(document, prop(f, PATHS_TO_ROOT, "Paths to root", "paths;90", PropertyType.STRING, Cardinality.MULTI, Updatability.READONLY, false));
        add(document, prop(f, SUMMARY, "Summary", "summary;20", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, false));
        add(document, prop(f, SNIPPET, "Content snippet", "snippet;91", PropertyType.STRING, Cardinality.SINGLE, Updatability.READONLY, false));

        DocumentTypeDefinitionImpl url = (DocumentTypeDefinitionImpl) f.createChildTypeDefinition(document, URL, "URL",
                URL, "URL", "A link to a web address", true, v);
        url.setIsVersionable(false);
        url.setContentStreamAllowed(ContentStreamAllowed.NOTALLOWED);
        add(url, prop(f, URL_PROPERTY, "URL", "url;10", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, true));

        MutableTypeDefinition record = f.createChildTypeDefinition(document, RECORD, "Record", RECORD, "Record",
                "A document with record details", true, v);
        add(record, prop(f, "ds:reference$STRING", "Reference", "reference;1", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, true));
        PropertyStringDefinitionImpl department = (PropertyStringDefinitionImpl) prop(f, "ds:department$MENU",
                "Department", "department;2", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, true);
        List<Choice<String>> departments = new ArrayList<>();
        for (String d : Arrays.asList("Sales", "Engineering", "Finance")) {
            departments.add(f.createChoice(d, d));
        }
        department.setChoices(departments);
        add(record, department);
        add(record, prop(f, "ds:contact$EMAIL", "Contact e-mail", "contact;3", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, false));
        add(record, prop(f, "ds:notes$TEXT", "Notes", "notes;4", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE, false));
        add(record, prop(f, "ds:keywords$STRING", "Keywords", "keywords;5", PropertyType.STRING, Cardinality.MULTI, Updatability.READWRITE, false));
        PropertyIntegerDefinitionImpl pages = (PropertyIntegerDefinitionImpl) prop(f, "ds:pages$INTEGER", "Pages",
                "pages;6", PropertyType.INTEGER, Cardinality.SINGLE, Updatability.READWRITE, false);
        pages.setMinValue(BigInteger.ONE);
        pages.setMaxValue(BigInteger.valueOf(500));
        add(record, pages);
        PropertyDecimalDefinitionImpl amount = (PropertyDecimalDefinitionImpl) prop(f, "ds:amount$DECIMAL", "Amount",
                "amount;7", PropertyType.DECIMAL, Cardinality.SINGLE, Updatability.READWRITE, false);
        amount.setMinValue(BigDecimal.ZERO);
        amount.setMaxValue(new BigDecimal("100000"));
        add(record, amount);
        PropertyBooleanDefinitionImpl approved = (PropertyBooleanDefinitionImpl) prop(f, "ds:approved$BOOLEAN",
                "Approved", "approved;8", PropertyType.BOOLEAN, Cardinality.SINGLE, Updatability.READWRITE, false);
        approved.setChoices(Arrays.asList(f.createChoice("Yes", Boolean.TRUE), f.createChoice("No", Boolean.FALSE)));
        add(record, approved);
        add(record, prop(f, "ds:due$DATETIME", "Due date", "due;9", PropertyType.DATETIME, Cardinality.SINGLE, Updatability.READWRITE, false));
        add(record, prop(f, "ds:website$URI", "Web site", "website;10", PropertyType.URI, Cardinality.SINGLE, Updatability.READWRITE, false));

        for (TypeDefinition t : Arrays.asList(folder, document, url, record)) {
            all.put(t.getId(), t);
        }
    }

    private static MutablePropertyDefinition<?> prop(TypeDefinitionFactory f, String id, String displayName,
            String localName, PropertyType type, Cardinality cardinality, Updatability updatability, boolean required) {
        MutablePropertyDefinition<?> p = f.createPropertyDefinition(id, displayName, null, type, cardinality,
                updatability, false, required, true, false);
        p.setLocalName(localName);
        return p;
    }

    private static void add(MutableTypeDefinition type, MutablePropertyDefinition<?> p) {
        type.addPropertyDefinition(p);
    }

    TypeDefinition get(String id) {
        return all.get(id);
    }

    /** True if typeId is ancestorId or one of its subtypes. */
    boolean isA(String typeId, String ancestorId) {
        for (String t = typeId; t != null; t = all.get(t) == null ? null : all.get(t).getParentTypeId()) {
            if (t.equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }

    /** Converts a value written as text in the data folder to the Java type of the property. */
    static Object parse(PropertyType type, String text) {
        switch (type) {
            case INTEGER: return new BigInteger(text.trim());
            case DECIMAL: return new BigDecimal(text.trim());
            case BOOLEAN: return Boolean.valueOf(text.trim());
            case DATETIME: return java.util.GregorianCalendar.from(java.time.ZonedDateTime.parse(text.trim()));
            default: return text;
        }
    }
}
