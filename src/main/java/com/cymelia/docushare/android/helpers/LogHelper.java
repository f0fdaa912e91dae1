/*
 * Builds a readable dump of a CMIS object's properties for logging, one line per property giving
 * the id, the display name in parentheses and the value.
 */
package com.cymelia.docushare.android.helpers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * Helper methods used for logging purposes.
 */
@SuppressWarnings("unused")
public class LogHelper {

    /**
     * This method waits CmisObject as a param, and returns String containing values of all properties.
     * @param cmisObject CmisObject, e.g. Document or Folder, from which get properties
     */
    public static String getCmisObjectProperties(CmisObject cmisObject) {
        // Each line is preceded by a newline, so the result starts with one and is empty for an
        // object with no properties.
        StringBuilder sb = new StringBuilder();
        List<Property<?>> properties = cmisObject.getProperties();
        for (Property<?> p : properties) {
            sb.append("\n");
            sb.append(p.getId() + " (" + p.getDisplayName() + "): ");
            PropertyType type = p.getType();
            Object value = p.getValue();
            sb.append(mapPropertyValueToString(type, value));
        }
        return sb.toString();
    }

    /**
     * Turns a property value into text. Null becomes "null", a list prints as the list's toString,
     * e.g. [a, b], and single values are cast to the Java type expected for their property type.
     */
    private static String mapPropertyValueToString(PropertyType type, Object value) {
        String valueStr;
        if (value == null) {
            valueStr = "null";
        } else if (value instanceof List) {
            // A multi-valued property gives all its values as a list.
            valueStr = String.valueOf(value);
        } else
            switch (type) {
                case STRING:
                case HTML:
                case ID:
                case URI:
                    valueStr = String.valueOf(value);
                    break;
                case BOOLEAN:
                    // The casts assume the value matches its declared type; a mismatch throws
                    // ClassCastException.
                    valueStr = ((Boolean) value).toString();
                    break;
                case INTEGER:
                    valueStr = ((BigInteger) value).toString();
                    break;
                case DECIMAL:
                    valueStr = ((BigDecimal) value).toString();
                    break;
                case DATETIME:
                    // Printed with Date.toString, so in the device's default time zone.
                    valueStr = ((GregorianCalendar) value).getTime().toString();
                    break;
                // Any other property type stops the whole dump with an IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("unexpected property type " + type);
            }
        return valueStr;
    }
}
