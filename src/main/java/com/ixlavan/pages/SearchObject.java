/*
 * Holds one search result: its row id, the id of the page it belongs to, its title text, and flags
 * saying whether it is a child entry or a page itself. All fields can be changed through setters.
 */
package com.ixlavan.pages;

public class SearchObject {

    long rowId, labelRowId;
    String taskTitle;
    boolean isChild, isPage;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public boolean isChild() {
        return isChild;
    }

    public void setChild(boolean isChild) {
        this.isChild = isChild;
    }

    public long getLabelRowId() {
        return labelRowId;
    }

    public void setLabelRowId(long labelRowId) {
        this.labelRowId = labelRowId;
    }

    public boolean isPage() {
        return isPage;
    }

    public void setPage(boolean isPage) {
        this.isPage = isPage;
    }

    /**
     * The text argument becomes the title, and isItem sets the child flag.
     */
    public SearchObject(long rowId, long labelRowId, String text,
            boolean isItem, boolean isPage) {
        this.rowId = rowId;
        this.taskTitle = text;
        this.isChild = isItem;
        this.labelRowId = labelRowId;
        this.isPage = isPage;
    }
}
