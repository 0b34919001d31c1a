package com.soldenix.clickmobile.marsupials.validations;

/**
 * This class will do minimun/maximum validation on numbers or numeric values in general.<br>
 * It's assumed this subclass already knows the generic type of the value.<br>
 * For example, {@linkplain IntMinMaxValidator} will take {@link Integer}s as min\max.<br>
 * It will try to turn the text into an Integer and if succeeded test it's value accordingly 
 */
abstract class MinMaxValidator<T> implements TextValidator{

	/**
	 * Both strings pass validation unchecked so a user can still be typing a number, for example
	 * "-" before "-5".
	 */
	static final String OUTSTANDING_STRING_1 = "";
	static final String OUTSTANDING_STRING_2 = "-";
	
	private T min;
	private T max;
	
	MinMaxValidator(T min, T max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Setters return this for chaining and apply to later validate calls only.
	 */
	public MinMaxValidator setMin(T min) {
		this.min = min;
		return this;
	}
	
	public MinMaxValidator setMax(T max) {
		this.max = max;
		return this;
	}
	
	T getMin() {
		return min;
	}
	
	T getMax() {
		return max;
	}
	
}
