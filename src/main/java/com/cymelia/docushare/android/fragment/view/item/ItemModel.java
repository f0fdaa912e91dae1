/*
 * Puts a CMIS repository object or a pending new-document upload into one list model, so equality
 * follows the CMIS object id or the upload's id.
 */
package com.cymelia.docushare.android.fragment.view.item;

import com.cymelia.docushare.android.model.bean.NewDocumentUpload;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class ItemModel extends BaseViewItem<ItemModel.Type, CmisObject, NewDocumentUpload> {

    public enum Type {
        CMIS_OBJECT, UPLOAD_NEW_DOCUMENT
    }

    public ItemModel(final CmisObject item) {
        super(Type.CMIS_OBJECT, item, null);
    }

    public ItemModel(final NewDocumentUpload item) {
        super(Type.UPLOAD_NEW_DOCUMENT, null, item);
    }

    /**
     * Uses the CMIS object id, so two fetched copies of the same repository object compare equal.
     */
    @Override
    protected Object getItem1Id(final CmisObject item) {
        return item.getId();
    }

    @Override
    protected Object getItem2Id(final NewDocumentUpload item) {
        return item.id;
    }

}
