/*
 * Holds everything needed to upload one document and carries it through a Parcel: source URI,
 * media type, base and chosen object type IDs, target folder, title, property values, resize
 * choices and a preview bitmap. setResult fills a case-insensitive, display-name-keyed map of
 * selectable subtypes, from either a type tree or a flat type listing, and switchObjectType then
 * picks from that map. writeToParcel and createFromParcel must handle fields in exactly the same
 * order. Nullable serializable and bitmap fields are preceded by a PRESENT or ABSENT marker byte.
 */
package com.cymelia.docushare.android.task.data;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Tree;

/**
 * Represents data needed to upload a document. It contains enough properties
 * to perform the upload in the background, so it is parcelable.
 */
public class PreUploadDocumentData implements Parcelable {
    /**
     * Marker bytes written before nullable values, so the reader knows whether a value follows.
     */
    private static final byte PRESENT = 1;
    private static final byte ABSENT = 0;

    public final String uri;
    public final DocumentMediaType mediaType;
    public final String baseTypeId;

    // the user can change objectTypeId from the metadata UI
    public String objectTypeId;
    public String location;
    public String documentTitle;
    public String srcMediaFileExtension;
    public Bundle propertyValues;
    public String folderId;
    /**
     * Changed only through setResult, switchObjectType or setObjectType, and only setObjectType
     * also updates objectTypeId.
     */
    private ObjectType objectType;
    /**
     * Maps display name to type, case-insensitive and unmodifiable once set; it stays null until
     * setResult runs.
     */
    private SortedMap<String, ObjectType> subTypes;

    /**
     * <p>
     *    the resize percentage defaults to -1 until it is set.
     */
    public int resizeImagePercents = -1;

    /**
     *<p>
     *    the spinner position defaults to -1 so that we know the user
     *    hasn't touched the spinner.
     */
    public static final int NO_RESIZE_SPINNER_POSITION = -1;
    public int resizeSpinnerPosition = NO_RESIZE_SPINNER_POSITION;

    public Bitmap preview;

    public PreUploadDocumentData(String uri, DocumentMediaType mediaType, String baseTypeId, String objectTypeId) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.baseTypeId = baseTypeId;
        this.objectTypeId = objectTypeId;
    }

    public PreUploadDocumentData(String uri, DocumentMediaType mediaType, String baseTypeId) {
        // the object type defaults to the base type
        this(uri, mediaType, baseTypeId, baseTypeId);
    }

    /**
     * Replaces both the current type and the subtype map, leaving objectTypeId unchanged. The tree
     * is flattened so subtypes at every depth become selectable.
     */
    public void setResult(List<Tree<ObjectType>> docTypesTree, ObjectType objectType) {
        this.objectType = objectType;

        // With case-insensitive keys, display names "Invoice" and "invoice" collide, and the one
        // put later wins.
        TreeMap<String, ObjectType> typesMap = new TreeMap<String, ObjectType>(String.CASE_INSENSITIVE_ORDER);
        processTree(docTypesTree, typesMap);
        subTypes = Collections.unmodifiableSortedMap(typesMap);
    }

    /**
     * Same as the tree variant, but it takes only the listed types and does not descend into their
     * children.
     */
    public void setResult(ItemIterable<ObjectType> typeChildren, ObjectType objectType) {
        this.objectType = objectType;
        TreeMap<String, ObjectType> typesMap = new TreeMap<String, ObjectType>(String.CASE_INSENSITIVE_ORDER);
        processList(typeChildren, typesMap);
        subTypes = Collections.unmodifiableSortedMap(typesMap);
    }

    /**
     * Looks up a subtype by display name, ignoring case. It returns null and changes nothing if
     * setResult has not run, while an unknown name sets objectType to null. objectTypeId is not
     * updated.
     */
    public ObjectType switchObjectType(String displayName) {
        if (subTypes == null) {
            return null;
        }
        objectType = subTypes.get(displayName);
        return objectType;
    }

    /**
     * Keeps objectType and objectTypeId in step. A null argument throws NullPointerException after
     * objectType has already been set to null.
     */
    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
        this.objectTypeId = objectType.getId();
    }

    public SortedMap<String, ObjectType> getSubTypes() {
        return subTypes;
    }

    public ObjectType getObjectType() {
        return objectType;
    }


    /**
     * Pre-order walk: each node is put before its children, so a descendant with the same display
     * name overwrites its ancestor. Recursion depth equals tree depth.
     */
    private void processTree(List<Tree<ObjectType>> treeList, Map<String, ObjectType> output) {
        for (Tree<ObjectType> objectTypeTree : treeList) {
        	ObjectType objectType = objectTypeTree.getItem();
            output.put(objectType.getDisplayName(), objectType);
            processTree(objectTypeTree.getChildren(), output);
        }
    }

    private void processList(ItemIterable<ObjectType> typeChildren, TreeMap<String, ObjectType> output) {
        for (ObjectType objectType : typeChildren) {
            output.put(objectType.getDisplayName(), objectType);
        }
    }



    @Override
    public String toString()
    {
        // Leaves mediaType, preview and the resize settings out of the string.
        return "PreUploadDocumentData [uri=" + uri + ", baseTypeId=" + baseTypeId + ", objectTypeId=" + objectTypeId + ", location=" + location + ", objectType=" + objectType
                + ", documentTitle=" + documentTitle + ", scrMediaFileExtension=" + srcMediaFileExtension + ", propertyValues=" + propertyValues + ", folderId=" + folderId
                + ", subTypes=" + subTypes + "]";
    }

    public Bitmap getPreview()
    {
        return preview;
    }

    public void setPreview(Bitmap preview)
    {
        this.preview = preview;
    }


    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // This order is the wire format. createFromParcel reads in the same sequence, so any added
        // field must go in the same position in both methods.
        dest.writeString(uri);
        // Media type may be null, and the marker byte lets the reader restore null.
        safelyWriteSerializable(dest, mediaType);
        dest.writeString(baseTypeId);
        // Need to write objectTypeId
        dest.writeString(objectTypeId);
        dest.writeString(location);
        safelyWriteSerializable(dest, objectType);
        // Null when setResult never ran, in which case only the ABSENT byte is written.
        safelyWriteSerializable(dest, (Serializable) subTypes);
        dest.writeString(documentTitle);
        // writeBundle and readBundle handle a null bundle themselves, so no marker byte is used
        // here.
        dest.writeBundle(propertyValues);
        dest.writeString(folderId);
        // Bitmap.writeToParcel puts the pixel data inline after the marker, so a large preview
        // enlarges the parcel accordingly.
        safelyWriteBitmap(dest, preview, 0);
        dest.writeInt(resizeImagePercents);
        dest.writeString(srcMediaFileExtension);
        dest.writeInt(resizeSpinnerPosition);
    }

    /**
     * Static so that CREATOR can delegate to it. The three-argument constructor sets objectTypeId
     * to baseTypeId, and the next read replaces it with the value that was written.
     */
    public static PreUploadDocumentData createFromParcel(final Parcel src) {
        String uri = src.readString();
        DocumentMediaType mediaType = safelyReadSerializable(src);
        String baseTypeId = src.readString();
        PreUploadDocumentData documentData = new PreUploadDocumentData(uri, mediaType, baseTypeId);
        // need to read objectTypeId
        documentData.objectTypeId = src.readString();
        documentData.location = src.readString();
        documentData.objectType = safelyReadSerializable(src);
        documentData.subTypes = safelyReadSerializable(src);
        documentData.documentTitle = src.readString();
        documentData.propertyValues = src.readBundle();
        documentData.folderId = src.readString();
        documentData.preview = safelyReadBitmap(src);
        documentData.resizeImagePercents = src.readInt();
        documentData.srcMediaFileExtension = src.readString();
        documentData.resizeSpinnerPosition = src.readInt();
        return documentData;
    }

    /**
     * Android rebuilds instances from a Parcel through this field, and it delegates to the static
     * reader.
     */
    public static final Parcelable.Creator<PreUploadDocumentData> CREATOR = new Parcelable.Creator<PreUploadDocumentData>() {
        @Override
        public PreUploadDocumentData createFromParcel(Parcel src) {
            return PreUploadDocumentData.createFromParcel(src);
        }

        @Override
        public PreUploadDocumentData[] newArray(int size) {
            return new PreUploadDocumentData[size];
        }
    };

    private static void safelyWriteString(Parcel dest, String s) {
        if (s != null) {
            dest.writeByte(PRESENT);
            dest.writeString(s);
        }
        else {
            dest.writeByte(ABSENT);
        }
    }

    private static String safelyReadString(Parcel src) {
        if (src.readByte() == PRESENT) {
            return src.readString();
        }
        else {
            return null;
        }
    }

    /**
     * Writes PRESENT and then the serialized object, or only ABSENT for null; the matching read
     * must come at the same position.
     */
    private static void safelyWriteSerializable(Parcel dest, Serializable s) {
        if (s != null) {
            dest.writeByte(PRESENT);
            dest.writeSerializable(s);
        }
        else {
            dest.writeByte(ABSENT);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T safelyReadSerializable(Parcel src) {
        if (src.readByte() == PRESENT) {
            return (T) src.readSerializable();
        }
        else {
            return null;
        }
    }

    private static void safelyWriteParcelable(Parcel dest, Parcelable p, int flags) {
        if (p != null) {
            dest.writeByte(PRESENT);
            dest.writeParcelable(p, flags);
        }
        else {
            dest.writeByte(ABSENT);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T safelyReadParcelable(Parcel src, ClassLoader loader) {
        if (src.readByte() == PRESENT) {
            return (T) src.readParcelable(loader);
        }
        else {
            return null;
        }
    }

    private static void safelyWriteBitmap(Parcel dest, Bitmap b, int flags) {
        if (b != null) {
            dest.writeByte(PRESENT);
            b.writeToParcel(dest, 0);
        }
        else {
            dest.writeByte(ABSENT);
        }
    }

    private static Bitmap safelyReadBitmap(Parcel src) {
        if (src.readByte() == PRESENT) {
            // Bitmap.CREATOR consumes exactly what Bitmap.writeToParcel wrote after the marker.
            return Bitmap.CREATOR.createFromParcel(src);
        }
        else {
            return null;
        }
    }
}
