/*
 * Holds one string key and its string value, set by the constructor and read through getters.
 */
package com.quasavik.apsaramobile;

public class JsonNode {

	String keyNode;
	String keyValue;
	
	public JsonNode(String key, String value) {
		this.keyNode = key;
		this.keyValue = value;
	}
	
	public String getKey() {
		return keyNode;
	}
	
	public String getValue() {
		return keyValue;
	}
}
