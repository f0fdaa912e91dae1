/*
 * Renders a list of CMIS search results, one row per object, showing name, type icon, size,
 * summary, modification date, folder location and a text snippet with bold search keywords. Child
 * views are looked up once when a row is inflated and stored as tags on the row itself, keyed by
 * their own ids, so rebinding a recycled row needs no further lookups. Selection is kept as an
 * object id rather than a position, and every row compares its object's id with it. Clicking the
 * info button reports the row's object through InfoClickListener.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.CmisObjects;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class SearchResultsAdapter extends BaseListAdapter<CmisObject> {

    private final static String TAG = SearchResultsAdapter.class.getSimpleName();

    /**
     * Markers the server snippet wraps around matched keywords; highlightKeyword removes them and
     * bolds the text between each pair.
     */
    private final static String OPENING_SNIPPET_TAG = "<b>";
    private final static String CLOSING_SNIPPET_TAG = "</b>";
    /**
     * During highlighting Search keywords, text is breaked for readability, so "big"
     * number of chars are present before search row.
     * It is moved so start of snippet will be at left edge of view.
     */
    private final static int LEAVE_LEADING_CHARS_COUNT = 40;

    private final DateFormatFunction dateFormat;
    private final NormalFileSizeFunction fileSizeFunction;

    private final ExtensionInfoFiller extensionInfoFiller;
    /**
     * Passed unchanged to CmisObjects.pickPathToRoot for every row's location text.
     */
    private final List<String> pathToRoot;
    /**
     * Any row whose object id equals this is drawn as selected, so the selection survives the data
     * being reloaded with new object instances.
     */
    private String selectedId;
    private final InfoClickListener infoListener;
    /**
     * Shows or hides the location and snippet rows together; true by default.
     */
    private boolean showLocationSnippetColumns = true;
    /**
     * Only stored for callers through hasMoreResults and setHasMoreResults; getView never reads
     * it.
     */
    private boolean hasMoreResults = false;

    public SearchResultsAdapter(Activity context, List<CmisObject> data, List<String> pathToRoot, InfoClickListener infoListener) {
        super(context, data);
        this.infoListener = infoListener;
        dateFormat = new SettingsAwareDateFormatFunction(context);
        fileSizeFunction = new NormalFileSizeFunction(context);
        Function<String, FileExtensionType> fileExtensionTypeFunction = DocuShareApp
                .get(context).fileExtensionTypeFunction;
        extensionInfoFiller = new ExtensionInfoFiller(
                Preconditions.checkNotNull(new NormalIconFunction()),
                fileExtensionTypeFunction);
        this.pathToRoot = pathToRoot;
    }

    /**
     * Passing null clears the selection; notifyDataSetChanged makes every visible row redraw its
     * background.
     */
    public void setSelected(CmisObject object) {
        selectedId = (object != null) ? object.getId() : null;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A new row is inflated only when ListView has none to recycle; a recycled row already
        // carries its child views as tags from the find calls below.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.search_results_list_item,
                    parent, false);

            /*
             * Optimization: use tag to hold inner views of item, so they are
             * looked up only once when the item view is created.
             * 
             * Never use findViewById in hot spot culprit - this function discover all
             * descendants for every findViewById call;
             */
            find(view, R.id.name);
            find(view, R.id.icon);
            find(view, R.id.extension);
            find(view, R.id.date);
            find(view, R.id.content);
            find(view, R.id.size);
            find(view, R.id.description);
            find(view, R.id.text_snippet);
            find(view, R.id.object_location);

            // The layout may have no info button, so it is checked for null. The listener is
            // attached once per inflated row and learns which object was clicked from the button's
            // tag, which is set again on every bind.
            View infoButton = find(view, R.id.info);
            if (infoButton != null) {
                infoButton.setOnClickListener(infoButtonListener);
            }
        } else {
            view = convertView;
        }

        CmisObject object = getItem(position);

        // getTag is an unchecked cast, so asking for the wrong type fails with a
        // ClassCastException at this assignment, not inside getTag.
        TextView nameTxt = getTag(view, R.id.name);
        nameTxt.setText(object.getName());

        ((ImageView) view.getTag(R.id.icon)).setImageResource(0); // clears previous icon resource
        ((View) view.getTag(R.id.content)).setBackgroundResource(0); // clears previous file extension resource

        // URL objects get the .url extension look and an empty size.
        if (CmisObjects.isUrl(object)) {
            extensionInfoFiller.fillView(view, ".url");
            TextView sizeTxt = getTag(view, R.id.size);
            if (sizeTxt != null) {
                sizeTxt.setText("");
            }
        } else {
            // Objects that are not Documents get no extension fill and rely on the icon and
            // background cleared above.
            if (object instanceof Document) {
                String fileName = ((Document) object).getContentStreamFileName();
                extensionInfoFiller.fillView(view, fileName);
            }

            TextView sizeTxt = getTag(view, R.id.size);
            // The content length is a BigInteger; when it is missing the size text is emptied so a
            // recycled row does not keep the previous row's size.
            if (view.getTag(R.id.size) != null) {
                BigInteger contentStreamLengthObj = (BigInteger) object
                        .getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH);
                sizeTxt.setText(contentStreamLengthObj == null ? "" : fileSizeFunction
                        .apply(contentStreamLengthObj.longValue()));
            }
        }

        TextView descriptionTxt = getTag(view, R.id.description);
        if (descriptionTxt != null) {
            descriptionTxt.setText((String) object
                    .getPropertyValue("ds:summary$STRING"));
        }

        TextView dateTxt = getTag(view, R.id.date);
        if (dateTxt != null) {
            GregorianCalendar dateObj = object.getLastModificationDate();
            // A missing modification date gives empty text instead of leaving the previous row's
            // date.
            dateTxt.setText(dateObj == null ? "" : dateFormat.apply(dateObj.getTime()));
        }

        TextView locationTxt = getTag(view, R.id.object_location);
        if (locationTxt != null) {
            // GONE removes the row from the layout entirely, and the location path is only
            // computed while it is shown.
            locationTxt.setVisibility(showLocationSnippetColumns ? View.VISIBLE : View.GONE);
            if (showLocationSnippetColumns) {
                List<FolderNavigationBar.NavBarFolderInfo> parents = CmisObjects.pickPathToRoot(object, pathToRoot);
                locationTxt.setText(FolderNavigationBar.NavBarFolderInfo.joinPath(parents));
            }
        }

        TextView textSnippetTxt = getTag(view, R.id.text_snippet);
        if (textSnippetTxt != null) {
            // The snippet is set even when it is hidden, so showing the column later never reveals
            // text from another row.
            String textWithSnippet = (String) object.getPropertyValue("ds:contentSnippet$STRING");
            CharSequence processedSnippet = highlightKeyword(textWithSnippet);
            textSnippetTxt.setText(processedSnippet);
            textSnippetTxt.setVisibility(showLocationSnippetColumns ? View.VISIBLE : View.GONE);
        }

        View infoBtn = getTag(view, R.id.info);
        // xxx refactoring: maybe it's better to use view holder to avoid passing
        // cmisObject via tag (first argument of onClick)
        if (infoBtn != null) {
            // The shared infoButtonListener reads this tag, so it must be refreshed on every bind
            // or a recycled button would report the previous row's object.
            infoBtn.setTag(R.id.cmis_object, object);
        }

        // Objects.equal tolerates a null selectedId. The background is set on every bind because a
        // recycled row keeps its last one.
        boolean selected = Objects.equal(selectedId, object.getId());
        view.setBackgroundResource(selected ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);

        return view;
    }

    /**
     * Returns the snippet with tags stripped and each keyword bolded, or an empty string for null.
     * For "a <b>x</b> b <b>y</b>", the first pass turns "<b>x</b>" into a bold "x" and offset
     * becomes 7. The second "<b>" is found at 13 in the original string, which is 13 - 7 = 6 in
     * the edited builder, exactly where it now sits.
     */
    private CharSequence highlightKeyword(String snippet) {
        if (snippet == null) {
            return "";
        }
        // Whitespace runs are collapsed to single spaces before cutting, so the indices found
        // below refer to this normalized text.
        snippet = snippet.replaceAll("\\s+", " ");
        snippet = cutLeadingChars(snippet);

        final SpannableStringBuilder sb = new SpannableStringBuilder(snippet);
        int from = 0;
        int offset = 0;
        int closeTagLength = CLOSING_SNIPPET_TAG.length();
        int tagsLength = closeTagLength + OPENING_SNIPPET_TAG.length();
        while (true) {
            // The search runs on the unmodified string while edits go into sb; offset holds how
            // many tag characters earlier passes removed, so subtracting it maps each index into
            // sb.
            from = snippet.indexOf(OPENING_SNIPPET_TAG, from);
            if (from == -1) {
                break;
            }
            int startIndex = from - offset;
            /*
             * startIndex and offset unwrap the fact that TAGS are removed.
             */
            int endIndex = snippet.indexOf(CLOSING_SNIPPET_TAG, from + 1);
            // An opening tag with no closing tag ends the loop, leaving it and any later tags as
            // plain text.
            if (endIndex == -1) {
                break;
            }
            endIndex -= offset;

            CharSequence keyword = sb.subSequence(
                    startIndex + OPENING_SNIPPET_TAG.length(), endIndex);
            // The whole run from the opening tag through the closing tag is replaced by the inner
            // keyword alone.
            sb.replace(startIndex, endIndex + closeTagLength, keyword);

            offset += tagsLength;

            // The span is applied after the replace, so its range covers the keyword at its new
            // position; later edits only touch text after it.
            sb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex
                    + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The next search starts past the opening tag just consumed.
            from = from + closeTagLength;
        }
        return sb;
    }

    /**
     * Drops text before the first keyword so the highlight sits near the left edge, starting at a
     * word boundary. With the tag at 100, the space search starts at 60; a space at 63 cuts from
     * 64. If the first space is past the tag, the cut falls at the tag itself. If the text has no
     * tag, firstTagPosition is -1, the result is -1 and nothing is cut.
     */
    private String cutLeadingChars(String snippet) {
        int firstTagPosition = snippet.indexOf(OPENING_SNIPPET_TAG);
        int wordAfterChar = snippet.indexOf(' ', firstTagPosition - LEAVE_LEADING_CHARS_COUNT);
        wordAfterChar++;
        int safeWordAfterChar = (wordAfterChar > firstTagPosition) ? firstTagPosition : wordAfterChar;
        // A value of 0, meaning no space was found, or -1, meaning no tag, leaves the snippet
        // whole.
        if (safeWordAfterChar > 0) {
            snippet = snippet.substring(safeWordAfterChar);
        }
        return snippet;
    }

    /**
     * Refreshes all visible rows so the location and snippet visibility takes effect at once.
     */
    public void setShowLocationSnippetColumns(boolean showColumns) {
        showLocationSnippetColumns = showColumns;
        notifyDataSetChanged();
    }

    public interface InfoClickListener {
        /**
         * callback called after selection of info button
         */
        void onInfoClick(CmisObject cmisObject);
    }

    /**
     * One listener serves every row's info button and reads the object from the button's
     * R.id.cmis_object tag.
     */
    private final View.OnClickListener infoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CmisObject cmisObject = getTag(view, R.id.cmis_object);
            Log.d(TAG, "infoBtn.onClick: id=" + cmisObject.getId());
            if (infoListener != null) {
                infoListener.onInfoClick(cmisObject);
            }
        }
    };

    /**
     * Stores the child on the parent under the child's own id, even when it is null, so getTag
     * later returns null for views the layout lacks.
     */
    private View find(View view, int id) {
        View result = view.findViewById(id);
        view.setTag(id, result);
        return result;
    }

    private static <T> T getTag(View view, int id) {
        return (T) view.getTag(id);
    }

    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    public void setHasMoreResults(boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }
    
    
    /**
     * Scans the data linearly by id; returns null when nothing is selected or the selected object
     * is no longer in the list.
     */
    public CmisObject getSelectedCmisObject() {
        if (selectedId != null) {
            final int count = data.size();
            for (int i = 0; i < count; i++) {
                CmisObject object = data.get(i);
                if (selectedId.equals(object.getId())) {
                    return object;
                }
            }
        }
        return null;
    }
}
