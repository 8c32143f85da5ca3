package net.velrirel.framework.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the selected page's dot filled.
 */
public class CircleIndicator extends View {
    private ViewPager viewPager;
    private int selected;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageSelected(position);
            }
        });
        setPageSelected(pager.getCurrentItem());
    }

    public void setPageSelected(int position) {
        selected = position;
        invalidate();
    }

    public int getPageSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        if (count == 0) return;
        float r = Math.min(getHeight() / 2f, getWidth() / (count * 4f));
        float x = (getWidth() - (count * 2 - 1) * 2 * r) / 2f + r;
        for (int i = 0; i < count; i++, x += 4 * r) {
            paint.setStyle(i == selected ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == selected ? Color.WHITE : Color.LTGRAY);
            canvas.drawCircle(x, getHeight() / 2f, r * 0.8f, paint);
        }
    }
}
