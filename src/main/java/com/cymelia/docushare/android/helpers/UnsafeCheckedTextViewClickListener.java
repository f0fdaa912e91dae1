package com.cymelia.docushare.android.helpers;

/**
 * Click listener without a safety delay, so repeated clicks are not suppressed.
 */
public abstract class UnsafeCheckedTextViewClickListener extends CheckedTextViewClickListener {

	/**
	 * Returning 0 turns off the inherited delay, so rapid repeated clicks all get through.
	 */
	@Override
	protected int getSafetyDelay() {
		return 0;
	}

}
