package app.common.tree.holder;

/** A tree row's content: an icon string resource and its text. */
public class TreeNodeLabel {
    public final int icon;
    public final String text;

    public TreeNodeLabel(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
