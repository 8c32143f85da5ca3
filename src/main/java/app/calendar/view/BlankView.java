/*
 * Defines an empty Android view that draws nothing and holds no state.
 */
package app.calendar.view;

import android.content.Context;
import android.view.View;

public class BlankView extends View{
	public BlankView(Context context) {
		super(context);
	}
}
