package com.cymelia.docushare.android.fragment.dialog.property;

import com.google.common.collect.ImmutableList;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * UI kind of a CMIS property. Several constants share a base PropertyType and differ only in
 * propertySubtype.
 */
public enum PropertyTypeId {
    BOOLEAN(PropertyType.BOOLEAN),
    ID(PropertyType.ID),
    INTEGER(PropertyType.INTEGER),
    DATETIME(PropertyType.DATETIME),
    DECIMAL(PropertyType.DECIMAL),
    HTML(PropertyType.HTML),
    STRING(PropertyType.STRING),
    URI(PropertyType.URI),
    MENU(PropertyType.STRING, "menu"),
    /**
     * Email base is STRING.
     */
    EMAIL(PropertyType.STRING, "email"),
    /**
     * Text base is STRING.
     */
    TEXT(PropertyType.STRING, "text"),

    /**
     * cmis:name is a String-typed property.
     * Convert any String-typed property with id = cmis:name to NAME.
     */
    NAME(PropertyType.STRING, "name"),

    /**
     * cmis:objectTypeId is an ID-typed property.
     */
    OBJECT_TYPE(PropertyType.ID, PropertyIds.OBJECT_TYPE_ID),
    /**
     * Hidden properties and unsupported property types map here.
     */
    UNKNOWN(null),
    /**
     * cmis:objectId is an ID-typed property.
     * Convert any ID-typed property with id = cmis:objectId to OBJECT_ID.
     */
    OBJECT_ID(PropertyType.ID, PropertyIds.OBJECT_ID);

    public final PropertyType propertyType;
    /**
     * For OBJECT_TYPE and OBJECT_ID this holds the CMIS property id that of() compares against.
     * For plain types it is "default".
     */
    public final String propertySubtype;

    public static final String SUBTYPE_DEFAULT = "default";
    public static final String SUBTYPE_MENU = "menu";
    public static final String SUBTYPE_NAME = "name";
    public static final String SUBTYPE_EMAIL = "email";
    public static final String SUBTYPE_TEXT = "text";
    public static final String ID_SUFFIX_MENU = "$MENU";
    public static final String ID_SUFFIX_EMAIL = "$EMAIL";
    public static final String ID_SUFFIX_TEXT = "$TEXT";

    /**
     * Exact ids, checked only for STRING properties and before any suffix rule, so such a property
     * maps to UNKNOWN.
     */
    private static final ImmutableList<String> IDS_TO_HIDE = ImmutableList.of(
            "ds:paths_to_root$PATHS_TO_ROOT",
            "ds:contentSnippet$STRING",
            "cmis:changeToken"
            );


    PropertyTypeId(PropertyType propertyType, String propertySubtype) {
        this.propertyType = propertyType;
        this.propertySubtype = propertySubtype;
    }

    PropertyTypeId(PropertyType propertyType) {
        this(propertyType, SUBTYPE_DEFAULT);
    }


    /**
     * Converts cmis:name for convenience.
     * Converts cmis:objectTypeId and cmis:objectId for convenience.
     * Converts delineated variants of STRING, including menu, email, and text.
     * @param propertyDefinition
     * @return id, or UNKNOWN if the property is hidden or there is no mapping defined
     */
    public static PropertyTypeId of(PropertyDefinition<?> propertyDefinition) {
        // The id is dereferenced for ID and STRING properties, so a null id throws there; other
        // types never read it.
        String id = propertyDefinition.getId();
        PropertyTypeId result;
        // A definition with a null property type makes this switch throw.
        switch(propertyDefinition.getPropertyType()) {
            case BOOLEAN:
                result= BOOLEAN;
                break;
            case ID:
                if (id.equals(PropertyTypeId.OBJECT_TYPE.propertySubtype)) {
                    result = OBJECT_TYPE;
                } else if (id.equals(PropertyTypeId.OBJECT_ID.propertySubtype)) {
                    result = OBJECT_ID;
                } else {
                    result = ID;
                }
                break;
            case DECIMAL:
                result=DECIMAL;
                break;
            case DATETIME:
                result=DATETIME;
                break;
            case URI:
                result=URI;
                break;
            case INTEGER:
                result=INTEGER;
                break;
            case HTML:
                result=HTML;
                break;
            case STRING:
                // Order matters. The hidden check wins first, then the suffixes, then cmis:name.
                // For example, "ds:contentSnippet$STRING" becomes UNKNOWN even though it would
                // otherwise be STRING.
                if (IDS_TO_HIDE.contains(id)) {
                    result = UNKNOWN;
                } else if (id.endsWith(ID_SUFFIX_MENU)) {
                    result = MENU;
                } else if (id.endsWith(ID_SUFFIX_EMAIL)) {
                    result = EMAIL;
                } else if (id.endsWith(ID_SUFFIX_TEXT)) {
                    result = TEXT;
                } else if (id.equals(PropertyIds.NAME)) {
                    result = NAME;
                } else {
                    result = STRING;
                }
                break;
            // Any other property type maps to UNKNOWN.
            default:
                result= UNKNOWN;
        }
        return result;
    }


    /**
     * The id that of() maps to NAME.
     */
    public static String getNameId() {
        return PropertyIds.NAME;
    }
}
