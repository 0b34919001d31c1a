package com.soldenix.clickmobile.marsupials.validations;

public class FloatMinMaxValidator extends MinMaxValidator<Float> {

	public FloatMinMaxValidator(Float min, Float max) {
		super(min, max);
	}

	/**
	 * Bounds are inclusive, so with min 0 and max 10, "10" passes and "10.5" fails. Any parse
	 * failure, including a null min or max unboxing, returns false.
	 */
	@Override
	public boolean validate(String value) {
		
		// empty text or a lone minus sign is accepted as partial input
		if (value.equals(OUTSTANDING_STRING_1) || value.equals(OUTSTANDING_STRING_2))
			return true;
		
		try {
			// Accepts forms parseFloat allows, such as "1e2" or a trailing "f", which then get
			// range-checked.
			float number = Float.parseFloat(value);
			
			if (number < getMin() || number > getMax()) return false; 
			
		} catch(Exception e) {
			return false;
		}
		
		return true;
	}

}
