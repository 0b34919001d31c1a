package com.soldenix.clickmobile.marsupials.validations;

/**
 * An interface for validators
 */
public interface TextValidator {
	
	/**
	 * True when the text is acceptable.
	 */
	public boolean validate(String str);

}
