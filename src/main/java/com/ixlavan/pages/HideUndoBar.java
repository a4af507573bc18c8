/*
 * Holds one string, newText, which the constructor sets; the field stays public.
 */
package com.ixlavan.pages;

public class HideUndoBar {
	public String newText;
	
	public HideUndoBar(String newText) {
		this.newText = newText;
	}
}
