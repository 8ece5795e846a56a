/*
 * Shows the text returned by MyLog.getLog in the frmlog layout's text field, with an exit button
 * that closes the screen.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Tfrmlog extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.frmlog);

		Button exit = (Button) findViewById(R.id.exit);

		// Обработчик нажатя на "Выход"
		exit.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});
		
		EditText text = (EditText) findViewById(R.id.text);
		// Filled once at creation; the field is not updated afterwards.
		text.setText(MyLog.getLog());
	}

}
