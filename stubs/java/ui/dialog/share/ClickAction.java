// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share;

/** What a title-bar button does when pressed. */
public interface ClickAction {
    void onClick();
}
