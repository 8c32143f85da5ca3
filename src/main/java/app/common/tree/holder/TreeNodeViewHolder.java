package app.common.tree.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import net.velrirel.framework.sync.Workgroup;
import net.velrirel.story.recorder.R;

/** Shows a tree node as one line of text: a TreeNodeLabel's text, or a workgroup node's group name. */
public class TreeNodeViewHolder extends TreeNode.BaseNodeViewHolder<Object> {

    public TreeNodeViewHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, Object value) {
        TreeNodeLabel label = value instanceof TreeNodeLabel ? (TreeNodeLabel) value
                : new TreeNodeLabel(R.string.ic_folder, ((Workgroup) value).szGroupName);
        TextView view = new TextView(context);
        view.setText(label.text);
        view.setPadding(node.getLevel() * 24, 12, 12, 12);
        return view;
    }
}
