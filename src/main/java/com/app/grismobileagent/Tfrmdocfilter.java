/*
 * Lets the user set a filter for a document list and hands it to the next screen. Values arrive as
 * intent extras: deleted and sent flags as "1"/"0", start and end dates as dd.MM.yyyy text, and a
 * document type code. They are loaded into two checkboxes, two date fields and a type spinner, and
 * Apply sends them back out under the same keys. Apply and Exit both start the next screen and
 * finish this one, but only Apply attaches the filter. When the incoming type is "task_result",
 * the spinner is hidden and the next screen is Tfrmtasklist; otherwise it is Tfrmdocs.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

public class Tfrmdocfilter extends Activity {
	
	  public EditText date1;
		public EditText date2;
	
	  private CheckBox fdel;
    private CheckBox fsend;
	
	  /**
	   * Day, zero-based month (as Calendar uses) and year behind date1 and date2; the pickers
	   * start from them and updateDisplay1/updateDisplay2 turn them into text.
	   */
	  private int mYear1;
	  private int mMonth1;
	  private int mDay1;
	  private int mYear2;
	  private int mMonth2;
	  private int mDay2;
	  
	  /**
	   * Spinner labels in position order; the listener's switch and the setSelection checks at the
	   * end of onCreate both depend on this order.
	   */
	  final String[] mDocType = {"Все", "Заявка", "Приходный ордер", "Возврат", "Check In"};

	  /**
	   * Defaults used when no extras arrive: an empty date means today, and an empty type means
	   * the first spinner entry.
	   */
	  private String fdoc_del="0";
	  private String fdoc_sended="0";
	  private String dateStart="";
	  private String dateEnd="";
	  private String docType="";
	  
	  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    	
      	setContentView(R.layout.frmdocfilter);
        
      	 // A key absent from the extras gives null here instead of the default above.
      	 Bundle extras = getIntent().getExtras();     
          if (extras != null) {
          	
        	  fdoc_del=extras.getString("fdoc_del");
        	  fdoc_sended=extras.getString("fdoc_sended");
        	  dateStart=extras.getString("dateStart");
        	  dateEnd=extras.getString("dateEnd");
        	  docType=extras.getString("docType");
          }  
         
          fdel = (CheckBox)findViewById(R.id.checkBox1);
          fsend = (CheckBox)findViewById(R.id.checkBox2);
		  date1 = (EditText)findViewById(R.id.date1);
		  date2 = (EditText)findViewById(R.id.date2);
          Button btnExit = (Button)findViewById(R.id.exit);
          Button btnApply = (Button)findViewById(R.id.apply);

          btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	
    	        // Exit starts the same target screen as Apply but puts no filter extras on the
    	        // intent.
    	        Intent mForm=new Intent();
                if (docType != null && docType.equals("task_result")) {
                	
                       mForm.setClass(Tfrmdocfilter.this,Tfrmtasklist.class);
                	
                }
                else{

                   mForm.setClass(Tfrmdocfilter.this,Tfrmdocs.class);                	
                	
                }
    	        
    	        startActivity(mForm);     
    	        Tfrmdocfilter.this.finish();
            }
          });
          
            
            btnApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    	
                Intent mForm=new Intent();
                if (docType != null && docType.equals("task_result")) {
                	
                       mForm.setClass(Tfrmdocfilter.this,Tfrmtasklist.class);
                	
                }
                else {
                   mForm.setClass(Tfrmdocfilter.this,Tfrmdocs.class);                	
                }

                // Flags travel as "1"/"0" strings, the same form onCreate compares against when
                // restoring the checkboxes.
                if (fdel.isChecked()) {
                	mForm.putExtra("fdoc_del", "1");
                } else {
                	mForm.putExtra("fdoc_del", "0");	
                }
                
                if (fsend.isChecked()) {
                	mForm.putExtra("fdoc_sended", "1");
                } else {
                	mForm.putExtra("fdoc_sended", "0");	
                }
    	        
                
                // This holds the code set by the spinner, or the unchanged "task_result" when the
                // spinner is hidden.
                mForm.putExtra("docType", docType);
                
                // The dates are read back from the text fields, which
                // updateDisplay1/updateDisplay2 always fill in dd.MM.yyyy form.
                dateStart = date1.getText().toString();
                dateEnd = date2.getText().toString();
                mForm.putExtra("dateStart", dateStart);
                mForm.putExtra("dateEnd", dateEnd);
    	        
                
    	        startActivity(mForm);     
    	        Tfrmdocfilter.this.finish();
            }
          });                
            

          
          
    	    date1.setOnClickListener(new View.OnClickListener() {          
                public void onClick(View v) {

              	  // Ids 1 and 2 choose which picker onCreateDialog builds, and so which date it
              	  // edits.
              	  showDialog(1);
                }
              });   
    	    
    	    date2.setOnClickListener(new View.OnClickListener() {          
                public void onClick(View v) {

                  showDialog(2);
                }
              }); 
    	    
       Spinner spinner = (Spinner) findViewById(R.id.spinner1);

       // For the task list, type filtering is not offered, so the spinner and its label are hidden
       // and docType keeps its incoming value.
       if (docType != null && docType.equals("task_result")) {
    	   spinner.setVisibility(View.GONE);
    	   findViewById(R.id.TextView02).setVisibility(View.GONE);
       }
       else {
    	   
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          	  
          	  
            public void onItemSelected(AdapterView<?> parent,
                      View itemSelected, int selectedItemPosition, long selectedId) {
                  // Maps spinner position to the type code sent on Apply; position 0 clears it to
                  // an empty string, which means the first entry.
                  switch (selectedItemPosition) {
                  case  0:
              	    docType="";   
              	    break;

                  case  1:
              	    docType="94";   
              	    break;
                      
                  case 2:
              	    docType="7";   
              	    break;

                  case 3:
              	    docType="12";   
              	    break;
                      
                  case 4:
              	    docType="44";   
              	    break;
                      
                  }  
              
              }
            	  
            public void onNothingSelected(AdapterView<?> parent) {

                  }
            	  
                  });

        // Application of the Array to the Spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mDocType);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        spinner.setAdapter(spinnerArrayAdapter);       	   
       }

       // An empty start date falls back to today; otherwise the text is cut at fixed offsets as
       // dd.MM.yyyy (chars 0–1 day, 3–4 month, 6–9 year). One is subtracted from the month to
       // match Calendar, so "07" becomes 6.
       if (dateStart.equals("")) { 

           // получаем текущую дату
           final Calendar cal1 = Calendar.getInstance();
           mYear1 = cal1.get(Calendar.YEAR);
           mMonth1 = cal1.get(Calendar.MONTH);
           mDay1 = cal1.get(Calendar.DAY_OF_MONTH); 
       } else {
    	   mYear1 = Integer.parseInt(String.copyValueOf(dateStart.toCharArray(),6,4));
    	   mMonth1= Integer.parseInt(String.copyValueOf(dateStart.toCharArray(),3,2)) -1;
    	   mDay1=Integer.parseInt(String.copyValueOf(dateStart.toCharArray(),0,2));
       }
       
       // The end date is handled like the start date: empty means today, otherwise it is cut at
       // the same fixed offsets.
       if (dateEnd.equals("")) {  
           // получаем текущую дату
           final Calendar cal2 = Calendar.getInstance();
           mYear2 = cal2.get(Calendar.YEAR);
           mMonth2 = cal2.get(Calendar.MONTH);
           mDay2 = cal2.get(Calendar.DAY_OF_MONTH); 
       } else {
    	   mYear2 = Integer.parseInt(String.copyValueOf(dateEnd.toCharArray(),6,4));
    	   mMonth2= Integer.parseInt(String.copyValueOf(dateEnd.toCharArray(),3,2)) -1;
    	   mDay2=Integer.parseInt(String.copyValueOf(dateEnd.toCharArray(),0,2));
       }

       
       
       if (fdoc_del.equals("1")) {
          fdel.setChecked(true);
       }
       
       if (fdoc_sended.equals("1")) {
    	   fsend.setChecked(true);
       }
 
       // Restores the spinner from the incoming code, the inverse of the switch above; a code not
       // in the list, such as "task_result", leaves the spinner unchanged.
       if (docType.equals("")) { 
    	   spinner.setSelection(0);
       }

       if (docType.equals("94")) { 	
          spinner.setSelection(1);
       }

       if (docType.equals("7")) { 	
           spinner.setSelection(2);
       }
    		   
       if (docType.equals("12")) { 
           spinner.setSelection(3);
       }
           
       if (docType.equals("44")) { 	
          spinner.setSelection(4);
       }
       

       
       // display the dates
       updateDisplay1();
       updateDisplay2();
 
   }		
		
	  /**
	   * Pads day and month to two digits and adds one to the month, so day 5 with month index 2 is
	   * shown as "05" and "03".
	   */
	  private void updateDisplay1() {
          String mmonth1=String.valueOf(mMonth1 + 1);
          String mday1=String.valueOf(mDay1);
          String myear1=String.valueOf(mYear1);

          if (mday1.length()==1) mday1="0" + mday1;
          if (mmonth1.length()==1) mmonth1="0"+mmonth1;
          
          this.date1.setText(
              new StringBuilder()
                      // Month is 0 based so add 1
                      .append(mday1).append(".")
                      .append(mmonth1).append(".")
                      .append(myear1).append(""));    
	  }
	  
	  private void updateDisplay2() {
          String mmonth2=String.valueOf(mMonth2 + 1);
          String mday2=String.valueOf(mDay2);
          String myear2=String.valueOf(mYear2);
          
          if (mday2.length()==1) mday2="0" + mday2;
          if (mmonth2.length()==1) mmonth2="0"+mmonth2;
          
          this.date2.setText(
              new StringBuilder()
                      // Month is 0 based so add 1
                      .append(mday2).append(".")
                      .append(mmonth2).append(".")
                      .append(myear2).append(""));    
	  }	  
	  
	  
      /**
       * Stores the picked date and rewrites date1 at once, so Apply reads the new value from the
       * text.
       */
      private DatePickerDialog.OnDateSetListener mDateSetListener1 =
      new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, 
        		  int monthOfYear, int dayOfMonth) {
              mYear1 = year;
              mMonth1 = monthOfYear;
              mDay1 = dayOfMonth;
              updateDisplay1();
          }
      };
      
      
      private DatePickerDialog.OnDateSetListener mDateSetListener2 =
      new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, 
        		  int monthOfYear, int dayOfMonth) {
              mYear2 = year;
              mMonth2 = monthOfYear;
              mDay2 = dayOfMonth;
              updateDisplay2();
          }
      };
	  
      /**
       * The Activity calls this the first time showDialog is used for an id and reuses that dialog
       * afterwards; any other id gives null.
       */
      @Override
      protected Dialog onCreateDialog(int id) {
          switch (id) {
          case 1:
              return new DatePickerDialog(this, mDateSetListener1,mYear1, mMonth1, mDay1);
          case 2:
              return new DatePickerDialog(this, mDateSetListener2,mYear2, mMonth2, mDay2);
          }
          return null;
      }
      
      
		/**
		 * Shows the given text in an alert with a single OK button that only closes it.
		 */
		public void ShowMessage(String Message){
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	          dialog.setTitle("Сообщение");
	          dialog.setMessage(Message);
	          dialog.setPositiveButton("OK",null);
	          dialog.show();
	         
	         }   
}
