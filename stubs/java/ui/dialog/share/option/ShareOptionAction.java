// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share.option;

import ui.dialog.share.ClickAction;

/** Wraps the action of one title-bar button. */
public class ShareOptionAction {
    private final ClickAction action;

    public ShareOptionAction(ClickAction action) {
        this.action = action;
    }

    public void perform() {
        if (action != null) action.onClick();
    }
}
