package app.file;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base for list cell templates. Subclasses create the view in newView. Tags work like View tags.
 */
@SuppressWarnings("unused")
public abstract class CellTemplate {
    private Object mTag;
    private SparseArray<Object> mTags;

    public boolean enabled = true;

    public CellTemplate() {
    }

    /**
     * Creates a new cell view.
     *
     * @param context the context
     * @param parent  the parent view group
     * @return the cell view
     */
    public abstract ItemView newView(Context context, ViewGroup parent);

    /**
     * Gets the id.
     *
     * @return the id
     */
    public long getId() {
        return 0;
    }

    /**
     * Inflates the template from xml; does nothing by default.
     *
     * @param res    the resources
     * @param parser the xml parser
     * @param attrs  the attribute set
     */
    public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs) {
    }

    /**
     * Sets the tag.
     *
     * @param tag the tag
     */
    public void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public Object getTag() {
        return mTag;
    }

    /**
     * Gets the tag.
     *
     * @param key
     *         The key identifying the tag
     *
     * @return the tag
     */
    public Object getTag(int key) {
        // The keyed map is created on the first setTag(int, Object). Until then every key reads as
        // null.
        return ((mTags == null) ? null : mTags.get(key));
    }

    /**
     * Sets the tag.
     *
     * @param key
     *         The key identifying the tag
     * @param tag
     *         An Object to tag the view with
     */
    public void setTag(int key, Object tag) {
        if (mTags == null) {
            mTags = new SparseArray<Object>();
        }
        mTags.put(key, tag);
    }

    /**
     * Creates the cell from xml.
     *
     * @param context the context
     * @param resId   the layout resource id
     * @param parent  the parent
     * @return the cell view
     */
    protected static ItemView createCellFromXml(Context context, int resId, ViewGroup parent) {
        // With attachToRoot false, the parent only supplies layout params. The layout's root must
        // be an ItemView, or the cast throws ClassCastException.
        return (ItemView) LayoutInflater.from(context).inflate(resId, parent, false);
    }

    /**
     * Defaults to unchecked. The check box methods below do nothing unless a subclass overrides
     * them.
     */
    public boolean IsChecked() {
        return false;
    }

    public void setCheckBox(boolean value) {
    }

    public void checkBoxShow(boolean value) {
    }
}
