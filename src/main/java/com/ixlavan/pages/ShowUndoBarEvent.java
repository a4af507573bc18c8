/*
 * Event that carries a single text value, newText, set at construction.
 */
package com.ixlavan.pages;

public class ShowUndoBarEvent {

    public String newText;

    public ShowUndoBarEvent(String newText) {
        this.newText = newText;
    }

}
