/*
 * Shows a confirmation that the client paid the given sum. OK sets Tfrmnewdoc.ApplyPay to "1",
 * triggers that screen's save button and closes. The other button sets it to "0" and closes
 * without saving.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Tfrmapplypay extends Activity {
	
    private Integer resultCheck = 0;
    private Integer nDialog = 0; 
    private String klient ="";
    private String summa ="";


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	setContentView(R.layout.frmapplypay);
    Button okButton = (Button) findViewById(R.id.ok);
    Button failButton = (Button) findViewById(R.id.fail);
    
    // Without extras, klient and summa stay empty, so the texts show no name or amount.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
    	klient = extras.getString("klient");
    	summa = extras.getString("summa");
    }

    okButton.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    		// Set before performClick, so ApplyPay already holds "1" while the save runs.
    		Tfrmnewdoc.ApplyPay = "1";
    		Tfrmnewdoc.saveButton.performClick();
    		
    		finish();
    	}
    });       
    failButton.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    		Tfrmnewdoc.ApplyPay = "0";    		    		
    		finish();
    	}
    });    
    TextView hint = (TextView) findViewById(R.id.textView1);
    hint.setText("Я, "+klient+", произвел оплату в размере ");
    TextView sum = (TextView) findViewById(R.id.summa);
    sum.setText(summa + " "+Main.Currency);
  }
}
