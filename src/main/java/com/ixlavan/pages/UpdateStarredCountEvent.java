/*
 * Event that carries a single text value, newText, set at construction.
 */
package com.ixlavan.pages;

public class UpdateStarredCountEvent {

    public String newText;

    public UpdateStarredCountEvent(String newText) {
        this.newText = newText;
    }

}
