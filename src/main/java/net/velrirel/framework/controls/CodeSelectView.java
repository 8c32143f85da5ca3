/*
 * Shows the code entries of one ContactField as a list of CheckItem rows and lets the user pick
 * one. setCodeElement creates a CodeTable, loads its records for the field into the adapter and
 * checks the row whose value equals the given value. A row tap stores that row as the selection
 * and passes the tapped view on to the listener set through setClickListner. getCodeValue turns
 * the selected row's text back into a value through the same CodeTable, so setCodeElement must run
 * first.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.items.CheckItem;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CodeSelectView extends LinearLayout {

	private List<CellTemplate>		arItem;
	private ArrayList<PropertyEntry>	arrayList;
	private ItemAdapter   recordAdapter;
	private ListView                listView;
	private CheckItem       	  selectItem;
	private View						selectView;
	private OnClickListener mClickListener;
	private CodeTable        codeRecord;
	private int     		nSelectValue=0;
	
	public CodeSelectView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Builds a row from the entry's description and comment and keeps the PropertyEntry itself as
	 * the row's tag.
	 */
	private void CodeAdd(PropertyEntry entry, boolean bChecked) {
		GlobalVelrirel app=(GlobalVelrirel)getContext().getApplicationContext();
		CheckItem item=new CheckItem(entry.szDescription, entry.szComment, 0, bChecked, 0);
		item.setTag(entry);
        item.enabled=true;
        recordAdapter.add(item);
	}
	
	public void Clear() {
		recordAdapter.clear();
		recordAdapter.notifyDataSetChanged();
	}
	
	
	

	/**
	 * With no row clicked since the last setCodeElement, this returns the value passed there.
	 * After a click, the value is looked up in codeRecord by the row's text and also replaces
	 * nSelectValue.
	 */
	public int getCodeValue() {
		if(selectItem!=null)
			nSelectValue=codeRecord.GetValue(selectItem.text);
		
		return nSelectValue;
	}

	void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_default_list_layout, this, true);

        arItem = new ArrayList<CellTemplate>();
        recordAdapter=new ItemAdapter(getContext(), arItem);
        listView=(ListView)findViewById(R.id.default_list_view);
        listView.setAdapter(recordAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
        // Row clicks reach onListItemClick through mOnClickListener. That field initializer has
        // already run, because field initializers run right after super() and before init is
        // called.
        listView.setOnItemClickListener(mOnClickListener);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The selection is read back from the adapter, so it is the CheckItem object that was
		// added in CodeAdd.
		selectItem=(CheckItem)l.getAdapter().getItem(position);
		selectView=v;
		
		if(mClickListener!=null)
			mClickListener.onClick(v);
	}
	
	public void setClickListner(View.OnClickListener listener) {
		mClickListener=listener;
	}

	/**
	 * Rebuilds the list from scratch and drops the old selection, so a click from the previous
	 * field cannot leak into getCodeValue. Always returns true.
	 */
	public boolean setCodeElement(ContactField nElement, int nValue) {
		codeRecord=new CodeTable();
		arrayList=codeRecord.GetRecords(getContext(), nElement);
		nSelectValue=nValue;
		selectItem=null;
		selectView=null;
		Clear();
		
		GlobalVelrirel app=(GlobalVelrirel)getContext().getApplicationContext();
		for(PropertyEntry entry:arrayList)
			CodeAdd(entry, nValue==entry.nValue);
		return true;
	}
	
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListItemClick((ListView)parent, view, position, id);
		}
    };

    
}
