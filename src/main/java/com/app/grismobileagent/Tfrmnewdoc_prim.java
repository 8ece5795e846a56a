/*
 * Edits the note text kept in the static Tfrmnewdoc.Prim. The field is loaded from it, save writes
 * the text back and closes, and exit closes without changing it.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class Tfrmnewdoc_prim extends Activity{

	private EditText PrimText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmnewdoc_prim);
		
		PrimText = (EditText) findViewById(R.id.editText2);
		PrimText.setText(Tfrmnewdoc.Prim);
		
		Button btn_exit = (Button) findViewById(R.id.exit);  
		btn_exit.setOnClickListener(new OnClickListener() {		
    		public void onClick(View v) {    			
    			finish();	    			
    		}
    	});
		
    	Button savebtn = (Button) findViewById(R.id.save);
		savebtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The whole text, including an empty one, replaces the previous note.
				Tfrmnewdoc.Prim=PrimText.getText().toString();
				finish();
			}
		});
	}
	
	public void ShowMessage(String msg)
	{
		new AlertDialog.Builder(this).setTitle("Сообщение")
			.setMessage(msg)
			.setPositiveButton("OK", null)
			.show();
	}
}
