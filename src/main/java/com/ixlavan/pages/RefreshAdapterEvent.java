/*
 * Carries one replacement text string in a public field.
 */
package com.ixlavan.pages;

public class RefreshAdapterEvent {
	public String newText;
	
	public RefreshAdapterEvent(String newText) {
		this.newText = newText;
	}
}
