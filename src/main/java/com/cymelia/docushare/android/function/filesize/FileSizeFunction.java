package com.cymelia.docushare.android.function.filesize;

import com.google.common.base.Function;

/**
 * Interface for retrieving size of file represented as String.
 *
 */
public interface FileSizeFunction extends Function<Long, String> {

}
