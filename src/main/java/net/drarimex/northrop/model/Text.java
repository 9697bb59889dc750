/*
 * Holds one fixed pair of strings, a reference name and its value, set once in the constructor.
 */
package net.drarimex.northrop.model;

public class Text {

	private final String refValue;
	private final String refName;

	public Text(String refName, String refValue) {
		super();
		this.refValue = refValue;
		this.refName = refName;
	}

	public String getRefName() {
		return refName;
	}

	public String getRefValue() {
		return refValue;
	}

}
