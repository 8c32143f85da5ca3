package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 팝업 윈도우를 보여주는 기본 Class
 *
 */
public class BasePopup {
    protected Context mContext;
    protected WindowManager mWindowManager;
    protected PopupWindow mWindow;
    protected View mRootView;
    protected Drawable mBackground = null;

    protected int mAnimStyle;
    protected int mOrientation;

    protected String filename;

    /**
     * Cleared at the start of every show(); nothing in this class sets it to true.
     */
    private boolean mDidAction;
    /**
     * 위치 보기
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    //애니메이션 종류.
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    /**
     * PopupWindow 생성자.
     *
     * @param context Context
     */
    public BasePopup(Context context) {
        // Defaults to orientation 1, which equals VERTICAL.
        this(context, VERTICAL);
    }

    /**
     * PopupWindow 생성자.
     *
     * @param context Context
     */
    public BasePopup(Context context, int orientation) {
        this(context, orientation, null);
    }

    /**
     * 화면에 보여주는 시스템중 PopupWindow를 구현
     *
     * @param context Context
     * @param orientation 화면 보여줄 방향
     * @param filename 파일 이름
     */
    public BasePopup(Context context, int orientation, String filename) {
        this.filename = filename;
        mContext = context;
        mWindow = new PopupWindow(context);

        // A touch outside the popup dismisses it and is consumed. Every other touch returns false,
        // so the content views still receive it.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();

                    Log.d(".............", String.format("POPUP OUTSIDE %d", 1));

                    return true;
                }

                return false;
            }
        });

        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        mOrientation = orientation;
    }

    /**
     * @return PopupWindow 보여주는 상태
     */
    public boolean IsShow() {
        return mWindow.isShowing();
    }

    /**
     * PopupWindow가 보여지는 상태라면 화면 취소
     */
    public void dismiss() {
        mWindow.dismiss();
    }
    
    /**
	 * @return filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
     * 취소하면서 할 행동.
     */
    protected void onDismiss() {
    }

    protected void onShow() { }

    /**
     * Requires a content view. onShow() runs before the background and size are applied, so a
     * subclass can change mBackground there and it still takes effect.
     */
    protected void preShow() {
        if(mRootView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        onShow();

        // With no background set, an empty BitmapDrawable is used instead of null. PopupWindow
        // relies on a non-null background to dismiss on outside touches and the back key.
        if(mBackground == null)
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            mWindow.setBackgroundDrawable(mBackground);

        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setContentView(mRootView);
    }

    /**
     * PopupWindow 보여질때 애니매이션 화면
     *
     * @param anim PopupWindow 보여질 종류 선택
     */
    public void setAnimStyle(int anim) {
        mAnimStyle = anim;   
    }
    
    /**
     * PopupWindow 배경 설정
     *
     * @param background PopupWindow 보여질 배경화면
     *
     */
    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;    
    }
    
    /**
     * View 대체하는 화면 변경
     *
     * @param layoutResID 대체할 View Layout Id
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflator.inflate(layoutResID, null));
    }
    
    /**
     * View 대체하는 화면 변경
     *
     * @param root Root View
     */
    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    /**
     * Holds the popup width measured on the first show(). Later content changes in this instance
     * do not update it.
     */
    private int rootWidth = 0;

    /**
     * PopupWindow 보여지는 화면의 자리의 동작
     *
     * @param anchor PopupWindow 보여질 View와 동작하는 View
     */
    public void show(View anchor) {
        preShow();

        mDidAction = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =
            new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                     location[1] + anchor.getHeight());

        //PopupWindow의 측정 View
        mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int rootH = mRootView.getMeasuredHeight();
        
        if(rootWidth == 0)
            rootWidth = mRootView.getMeasuredWidth();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        int xPos;

        // If the popup would run off the right edge, its right edge is aligned with the anchor's
        // right edge. Example: screen 1080, anchor left 900, width 100, popup 300 gives x = 700.
        // Otherwise the popup is centred under an anchor wider than itself, or left-aligned with a
        // narrower one.
        if(anchorRect.left + rootWidth > screenWidth)
            xPos = (anchorRect.left - (rootWidth-anchor.getWidth()));
        else {
            if(anchor.getWidth() > rootWidth)
                xPos = anchorRect.centerX() - (rootWidth / 2);
            else
                xPos = anchorRect.left;
       }
        int xPos2 = anchorRect.centerX();
        // True when there is more room above the anchor than below it. Equal room places the popup
        // below.
        boolean onTop = (anchorRect.top > (screenHeight - anchorRect.bottom)) ? true : false;
        int yPos;

        if(onTop) {
            // A popup taller than the room above is pinned at y = 15 so it stays on screen.
            if(rootH > anchorRect.top)
                yPos=15;
            else
                yPos = anchorRect.top - rootH;
        } else
            yPos = anchorRect.bottom;

        // Screen coordinates with NO_GRAVITY: the xPos and yPos chosen above.
        mWindow.showAtLocation(anchor,
                             Gravity.NO_GRAVITY, xPos, yPos);
    }
}
