/*
 * List cell holding one caption string; it inflates the with_todo_separator_item layout through
 * the inherited createCellFromXml. The no-argument constructor leaves the text null.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class SeparatorItem2 extends CellTemplate {

    public String  text;

    public SeparatorItem2() {

    }

    public SeparatorItem2(String text) {

        this.text = text;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {

        return createCellFromXml(context,
                R.layout.with_todo_separator_item,
                parent);
    }

}
