/*
 * An EditText that reacts after the platform has carried out a cut, copy or paste from its text
 * context menu. Each action shows a short toast. A paste also forwards the clipboard text, as a
 * MessageCode.PASTED_TEXT message, to the Handler registered through setCallbackHandler.
 */
package net.velrirel.framework.controls;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import net.velrirel.eboard.MessageCode;

public class DetectEditText extends EditText 
{
	private final Context context;
	private Handler expandHandler;
	
	public DetectEditText(Context context) 
	{
		super(context);
		this.context = context;
	}
	
	public DetectEditText(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		this.context = context;
	}
	
	public DetectEditText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) 
	{
		// The platform runs the action first, so a paste has already changed the text before the
		// hooks below run; the platform's result is what this method returns.
		boolean consumed = super.onTextContextMenuItem(id);
		Log.d("...........", String.format("CONTECT %d", id));

		switch (id) 
		{
		    case android.R.id.cut:
		    	Log.d("...........", String.format("CONTECT %d", 1));
		        onTextCut();
		        break;
		    case android.R.id.paste:
		    	Log.d("...........", String.format("CONTECT %d", 2));
		        onTextPaste();
		        break;
		    case android.R.id.copy:
		    	Log.d("...........", String.format("CONTECT %d", 3));
		        onTextCopy();
		        break;
		}
		
		return consumed;
	}
	
	public void onTextCopy() 
	{
		// Do here what you want to do when "Copied"
		Toast.makeText(context, "Copy!", Toast.LENGTH_SHORT).show();  
	}
	
	public void onTextCut() 
	{
		// Do here what you want to do when "Cut"
		Toast.makeText(context, "Cut!", Toast.LENGTH_SHORT).show();  
	}
	
	public void onTextPaste() 
	{
		// Do here what you want to do when "Paste"	
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        
        // An empty clipboard ends the method here, before the toast.
        if(clipboard.getText() == null)
        	return;

    	Toast.makeText(context, "Paste!", Toast.LENGTH_SHORT).show();  
    	
    	String strPasted = clipboard.getText().toString();
    	// Without a registered handler the toast still shows but nothing is sent.
    	if(expandHandler == null)
    		return;
    	Message msg = expandHandler.obtainMessage();
		// The receiver finds the pasted string in obj, and arg1 is always 0.
		msg.what = MessageCode.PASTED_TEXT;
		msg.arg1 = 0;
		msg.obj = strPasted;
		expandHandler.sendMessage(msg);
	}
	
	public void setCallbackHandler(Handler expand_handler) 
	{
		// Passing null turns the forwarding off.
		expandHandler = expand_handler;
	}	
}
