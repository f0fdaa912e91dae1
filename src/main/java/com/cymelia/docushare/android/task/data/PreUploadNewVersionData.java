/*
 * Holds what is needed to upload a new version of an existing document later, carried through a
 * Parcel: the target Document, content URI, version comment, account name and new document name.
 * The Parcel constructor must read fields in the same order writeToParcel writes them: document,
 * uri, versionComment, accountName, newVersionDocumentName.
 */
package com.cymelia.docushare.android.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * Holds the data needed to later upload a new version of an existing Document.
 */
public class PreUploadNewVersionData implements Parcelable
{

    public Document document;       // the document to create a new version of
    public final String uri;        // the URI of the new content
    /**
     * Not set by the constructor, so it is null until assigned.
     */
    public String versionComment;
    public final String accountName;
    public final String newVersionDocumentName;

    public PreUploadNewVersionData(String uri , String accountName, String newVersionDocumentName)
    {
        this.uri = uri;
        this.accountName = accountName;
        this.newVersionDocumentName = newVersionDocumentName;
    }

    /**
     * Private, so parcelled instances are rebuilt only through CREATOR.
     */
    private PreUploadNewVersionData(Parcel in)
    {
        // Read first because writeToParcel writes it first, and a null document comes back as
        // null.
        document = (Document)in.readSerializable();
        uri = in.readString();
        versionComment = in.readString();
        accountName = in.readString();
        newVersionDocumentName = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The cast throws ClassCastException if the concrete Document does not implement
        // Serializable.
        dest.writeSerializable((Serializable)document);
        dest.writeString(uri);
        dest.writeString(versionComment);
        dest.writeString(accountName);
        dest.writeString(newVersionDocumentName);
    }

    public static final Parcelable.Creator<PreUploadNewVersionData> CREATOR
        = new Parcelable.Creator<PreUploadNewVersionData>()
    {
        @Override
        public PreUploadNewVersionData[] newArray(int size)
        {
            return new PreUploadNewVersionData[size];
        }

        @Override
        public PreUploadNewVersionData createFromParcel(Parcel source)
        {
            // Delegates to the private Parcel constructor, which reads fields in write order.
            return new PreUploadNewVersionData(source);
        }
    };

    @Override
    public String toString()
    {
        return "PreUploadNewVersionData [uri=" + uri + ", accountName=" + accountName + ", newVersionDocumentName=" + newVersionDocumentName + ", document=" + document
                + ", versionComment=" + versionComment + "]";
    }
}
