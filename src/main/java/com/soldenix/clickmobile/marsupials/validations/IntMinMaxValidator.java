package com.soldenix.clickmobile.marsupials.validations;

public class IntMinMaxValidator extends MinMaxValidator<Integer> {

	public IntMinMaxValidator(Integer min, Integer max) {
		super(min, max);
	}

	/**
	 * Bounds are inclusive. Text like "1.5" or a value beyond int range fails to parse and is
	 * rejected.
	 */
	@Override
	public boolean validate(String value) {
		
		// empty text or a lone minus sign is accepted as partial input
		if (value.equals(OUTSTANDING_STRING_1) || value.equals(OUTSTANDING_STRING_2))
			return true;
		
		try {
			int number = Integer.parseInt(value);
			// Compares unboxed values, so a null bound throws and is caught as invalid input.
			if (number < getMin() || number > getMax()) return false;
			
		}catch(Exception e) {
			return false;
		}
		
		return true;
	}

}
