/*
 * Edits one to-do appointment through a subject field, start and end date selectors, a completion
 * date selector with a check box, and a progress row. init seeds the selectors with the current
 * time and DateUtil.FUTURE_DATE. displayRecord keeps the appointment and loads its values;
 * IsChanged compares the selectors with it, and GetRecord writes them back into that same object.
 * Confirm forwards a dialog id to the listener set by setClickListner.
 */
package net.velrirel.framework.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.util.DateUtil;
import app.util.StringUtils;

import java.util.Date;

import net.velrirel.framework.controls.PickerType;
import net.velrirel.framework.controls.TitleProgressHorizontal;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.todo.controls.DateTimeHorizontalSelector;
import net.velrirel.framework.todo.controls.TitleCheckDateTimeHorizontal;
import net.velrirel.story.recorder.R;

public class TodoEditView extends LinearLayout {

	/**
	 * Set by displayRecord; GetRecord mutates and returns this same instance, so after GetRecord
	 * IsChanged compares against the edited values.
	 */
	private Appointment todoRecord;
	
	private TitleTextEdit titleEdit;
	
	private DateTimeHorizontalSelector startSelector;
	private DateTimeHorizontalSelector endSelector;
	private TitleCheckDateTimeHorizontal checkSelector;
	
	private TitleProgressHorizontal titleProgress;
	
	
	private ViewSelectListener mClickListener;
	private Context mContext = null;

	public TodoEditView(Context context) 
	{
		this(context, null);
	}
	
	public TodoEditView(Context context, AttributeSet attribs) 
	{
		super(context, attribs);
		
		mContext = context;
		init();
	}	

	/**
	 * Passes dlgID with a null view; does nothing until a listener is set.
	 */
	public void Confirm(int dlgID)
	{
		if(mClickListener != null){
			mClickListener.selectView(null, dlgID);
		}
	}
	
	/**
	 * Null until a record is displayed. A record shown without a completion date receives the
	 * selector's date, FUTURE_DATE after init, and an empty title keeps the old subject instead of
	 * clearing it.
	 */
	public Appointment GetRecord()
	{
		if(todoRecord == null) return null;
		todoRecord.dtStart = startSelector.getDate();
		todoRecord.dtEnd = endSelector.getDate();
		todoRecord.dtTerminate = checkSelector.getDate();

		if(!StringUtils.isEmpty(titleEdit.getText())){
			todoRecord.szSubject = titleEdit.getText();
		}
		return(todoRecord);
	}
	
	public boolean IsChanged()
	{
		boolean bResult = false;
		
		if(todoRecord == null) return bResult;
		Date dtStart = startSelector.getDate();
		Date dtEnd = endSelector.getDate();
		Date dtTerminate = checkSelector.getDate();
	
		// A null completion date counts as FUTURE_DATE, the value init puts in the check selector,
		// so an untouched record without one is not reported as changed.
		if(
				(todoRecord.dtStart.getTime() != dtStart.getTime()) ||
				(todoRecord.dtEnd.getTime() != dtEnd.getTime()) ||
				((todoRecord.dtTerminate == null ? DateUtil.FUTURE_DATE : todoRecord.dtTerminate).getTime() != dtTerminate.getTime())
			) {
			bResult = true;
		}
		
		if(!StringUtils.isEqualOrBothEmpty(todoRecord.szSubject, titleEdit.getText())){
			bResult = true;						
		}
		return bResult;
	}
	
	public void displayRecord(Appointment todoRecord)
	{
		if(todoRecord == null) 	return;
		String temp = String.format("RECORD %d", 0);
		Log.d(".........", temp );
		this.todoRecord = todoRecord;

		titleEdit.setContent(todoRecord.szSubject);

		temp = String.format("RECORD %d", 1);
		Log.d(".........", temp );

		startSelector.setDate(todoRecord.dtStart,  false,  true, PickerType.DATE_PICKER);

		temp = String.format("RECORD %d", 2);
		Log.d(".........", temp );

		endSelector.setDate(todoRecord.dtEnd,  false,  true, PickerType.DATE_PICKER);

		temp = String.format("RECORD %d", 1);
		Log.d(".........", temp );

		// Without a completion date the check selector keeps its earlier date and check state.
		// Otherwise it is checked when that date already lies in the past, e.g. yesterday against
		// the current clock.
		if(todoRecord.dtTerminate != null){
			boolean flag = false;
			Date date = new Date();
			if(date.getTime() > todoRecord.dtTerminate.getTime())		flag = true;

			temp = String.format("RECORD %d", 2);
			Log.d(".........", temp );
			checkSelector.SetCheck(flag);
			checkSelector.setDate(todoRecord.dtTerminate,  false,  true, PickerType.DATE_PICKER);

			temp = String.format("RECORD %d", 3);
			Log.d(".........", temp );
		}
	}
	
	public void init() 
	{
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.with_todo_task_layout, this, true);

		titleEdit = (TitleTextEdit) findViewById(R.id.title_edit);   
		titleEdit.setTitle(mContext.getString(R.string.TITLE_TODO_SUBJECT));

		startSelector = (DateTimeHorizontalSelector) findViewById(R.id.start_time_selector);
		startSelector.setTitle(mContext.getString(R.string.START_DATE_TITLE));
		startSelector.setDate(new Date(),  true,  false, PickerType.DATE_PICKER);
		
		endSelector = (DateTimeHorizontalSelector) findViewById(R.id.end_time_selector);
		endSelector.setTitle(mContext.getString(R.string.COMPLETE_DATE_TITLE));
		endSelector.setDate(DateUtil.FUTURE_DATE,  true,  true, PickerType.DATE_PICKER);
	
		checkSelector = (TitleCheckDateTimeHorizontal) findViewById(R.id.check_datetime_selector);
		checkSelector.setTitle(mContext.getString(R.string.COMPLETE_CHECK_TITLE));
		checkSelector.setDate(DateUtil.FUTURE_DATE,  true,  true, PickerType.DATE_PICKER);

		titleProgress = (TitleProgressHorizontal) findViewById(R.id.title_progress);	
		titleProgress.setTitle(mContext.getString(R.string.CONTINUE_STATUS_TITLE));
	}
	
	/**
	 * Stores the listener Confirm calls; a later call replaces it.
	 */
	public void setClickListner(ViewSelectListener clickListener, boolean show_memo)
	{
		this.mClickListener = clickListener;
	}

}
