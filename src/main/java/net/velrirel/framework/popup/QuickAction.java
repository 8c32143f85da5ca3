package net.velrirel.framework.popup;

import android.content.Context;

/**
 * A PopupAction holding a row of action views, shown beside the view it acts on.
 */
public class QuickAction extends PopupAction {

    public QuickAction(Context context) {
        super(context);
    }
}
