package app.calendar.view;

import android.view.View;

/**
 * A plain View with no drawing of its own.
 */
public class BlankView extends View{
}
