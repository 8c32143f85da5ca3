package net.velrirel.framework.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import net.velrirel.framework.controls.BasePopup;

/**
 * A popup shown beside an anchor view (QuickAction style), with an animation chosen from where
 * it opens and a listener told when it closes.
 */
public class PopupAction extends BasePopup {

    /** Set by a subclass when the user picked something before the popup closed. */
    protected boolean mDidAction;
    /** The popup's width, measured on the first show. */
    protected int rootWidth = 0;

    private DismissListener mDismissListener;

    public interface DismissListener {
        void onDismiss();
    }

    public PopupAction(Context context) {
        this(context, VERTICAL);
    }

    public PopupAction(Context context, int orientation) {
        super(context, orientation, null);
        mAnimStyle = ANIM_AUTO;
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                PopupAction.this.onDismiss();
                if (mDismissListener != null)
                    mDismissListener.onDismiss();
            }
        });
    }

    public void setOnDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Picks the window animation: ANIM_AUTO grows from the side of the screen where the popup
     * opens (requestedX against screenWidth); onTop tells whether it opens above its anchor.
     */
    protected void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        int style = mAnimStyle;
        if (style == ANIM_AUTO) {
            if (requestedX <= screenWidth / 4)
                style = ANIM_GROW_FROM_LEFT;
            else if (requestedX >= screenWidth * 3 / 4)
                style = ANIM_GROW_FROM_RIGHT;
            else
                style = ANIM_GROW_FROM_CENTER;
        }
        switch (style) {
            case ANIM_GROW_FROM_LEFT:
            case ANIM_GROW_FROM_RIGHT:
                mWindow.setAnimationStyle(onTop ? android.R.style.Animation_Dialog
                        : android.R.style.Animation_InputMethod);
                break;
            case ANIM_REFLECT:
                mWindow.setAnimationStyle(android.R.style.Animation_Translucent);
                break;
            default:
                mWindow.setAnimationStyle(android.R.style.Animation_Toast);
                break;
        }
    }

    /** Shows the popup at the given screen position. */
    public void show(View anchor, int xOffset, int yOffset) {
        preShow();
        mDidAction = false;
        mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (rootWidth == 0)
            rootWidth = mRootView.getMeasuredWidth();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        setAnimationStyle(screenWidth, location[0] + anchor.getWidth() / 2, yOffset < location[1]);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * Shows the popup below its anchor, or above it when there is more room there, kept inside
     * the screen's width.
     */
    @Override
    public void show(View anchor) {
        preShow();
        mDidAction = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int rootHeight = mRootView.getMeasuredHeight();
        if (rootWidth == 0)
            rootWidth = mRootView.getMeasuredWidth();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        int xPos;
        if (anchorRect.left + rootWidth > screenWidth)
            xPos = Math.max(anchorRect.right - rootWidth, 0);
        else if (anchor.getWidth() > rootWidth)
            xPos = anchorRect.centerX() - rootWidth / 2;
        else
            xPos = anchorRect.left;

        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        int yPos;
        if (onTop)
            yPos = Math.max(anchorRect.top - rootHeight, 15);
        else
            yPos = anchorRect.bottom;

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
