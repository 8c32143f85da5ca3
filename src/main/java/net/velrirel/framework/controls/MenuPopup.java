/*
 * A popup menu that stacks MenuItemView rows and reports a tap to a Handler. Callers add rows with
 * addMenu or addShapeMenuIcon, set a handler, a command code and a tag, then show it. A tap goes
 * from the row's listener through SelectItem to CallbackCommand, which posts a Message carrying
 * the command code, the chosen value and the tag. showArrow reveals the arrow image and shifts it
 * to point at the anchor's centre.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.velrirel.eboard.controls.DrawImageView;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.story.recorder.R;

/**
 * 메뉴 처리하는 클래스
 * 
 *
 */
public class MenuPopup extends PopupAction {
    private ImageView arrowImage;
    private LinearLayout menuLayout;
    private DrawImageView lineIcon;
    /**
     * Message.what for every selection; set together with the handler by setCallbackHandler.
     */
    private int commandPosition = 0;
    /**
     * Sent as Message.obj with every selection; null until setTag is called.
     */
    private Object object = null;
    private Context context;
    private Handler callbackHandler;
    final private int FILE_SELECT = 0;

    /**
     * Menu Pop 생성자.
     * 
     * @param context Context
     */
    public MenuPopup(Context context) {
        super(context);

        // context is stored before init so the row-building methods have it; init itself reads
        // mContext.
        this.context = context;
        init();
    }
    
    /**
     * Menu Pop 생성자
     * 
     * @param context  Context
     */
    public MenuPopup(Context context, int orientation) {
        super(context, orientation);

        this.context = context;
        init();
    }

    /**
     * 
     * @param command Command Position 
     * @param arg1 선택한 값
     * @param arg2 추가 값
     */
    private void CallbackCommand(int command, int arg1, int arg2) {
        // Without a handler a selection is dropped, so taps before setCallbackHandler have no
        // effect.
        if(callbackHandler == null)
            return;

        Message msg = callbackHandler.obtainMessage();
        msg.what = command;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;

        callbackHandler.sendMessage(msg);
    }

    /**
     * 
     * @param position Menu 선택한 정보
     */
    private void SelectItem(int position) {
        // arg2 is always 0 for menu selections.
        CallbackCommand(commandPosition, position, 0);
    }
    
    /**
     * Menu 추가
     *
     * @param message Menu Item 이름
     * @param order 선택지정
     */
    public void addMenu(String message, final int order) {
        MenuItemView itemView = new MenuItemView(context);

        itemView.SetText(message);
        itemView.SetTextColor(Color.BLACK);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // order is captured per row, so each row reports the number given when it was
                 // added.
                 SelectItem(order);
            }
        });
        menuLayout.addView(itemView);
    }
    
    /**
     * 
     * @param message 아이템 이름
     * @param resourceId 아이템에서 보여지는 아이콘 부분
     */
    public void addShapeMenuIcon(String message, int resourceId) {
        MenuItemView itemView = new MenuItemView(context);

        if(resourceId > 0)
            itemView.setImageResource(resourceId);

        itemView.SetText(message);
        itemView.SetTextColor(Color.BLACK);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItemView itemView = (MenuItemView)v;
                // This row reports its icon resource id rather than a position; with no positive
                // resourceId the id stays 0, so every icon-less row sends 0 and they can't be told
                // apart.
                int order = itemView.getImageResource();

                SelectItem(order);
           }
        });
        menuLayout.addView(itemView);
    }

    protected void init() {
        LayoutInflater inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
        View root = inflator.inflate(R.layout.with_menu_layout, null, true);

        menuLayout = (LinearLayout)root.findViewById(R.id.menu_layout);

        arrowImage = (ImageView)root.findViewById(R.id.arrow_down);
        // Hidden until showArrow positions and reveals it; INVISIBLE keeps its space in the
        // layout.
        arrowImage.setVisibility(View.INVISIBLE);

        setContentView(root);
    }
    
    /**
     * @param bVisible Menu Visible Property
     */
    public void menuVisible(boolean bVisible) {
    	// GONE takes the rows out of layout, not just out of sight.
    	menuLayout.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    public void setCallbackHandler(Handler handler, int command) {
        this.callbackHandler = handler;

        this.commandPosition = command;
    }

    public void setTag(Object object) {
        this.object = object;
    }

    /**
     * 메뉴 보여주는 함수
     */
    @Override
    public void show(View anchor, int xOffset, int yOffset) {
        preShow();

        mDidAction = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Log.d("...........", String.format("POPUP %d %d ..............", location[0], location[1]));

        Rect anchorRect =
            new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                     location[1] + anchor.getHeight());

        //PopupWindow의 측정 View
        mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int rootH = mRootView.getMeasuredHeight();
        
        // Width is measured only while rootWidth is still 0, so the first measurement is reused by
        // later shows.
        if(rootWidth == 0)
            rootWidth = mRootView.getMeasuredWidth();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

 		int xPos;
        // A popup that would run past the right edge is right-aligned with the anchor: anchor left
        // 900, width 100, popup 300 on a 1080 screen gives 900+300>1080, so xPos = 900-(300-100) =
        // 700. Otherwise a wider anchor centres the popup under it, or the popup starts at the
        // anchor's left.
        if(anchorRect.left + rootWidth > screenWidth)
            xPos = (anchorRect.left - (rootWidth-anchor.getWidth()));
        else {
            if(anchor.getWidth() > rootWidth)
                xPos = anchorRect.centerX() - (rootWidth / 2);
            else
                xPos = anchorRect.left;
       }

        // Above is chosen when there is more room above the anchor than below it.
        boolean onTop = (anchorRect.top > (screenHeight - anchorRect.bottom)) ? true : false;

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        // The window is placed at the caller's offsets as screen coordinates with no gravity.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * 선택한 Arrow 이미지 출력.
     *
     * @param anchor Popup View 표시
     */
    public void showArrow(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =
            new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                     location[1] + anchor.getHeight());

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        //PopupWindow의 측정 View
        int rootW = mRootView.getMeasuredWidth();

        int xPos;
        // Same edge rule as show, plus a clamp at 0 so a popup wider than the space left of the
        // anchor starts at the screen edge.
        if(anchorRect.left + rootW > screenWidth) {
            xPos = anchorRect.left - (rootW - anchor.getWidth());
            if(xPos < 0)
                xPos = 0;
        }
        else {
            if(anchor.getWidth() > rootW)
                xPos = anchorRect.centerX() - (rootW / 2);
            else
                xPos = anchorRect.left;
        }

        // Anchor centre relative to the popup's left edge, e.g. anchor centre 950 and xPos 700
        // give 250.
        int xPos2 = anchorRect.centerX() - xPos;

        //Arrow Image 위치를 변경(Anchor 중앙에 배치)
        int offsetArrowImage = arrowImage.getMeasuredWidth();
        arrowImage.setVisibility(View.VISIBLE);
        // The cast needs the arrow's parent to give it margin layout params.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)arrowImage.getLayoutParams();
        // Subtracting half the arrow width centres it on that point: 250 with a 20-pixel arrow
        // gives a left margin of 240.
        margin.leftMargin = xPos2 - offsetArrowImage / 2;

        //PopupWindow의 측정 View
        int rootH = mRootView.getMeasuredHeight();
        int yPos = anchorRect.top - rootH;

        Log.d("...........", String.format("MARGIN %d ..............", screenWidth-anchor.getWidth(), yPos));
    }
}
