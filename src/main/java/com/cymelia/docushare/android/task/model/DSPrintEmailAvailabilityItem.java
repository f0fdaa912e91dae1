/*
 * Mutable pair of states recording whether the email and print features are enabled, disabled or
 * not yet checked. Both start as UNCHECKED until a setter stores a result.
 */
package com.cymelia.docushare.android.task.model;

public class DSPrintEmailAvailabilityItem {

	/**
	 * UNCHECKED separates "not determined yet" from a known DISABLED.
	 */
	public enum DSPrintEmailFeatureAvailability {
		ENABLED, DISABLED, UNCHECKED;
	}

	private DSPrintEmailFeatureAvailability emailState = DSPrintEmailFeatureAvailability.UNCHECKED;
	private DSPrintEmailFeatureAvailability printState = DSPrintEmailFeatureAvailability.UNCHECKED;

	public DSPrintEmailFeatureAvailability getEmailState() {
		return emailState;
	}

	public void setEmailState(DSPrintEmailFeatureAvailability emailState) {
		this.emailState = emailState;
	}

	public DSPrintEmailFeatureAvailability getPrintState() {
		return printState;
	}

	public void setPrintState(DSPrintEmailFeatureAvailability printState) {
		this.printState = printState;
	}

}
