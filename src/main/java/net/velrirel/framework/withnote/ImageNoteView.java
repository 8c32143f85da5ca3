package net.velrirel.framework.withnote;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Shows a shape that ShapeActivity described as SVG text (the page's type 257 content).
 */
public class ImageNoteView extends AppCompatImageView {

    public ImageNoteView(Context context) {
        super(context);
    }

    public ImageNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageData(String svgText) {
        try {
            Picture picture = SVG.getFromString(svgText).renderToPicture();
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(new PictureDrawable(picture));
        } catch (SVGParseException e) {
            Log.d("ImageNoteView", "not an SVG description: " + e.getMessage());
        }
    }
}
