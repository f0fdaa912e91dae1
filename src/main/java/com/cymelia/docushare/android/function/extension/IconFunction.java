package com.cymelia.docushare.android.function.extension;

import com.google.common.base.Function;

/**
 * Function that gives correct icon resource id for specified
 * {@link FileExtensionType}. There can be different implementations like
 * NormalIconFunction and BigIconFunction, depending on icon size.
 */
public interface IconFunction extends Function<FileExtensionType, Integer> {
}
