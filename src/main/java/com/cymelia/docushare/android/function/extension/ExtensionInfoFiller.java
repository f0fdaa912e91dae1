/*
 * Turns a filename into a file-type badge: display text for its extension, an icon resource and a
 * background color resource. The extension is cut from the name and uppercased, and the injected
 * type function maps it to a FileExtensionType. That type picks the icon through the swappable
 * IconFunction and takes its color from the enum. info bundles the three into an ExtensionInfo,
 * and fillView writes it into a view holding a text view with id extension and an image with id
 * icon.
 */
package com.cymelia.docushare.android.function.extension;

import android.view.View;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;

/**
 * Fills a view containing an extension label and an icon with file extension information.
 */
public class ExtensionInfoFiller {

    /**
     * Immutable bundle of the three badge values. As a non-static inner class, it can only be
     * created with an enclosing ExtensionInfoFiller instance.
     */
    public class ExtensionInfo {
        public final String extension;
        public final int iconResId;
        public final int colorResId;

        public ExtensionInfo(final String extension, final int iconResId, final int colorResId) {
            super();
            this.extension = extension;
            this.iconResId = iconResId;
            this.colorResId = colorResId;
        }
    }

    /**
     * Not final, and the setter does no null check, so it can be replaced after construction.
     * Every icon lookup uses whichever function is set at call time.
     */
    private IconFunction iconFunction;

    private final Function<String, FileExtensionType> typeFunction;

    private final Function<String, String> extensionFunction;

    private final Function<String, String> extensionDisplayFunction;

    public ExtensionInfoFiller(final IconFunction iconFunction,
            final Function<String, FileExtensionType> typeFunction) {
        this.iconFunction = Preconditions.checkNotNull(iconFunction);
        this.typeFunction = Preconditions.checkNotNull(typeFunction);
        // Only the icon and type functions are injected; extension extraction and display
        // shortening are always the static defaults below.
        this.extensionFunction = EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION;
        this.extensionDisplayFunction = PREPARE_EXTENSION_FOR_DISPLAYING;
    }

    public IconFunction getIconFunction() {
        return iconFunction;
    }

    public void setIconFunction(final IconFunction iconFunction) {
        this.iconFunction = iconFunction;
    }

    public String extension(final String filename) {
        return extensionFunction.apply(filename);
    }

    public String extensionDisplay(final String extension) {
        return extensionDisplayFunction.apply(extension);
    }

    public FileExtensionType type(final String extension) {
        return typeFunction.apply(extension);
    }

    public int icon(final FileExtensionType extensionType) {
        return iconFunction.apply(extensionType);
    }

    public int icon(final String filename) {
        return iconFunction.apply(type(extension(filename)));
    }

    public int color(final FileExtensionType extensionType) {
        return extensionType.colorResId;
    }

    public ExtensionInfo info(final String filename) {
        final String extension = extension(filename);
        final FileExtensionType type = type(extension);
        return new ExtensionInfo(extensionDisplay(extension), icon(type), color(type));
    }

    public View fillView(final View view, final ExtensionInfo info) { // NOSONAR
        final FindView find = FindView.inView(view);

        final TextView extensionView = find.text(R.id.extension);
        // An empty extension hides the label, for example for a name with no dot.
        extensionView.setVisibility(info.extension.isEmpty() ? View.GONE : View.VISIBLE);
        extensionView.setText(info.extension);
        extensionView.setBackgroundResource(info.colorResId);

        find.image(R.id.icon).setImageResource(info.iconResId);
        return view;
    }

    public View fillView(final View view, final String filename) {
        return fillView(view, info(filename));
    }

    public static final Function<String, String> EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION =
            new Function<String, String>() {
                @Override
                public String apply(final String filename) {
                    final String nonNullName = Strings.nullToEmpty(filename);
                    String extension = "";
                    // Uses the last dot, so archive.tar.gz gives GZ and .profile gives PROFILE. A
                    // null name, a name without a dot, or a name ending in a dot gives the empty
                    // string.
                    final int dotIndex = nonNullName.lastIndexOf(".");
                    if (dotIndex != -1) {
                        extension = nonNullName.substring(dotIndex + 1).toUpperCase();
                    }
                    return extension;
                }
            };

    // horizontal ellipsis character
    private static final char[] THREE_DOTS_CHARS = Character.toChars(0x2026);

    public static final Function<String, String> PREPARE_EXTENSION_FOR_DISPLAYING =
            new Function<String, String>() {
                @Override
                public String apply(final String extension) {
                    // Example: DOCUMENTX (9 characters) becomes DOCU followed by the ellipsis,
                    // while the five-character XHTML is kept whole. A null extension throws
                    // NullPointerException.
                    return extension.length() > 5 ? extension.substring(0, 4)
                            + String.valueOf(THREE_DOTS_CHARS) : extension;
                }
            };
}
