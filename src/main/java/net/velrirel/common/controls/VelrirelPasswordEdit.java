/*
 * Wraps a password EditText and keeps its value under the key Password in SharedPreferences,
 * encoded with CustomBase64. By default it uses the file named by the app label, which is the file
 * and key AuthLoginProgressBar reads its saved password from. password caches the last loaded,
 * saved or set value and is used to skip writes that would change nothing.
 */
package net.velrirel.common.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import app.util.CustomBase64;
import app.util.StringUtils;
import app.auth.AuthRecord;

public class VelrirelPasswordEdit extends LinearLayout
{
	private EditText passwordEdit;
	
	/**
	 * When empty, getPreferenceName falls back to the app label.
	 */
	private String preferenceName = null;
	private String password;

	public VelrirelPasswordEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.common_password_control, this, true);

    	password = "";
		
		passwordEdit = (EditText)findViewById(ViewIds.velrirel_password_edit_control);
	}

	protected void loadPassword()
	{
		Context context = getContext();
		
		String _preferenceName = getPreferenceName(context);
		
		SharedPreferences settings = context.getSharedPreferences(_preferenceName, Context.MODE_PRIVATE);
		
		String _password = settings.getString("Password", null);

		// With nothing stored, the cached password keeps its earlier value, such as the empty
		// string from the constructor.
		if(!StringUtils.isEmpty(_password))
			password = new CustomBase64().decode(_password);
	}

	/**
	 * With flag true, writes the typed text only if it is non-empty and differs from the cached
	 * value. With flag false, removes the saved password. commit writes synchronously in both
	 * cases.
	 */
	public void savePassword(boolean flag)
	{
		Context context = getContext();
		
		String _preferenceName = getPreferenceName(context);
		
		SharedPreferences settings = context.getSharedPreferences(_preferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
    
		if(flag == true)
		{
			String text = passwordEdit.getText().toString();
			
			if(!StringUtils.isEmpty(text) && text.compareTo(password) != 0)
			{
				password = text;
				editor.putString("Password", new CustomBase64().encode(text));
			}	
		}
    	else
    		editor.remove("Password");
		
		editor.commit();
	}

	public int comparePassword(String pass)	{	return(passwordEdit.getText().toString()	.compareTo(pass));	}
	
	protected String getPreferenceName(Context context)
	{
		if(!StringUtils.isEmpty(preferenceName))
			return(preferenceName);

		return( context.getString(context.getApplicationInfo().labelRes));
	}

	/**
	 * Returns -1 when nothing is stored, otherwise the compareTo result, where 0 means the text
	 * matches.
	 */
	public int comparePasswordToStored()
	{
		loadPassword();

		if(StringUtils.isEmpty(password))
			return(-1);
			
		return( passwordEdit.getText().toString().compareTo(password));
	}

	/**
	 * The record gets the typed text even when flag is false and the saved copy is removed.
	 */
	public void applyPassword(AuthRecord authRecord, boolean flag)
	{
		savePassword(flag);
		
		if(authRecord != null)
			authRecord.setPassword(passwordEdit.getText().toString());
	}

	public void restorePassword()
	{
		loadPassword();

		if(!StringUtils.isEmpty(password))
			passwordEdit.setText(password);
	}

	public int getLength()
	{
		return (passwordEdit.getText().toString().length());
	}

	public void setFilters(InputFilter[] filters)
	{
		passwordEdit.setFilters(filters);
	}

	public void setFocus(boolean flag)
	{
		passwordEdit.setFocusable(flag);
	}

	public void setHint(CharSequence charSequence)
	{
		passwordEdit.setHint(charSequence);
	}

	public void setInputType(int inputType)
	{
		passwordEdit.setInputType(inputType);
	}

	public void setPassword(String value)
	{
		password = value;
		
		passwordEdit.setText(password);
	}

	public void setPreference(String name)
	{
		preferenceName = name;
	}

	public void setPrivateImeOptions(String options)
	{
		passwordEdit.setPrivateImeOptions(options);
	}

	public void setReadonly(boolean flag)
	{
		// Read-only stops touch focus but leaves the text itself editable by code.
		passwordEdit.setFocusableInTouchMode(!flag);
	}

	public void setSingleLine(boolean flag)
	{
		passwordEdit.setSingleLine(flag);
	}
}
