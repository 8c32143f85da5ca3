/*
 * Shows a panel of shape-drawing options and turns each change on it into a message for the host.
 * Every control writes its value into the one shared shapeFigure object, then calls setEvent.
 * setEvent sends that object to the Handler given through setHandler, with the current shape type
 * and an event code. The host sends chosen colors back through setColor and switches which panels
 * are shown through setShapeType. Both of those touch views that Initial looks up, so they need
 * onViewCreated to have run first.
 */
package net.velrirel.framework.Shape;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

import java.util.ArrayList;

public class ShapeOptionFragment extends Fragment {

	/**
	 * One object that every event message carries as msg.obj, so the receiver reads the latest
	 * values of all options and not only the one that changed.
	 */
	public ShapeOptions shapeFigure;

	/**
	 * Starts at ShapeOptions.NONE so that the first setShapeType call counts as a change and
	 * applies panel visibility.
	 */
	public int shapeType = ShapeOptions.NONE;

	private LinearLayout fillPanel;

	private Button strokeColorButton;
	private Button fillColorButton;

	private LinearLayout linePanel;
	private LinearLayout widthPanel;
	private LinearLayout heightPanel;
	private LinearLayout startAnglePanel;
	private LinearLayout endAnglePanel;

	private Spinner widthSpinner;

	private CheckBox crossPathCheck;

	/**
	 * The spinner's width labels. The item listener reads a width back from this list by position,
	 * so it must stay in the same order as the adapter.
	 */
	private ArrayList<String> arrayList;
	private Handler optionHandler;

	/**
	 * Width and height stay 0 until their seek bars first report progress, which then sets them to
	 * at least 200.
	 */
	public ShapeOptionFragment() {
		shapeFigure = new ShapeOptions();
		shapeFigure.width = 0;
		shapeFigure.height = 0;


		Log.d(".....", String.format("ShapeOptionFragment %s", "START"));

	}

	/**
	 * Looks up every control in the inflated layout and attaches its listener. Each listener
	 * stores its value in shapeFigure, or leaves it alone for buttons, and then calls setEvent.
	 */
	private void Initial(View view) {

		CheckBox strokeSelectCheck = (CheckBox) view
				.findViewById(WithNoteResourceIds.stroke_checkbox);
		// Only setEvent's arg1 says which option changed; the new flag itself travels inside
		// shapeFigure, and arg2 is 0.
		strokeSelectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shapeFigure.strokeUsed = ((CheckBox) view).isChecked();
				setEvent(ShapeOptions.STROKE_SELECT, 0);
			}
		});

		CheckBox fillSelectCheck = (CheckBox) view
				.findViewById(WithNoteResourceIds.fill_checkbox);
		fillSelectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shapeFigure.fillUsed = ((CheckBox) view).isChecked();
				setEvent(ShapeOptions.FILL_SELECT, 0);
			}
		});

		// Both color buttons only ask for a color with value 0. The chosen color comes back
		// through setColor, which also paints the button.
		strokeColorButton = (Button) view
				.findViewById(WithNoteResourceIds.stroke_color_button);
		strokeColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setEvent(ShapeOptions.STROKE_COLOR, 0);
			}
		});

		widthSpinner = (Spinner) view
				.findViewById(WithNoteResourceIds.stroke_spinner);
		widthSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// Maps the spinner position to a width through the list. For example,
						// position 14 holds "16", since positions 0 to 11 hold 0 to 11 and
						// positions 12 to 14 hold 12, 14 and 16. The width 16 is sent as arg2.
						String strWidth = arrayList.get(position);
						shapeFigure.strokeWidth = Integer.parseInt(strWidth);
						setEvent(ShapeOptions.STROKE_WIDTH, shapeFigure.strokeWidth);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Runs after the listener is attached, so arrayList is filled before any item-selected
		// callback can read it.
		setRecordSpinner(widthSpinner, shapeFigure.strokeWidth);

		fillPanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.fill_layout);

		fillColorButton = (Button) view
				.findViewById(WithNoteResourceIds.fill_color_button);
		fillColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setEvent(ShapeOptions.FILL_COLOR, 0);
			}
		});

		CheckBox crossPathSelectCheck = (CheckBox) view
				.findViewById(WithNoteResourceIds.crosspath_checkbox);
		crossPathCheck = crossPathSelectCheck;
		crossPathSelectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shapeFigure.closePathUsed = ((CheckBox) view).isChecked();
				setEvent(ShapeOptions.PATH_CLOSE_SELECT, 0);
			}
		});

		Button sideAdd = (Button) view
				.findViewById(WithNoteResourceIds.side_add_button);
		sideAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends a step of +1 rather than a count; the side count itself is not kept in
				// this class.
				setEvent(ShapeOptions.LINE_COUNT_SELECT, 1);
			}
		});

		Button sideMinus = (Button) view
				.findViewById(WithNoteResourceIds.side_minus_button);
		sideMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends a step of -1 with the same event code as the add button.
				setEvent(ShapeOptions.LINE_COUNT_SELECT, -1);
			}
		});

		linePanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.side_count_layout);

		SeekBar rotateSeek = (SeekBar) view
				.findViewById(WithNoteResourceIds.rotate_seek);
		rotateSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// The raw seek progress is stored as the rotation with no offset or
						// scaling.
						shapeFigure.rotate = progress;
						Log.d(".......", String.format("ROTATE : %d", progress));

						setEvent(ShapeOptions.ROTATE_SELECT, 0);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		startAnglePanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.start_angle_layout);

		SeekBar startAngleSeek = (SeekBar) view
				.findViewById(WithNoteResourceIds.start_angle_seek);
		startAngleSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						shapeFigure.startAngle = progress;

						setEvent(ShapeOptions.START_ANGLE_SELECT, 0);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		endAnglePanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.end_angle_layout);

		SeekBar endAngleSeek = (SeekBar) view
				.findViewById(WithNoteResourceIds.end_angle_seek);
		// Called before the listener is attached, so this starting position neither writes
		// shapeFigure.endAngle nor sends an event.
		endAngleSeek.setProgress(360);
		endAngleSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						shapeFigure.endAngle = progress;
						setEvent(ShapeOptions.END_ANGLE_SELECT, 0);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		widthPanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.width_layout);

		SeekBar widthSeek = (SeekBar) view
				.findViewById(WithNoteResourceIds.width_seek);
		widthSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						// Adds 200 to the progress, so progress 0 gives a width of 200 and the
						// width never falls below 200 once the bar has moved.
						shapeFigure.width = progress + 200;
						Log.d(".......", String.format(".... WIDTH : %f",
								shapeFigure.width));

						setEvent(ShapeOptions.WIDTH_SELECT, 0);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		heightPanel = (LinearLayout) view
				.findViewById(WithNoteResourceIds.height_layout);

		SeekBar heightSeek = (SeekBar) view
				.findViewById(WithNoteResourceIds.height_seek);
		heightSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						// Uses the same offset of 200 as the width bar.
						shapeFigure.height = progress + 200;

						Log.d(".......", String.format(".... HEIGHT : %f",
								shapeFigure.height));

						setEvent(ShapeOptions.HEIGHT_SELECT, 0);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

	}

	/**
	 * Builds 25 choices: 0 to 11, then 12 to 26 in steps of 2, then 28 to 44 in steps of 4.
	 * selected is a width, and the choice that shows it is selected. A width that is not in the
	 * list is used as a position.
	 */
	private void setRecordSpinner(Spinner spinner, int selected) {
		arrayList = new ArrayList<String>();

		for (int i = 0; i < 12; i++) {
			arrayList.add(String.format("%d", i));
		}
		for (int i = 12; i < 28; i += 2) {
			arrayList.add(String.format("%d", i));
		}
		for (int i = 28; i < 48; i += 4) {
			arrayList.add(String.format("%d", i));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, arrayList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Example: a selected width of 16 is found at position 14. A width of 13 is not in the
		// list, so position 13 is used, which shows "14".
		int position = arrayList.indexOf(String.format("%d", selected));
		spinner.setSelection(position >= 0 ? position : selected);

	}

	public int getShapeType() {
		return shapeType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Passes false because the fragment framework attaches the returned view to the container
		// itself.
		View layout = inflater.inflate(R.layout.with_shape_option_layout,
				container, false);
        super.onCreate(savedInstanceState);

        // Pick up the parcel argument, if any.
        Bundle args = getArguments();
        if (args != null) {
			WorkgroupParcelable wgParcel = (WorkgroupParcelable) args.getParcelable("bundle");
        }
		Log.d(".....", String.format("CLOUDBOARD PATHNAME SAVPATH %s", "START"));

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before setShapeType, because that method changes the visibility of panels found
		// here.
		Initial(view);

		// Makes polygon the starting type; visibility changes only if SHAPE_POLYGON_TYPE differs
		// from the initial NONE.
		setShapeType(ShapeOptions.SHAPE_POLYGON_TYPE);
	}

	/**
	 * The three shape types are handled the same way. Any other shape type, or a color type other
	 * than stroke or fill, changes nothing.
	 */
	public void setColor(int shapeType, int selectColorType, int color) {
		if (shapeType == ShapeOptions.SHAPE_LINE_TYPE) {
			if (selectColorType == ShapeOptions.STROKE_COLOR) {
				shapeFigure.strokeColor = color;
				strokeColorButton.setBackgroundColor(color);
			} else if (selectColorType == ShapeOptions.FILL_COLOR) {
				shapeFigure.fillColor = color;
				fillColorButton.setBackgroundColor(color);
			}
		} else if (shapeType == ShapeOptions.SHAPE_POLYGON_TYPE) {
			if (selectColorType == ShapeOptions.STROKE_COLOR) {
				shapeFigure.strokeColor = color;
				strokeColorButton.setBackgroundColor(color);
			} else if (selectColorType == ShapeOptions.FILL_COLOR) {
				shapeFigure.fillColor = color;
				fillColorButton.setBackgroundColor(color);
			}
		} else if (shapeType == ShapeOptions.SHAPE_CIRCLE_TYPE) {
			if (selectColorType == ShapeOptions.STROKE_COLOR) {
				shapeFigure.strokeColor = color;
				strokeColorButton.setBackgroundColor(color);
			} else if (selectColorType == ShapeOptions.FILL_COLOR) {
				shapeFigure.fillColor = color;
				fillColorButton.setBackgroundColor(color);
			}
		}
	}

	/**
	 * The message carries shapeType as what, shapeFigure as obj, the event code as arg1 and a
	 * value as arg2. The value is a width, a side step or 0.
	 */
	public void setEvent(int eventType, int eventValue) {
		Log.d("##############", String.format("setEvent : %d", shapeType));
		// If no handler has been set, the exception from sendMessage is caught and logged, so the
		// event is dropped and no error reaches the caller.
		try {
			Message msg = Message.obtain(optionHandler, 0);
			msg.what = shapeType;
			msg.obj = shapeFigure;
			msg.arg1 = eventType;
			msg.arg2 = eventValue;
			optionHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.d("##############", String.format("onPostExecute  error : %s", e.getMessage()));
		}
	}

	/**
	 * Must be set before any control changes if its events are to reach the host.
	 */
	public void setHandler(Handler handler) {
		optionHandler = handler;
	}

	public void setShapeType(int type) {
		// Setting the current type again does nothing. A type that is none of the three below is
		// stored, but the panels keep their previous visibility.
		if (shapeType != type) {
			shapeType = type;

			// For lines, the net result is that of these panels only the width panel is left
			// visible.
			if (shapeType == ShapeOptions.SHAPE_LINE_TYPE) {
				crossPathCheck.setVisibility(View.GONE);
				linePanel.setVisibility(View.VISIBLE);

				startAnglePanel.setVisibility(View.GONE);
				endAnglePanel.setVisibility(View.GONE);
				fillPanel.setVisibility(View.GONE);
				linePanel.setVisibility(View.GONE);

				widthPanel.setVisibility(View.VISIBLE);
				heightPanel.setVisibility(View.GONE);
			} else if (shapeType == ShapeOptions.SHAPE_POLYGON_TYPE) {
				crossPathCheck.setVisibility(View.GONE);
				fillPanel.setVisibility(View.VISIBLE);
				linePanel.setVisibility(View.VISIBLE);
				startAnglePanel.setVisibility(View.GONE);
				endAnglePanel.setVisibility(View.GONE);
				widthPanel.setVisibility(View.VISIBLE);
				heightPanel.setVisibility(View.VISIBLE);
			} else if (shapeType == ShapeOptions.SHAPE_CIRCLE_TYPE) {
				crossPathCheck.setVisibility(View.VISIBLE);
				fillPanel.setVisibility(View.VISIBLE);
				linePanel.setVisibility(View.GONE);
				startAnglePanel.setVisibility(View.VISIBLE);
				endAnglePanel.setVisibility(View.VISIBLE);
				widthPanel.setVisibility(View.VISIBLE);
				heightPanel.setVisibility(View.VISIBLE);
			}
		}
	}

}
