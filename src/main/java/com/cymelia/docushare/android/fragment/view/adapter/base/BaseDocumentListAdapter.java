/*
 * Supplies document adapters with shared helpers for drawing one document row: an extension filler
 * for the icon and extension views, a date formatter and a file size formatter, all built from the
 * activity in the constructor. A subclass calls prepareDocumentView once on a newly inflated view,
 * which registers the listed child ids with FindView.holdViewInTags and hides the description and
 * info views. It then calls fillDocumentView for each item, which reads those children back
 * through FindView.inTag, so a view must be prepared before it is filled.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.app.Activity;
import android.view.View;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.model.bean.BaseDocument;

import java.util.Date;
import java.util.List;

public abstract class BaseDocumentListAdapter<Item> extends BaseListAdapter<Item> {

    protected final ExtensionInfoFiller extensionInfoFiller;
    protected final DateFormatFunction dateFormatFunction;
    protected final FileSizeFunction fileSizeFunction;

    /**
     * Starts from an empty Guava ArrayList, so the base class add and reload methods can change it
     * in place.
     */
    public BaseDocumentListAdapter(final Activity activity) {
        this(activity, Lists.<Item>newArrayList());
    }

    public BaseDocumentListAdapter(final Activity activity, final List<Item> data) {
        super(activity, data);

        // The extension type function comes from the application object reached through the
        // activity, so every adapter uses the same one.
        this.extensionInfoFiller = new ExtensionInfoFiller(new NormalIconFunction(),
                                                           DocuShareApp.get(activity).fileExtensionTypeFunction);
        this.dateFormatFunction = new SettingsAwareDateFormatFunction(activity);
        this.fileSizeFunction = new NormalFileSizeFunction(activity);
    }

    protected View prepareDocumentView(final View view) {
        FindView.holdViewInTags(view,
                       R.id.name, R.id.info, R.id.icon, R.id.extension,
                       R.id.date, R.id.content, R.id.size,
                       R.id.description);


        FindView find = FindView.inTag(view);
        View descViev = find.view(R.id.description);
        // Some layouts have no description view, so it is hidden only when it is found.
        if (descViev != null) {
            descViev.setVisibility(View.GONE);
        }

        find.gone(R.id.info);

        return view;
    }

    protected View fillDocumentView(final View view, final BaseDocument item) {
        final FindView find = FindView.inTag(view);

        extensionInfoFiller.fillView(view, item.displayName);
        find.text(R.id.name).setText(item.displayName);

        // Size and date are optional in a layout and are skipped when absent, but the name view is
        // required because it is used without a check.
        if (find.text(R.id.size) != null)
            find.text(R.id.size).setText(fileSizeFunction.apply(item.size));

        if (find.text(R.id.date) != null)
            find.text(R.id.date).setText(dateFormatFunction.apply(new Date(item.timestamp)));

        return view;
    }
}
