/*
 * Event that carries a single text value, newText, set at construction.
 */
package com.ixlavan.pages;

public class UndoDeletedTask {

    public String newText;

    public UndoDeletedTask(String newText) {
        this.newText = newText;
    }

}
