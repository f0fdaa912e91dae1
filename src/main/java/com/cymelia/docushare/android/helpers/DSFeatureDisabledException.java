package com.cymelia.docushare.android.helpers;

/**
 * Exception thrown when feature that we tried to use was disabled.
 */
public class DSFeatureDisabledException extends Exception {

}
