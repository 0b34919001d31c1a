/*
 * Describes a display condition read from JSON. When "AndroidConditionExpression" is the literal
 * true or false in any case, the condition is fixed and its value is taken from the
 * "ConditionExpression" field. Otherwise the text is kept as an expression, and the names passed
 * to getValueForExpression("…") and isLinkEmpty("…") inside it are collected. result holds an
 * outcome set from outside. restore clears it only for expression conditions, and compare checks
 * whether two conditions have the same definition.
 */
package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.Settings.IComparator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionExpression implements IComparator<ConditionExpression> {

	private String expression;
	/**
	 * hasExpression separates expression conditions from fixed ones. result stays false until
	 * setResult is called.
	 */
	private boolean hasExpression, result;
	private ArrayList<String> expressionProprtiesNames;
	private boolean propertyBoolean;

	/**
	 * If the key is absent, every field keeps its default: no expression and a false fixed value.
	 */
	public ConditionExpression(JSONObject data) throws JSONException {
		if (data.has("AndroidConditionExpression")) {
			if (data.getString("AndroidConditionExpression").equalsIgnoreCase("false") || data.getString("AndroidConditionExpression").equalsIgnoreCase("true")) {
				this.hasExpression = false;
				// parseBoolean yields true only for "true" in any case. A missing
				// "ConditionExpression" key makes getString throw out of the constructor.
				this.propertyBoolean = Boolean.parseBoolean(data.getString("ConditionExpression"));
			} else {
				this.hasExpression = true;
				this.expression = data.getString("AndroidConditionExpression");
				this.parsePropertyNames(expression);
			}
		}
	}

	public ConditionExpression(boolean myBoolean){
		this.propertyBoolean = myBoolean;
		this.hasExpression = false;
	}

	public void parsePropertyNames(String expression) {

		// The lazy match keeps calls apart: getValueForExpression("a") &&
		// getValueForExpression("b") yields "a" and "b", not one long match.
		String defaultPattern = "getValueForExpression\\(\"(.*?)\"\\)";
		Pattern pattern = Pattern.compile(defaultPattern);
		Matcher matcher = pattern.matcher(expression);
		ArrayList<String> allMatches = new ArrayList<String>();
		while (matcher.find())
			allMatches.add(matcher.group(1));

		String d2 = "isLinkEmpty\\(\"(.*?)\"\\)";
		Pattern pattern2 = Pattern.compile(d2);
		Matcher matcher2 = pattern2.matcher(expression);

		// isLinkEmpty names are added after all getValueForExpression names, and duplicates are
		// kept.
		while (matcher2.find())
			allMatches.add(matcher2.group(1));
		// When nothing matches, the name list is left unchanged, so a new object keeps it null.
		if (!allMatches.isEmpty())
			this.setExpressionProprtiesNames(allMatches);
	}

	public boolean hasExpression() {
		return hasExpression;
	}

	public void setHasExpression(boolean hasExpression) {
		this.hasExpression = hasExpression;
	}

	public boolean getPropertyBoolean() {
		return propertyBoolean;
	}

	public void setPropertyBoolean(boolean propertyBoolean) {
		this.propertyBoolean = propertyBoolean;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public ArrayList<String> getExpressionProprtiesNames() {
		return expressionProprtiesNames;
	}

	public void setExpressionProprtiesNames(ArrayList<String> expressionProprtiesNames) {
		this.expressionProprtiesNames = expressionProprtiesNames;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	/**
	 * A fixed condition keeps its result, while an expression condition is reset to false until it
	 * is evaluated again.
	 */
	public void restore() {
		if (this.hasExpression)
			result = false;
	}

	@Override
	public boolean compare(ConditionExpression obj) {
		if (obj == null)
			return false;

		// expressions without a parsed expression string compare equal when both are null
		boolean sameExpression = this.expression == null ? obj.expression == null : this.expression.equalsIgnoreCase(obj.expression);
		// result and the collected property names are not part of the comparison.
		if (this.hasExpression != obj.hasExpression || this.propertyBoolean != obj.propertyBoolean || !sameExpression)
			return false;

		return true;
	}
}
