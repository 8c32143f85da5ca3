// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.dialog.share.option.ShareOptionButton;

/** Lays out the title bar above the body in a dialog. */
public class ShareDialogBuilder {
    private final ShareDialogParams params;

    public ShareDialogBuilder(ShareDialogParams params) {
        this.params = params;
    }

    public Dialog build() {
        final Dialog dialog = new Dialog(params.context, params.themeResId);
        LinearLayout root = new LinearLayout(params.context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(params.context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.addView(button(dialog, params.title.primary));
        TextView title = new TextView(params.context);
        title.setText(params.title.title);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(dialog, params.title.secondary));
        root.addView(bar);
        if (params.content != null) root.addView(params.content);
        dialog.setContentView(root);
        return dialog;
    }

    private View button(final Dialog dialog, final ShareOptionButton option) {
        ImageButton button = new ImageButton(params.context);
        if (option == null) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setImageDrawable(option.icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option.action.perform();
                if (option.closes()) dialog.dismiss();
            }
        });
        return button;
    }
}
