/*
 * Holds one string, newText, which the constructor sets and callers read directly.
 */
package com.ixlavan.pages;

public class FillDataEvent {
	public String newText;
	
	public FillDataEvent(String newText) {
		this.newText = newText;
	}
}
