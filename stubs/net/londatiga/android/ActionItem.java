/*
 * Small working replacement for an item of the QuickAction popup menu library, which can't be
 * had here: an item with a title.
 */
package net.londatiga.android;

public class ActionItem {
    String title;

    public void setTitle(String title) {
        this.title = title;
    }
}
