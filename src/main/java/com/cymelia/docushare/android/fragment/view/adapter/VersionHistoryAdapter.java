/*
 * Lists the versions of a document, one row per version, showing its label, a tag on the latest
 * version, check-in comment, author and creation date. Each inflated row keeps its child views in
 * a ViewHolder stored as the row's tag. The info button gets the version as its own tag on every
 * bind. A shared listener reads that tag and hands the version to ShowVersionInfoCallback.
 * Selection is kept as a version id and compared with each row's id when binding.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;

public class VersionHistoryAdapter extends BaseListAdapter<Document> {
    private static final String TAG = VersionHistoryAdapter.class.getSimpleName();

    private final DateFormatFunction dateFormat;
    /**
     * Id of the selected version; null means no version is highlighted.
     */
    private String selectedId;
    private final ShowVersionInfoCallback showVersionInfoCallback;

    public interface ShowVersionInfoCallback {
        void showInfo(Document version);
    }

    public VersionHistoryAdapter(Context context, List<Document> data,
                                 ShowVersionInfoCallback showVersionInfoCallback) {
        super(context, data);
        dateFormat = new SettingsAwareDateFormatFunction(context);
        // A null callback fails here with a NullPointerException, so infoButtonListener can call
        // it without a check.
        this.showVersionInfoCallback = Preconditions.checkNotNull(showVersionInfoCallback);
    }

    public void setSelected(Document object) {
        selectedId = (object != null) ? object.getId() : null;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The row is inflated and its children looked up only when there is nothing to recycle;
        // the info listener is attached at the same time.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.version_history_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.versionLabel = (TextView) view.findViewById(R.id.version_label);
            viewHolder.currentVersionTag = view.findViewById(R.id.current_version_tag);
            viewHolder.versionComments = (TextView) view.findViewById(R.id.version_comments);
            viewHolder.createdBy = (TextView) view.findViewById(R.id.created_by);
            viewHolder.creationDate = (TextView) view.findViewById(R.id.creation_date);
            viewHolder.lastModifiedBy = (TextView) view.findViewById(R.id.last_modified_by);
            viewHolder.lastModificationDate = (TextView) view
                    .findViewById(R.id.last_modification_date);

            ImageButton infoButton = (ImageButton) view.findViewById(R.id.info);
            infoButton.setOnClickListener(infoButtonListener);
            viewHolder.infoButton = infoButton;

            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        Document version = getItem(position);

        // The label comes from a string resource that takes the version label as its format
        // argument.
        viewHolder.versionLabel.setText(getContext()
                .getString(R.string.version_history_item_label, version.getVersionLabel()));
        // Only the latest version shows the current-version tag.
        viewHolder.currentVersionTag.setVisibility(version.isLatestVersion() ? View.VISIBLE
                : View.GONE);

        String versionComments = version.getCheckinComment();
        // Every optional field sets its visibility both ways, because a recycled row keeps
        // whatever the previous version left.
        if (TextUtils.isEmpty(versionComments)) {
            viewHolder.versionComments.setVisibility(View.GONE);
        } else {
            viewHolder.versionComments.setVisibility(View.VISIBLE);
            viewHolder.versionComments.setText(versionComments);
        }

        String createdBy = version.getCreatedBy();
        if (TextUtils.isEmpty(createdBy)) {
            viewHolder.createdBy.setVisibility(View.GONE);
        } else {
            viewHolder.createdBy.setVisibility(View.VISIBLE);
            viewHolder.createdBy.setText(createdBy);
        }

        GregorianCalendar creationDate = version.getCreationDate();
        if (creationDate != null) {
            viewHolder.creationDate.setVisibility(View.VISIBLE);
            viewHolder.creationDate.setText(dateFormat.apply(creationDate.getTime()));
        } else {
            viewHolder.creationDate.setVisibility(View.GONE);
        }

        // These two fields are hidden in every row by this adapter.
        viewHolder.lastModifiedBy.setVisibility(View.GONE);
        viewHolder.lastModificationDate.setVisibility(View.GONE);

        // The shared infoButtonListener reads the version from this tag, so it must be set on each
        // bind.
        viewHolder.infoButton.setTag(version);

        // Objects.equal tolerates a null selectedId; the background is reset on every bind for
        // recycled rows.
        boolean selected = Objects.equal(selectedId, version.getId());
        view.setBackgroundResource(selected ? R.drawable.item_selector_selected
                : R.drawable.item_selector_normal);

        return view;
    }

    /**
     * Scans linearly by id and returns null when nothing is selected or the selected version is no
     * longer in the list.
     */
    public Document getSelectedVersion() {
        if (selectedId != null) {
            final int count = data.size();
            for (int i = 0; i < count; i++) {
                Document document = data.get(i);
                if (selectedId.equals(document.getId())) {
                    return document;
                }
            }
        }
        return null;
    }

    private final View.OnClickListener infoButtonListener = new ClickListener() {
        @Override
        protected void click(View view) {
            // The cast relies on the Document tag set at bind time.
            Document version = (Document) view.getTag();
            Log.d(TAG, "onClick: version id " + version.getId());
            showVersionInfoCallback.showInfo(version);
        }
    };

    private static class ViewHolder {
        TextView versionLabel;
        TextView versionComments;
        TextView createdBy;
        TextView creationDate;
        TextView lastModifiedBy;
        TextView lastModificationDate;
        View currentVersionTag;
        ImageButton infoButton;
    }
}
