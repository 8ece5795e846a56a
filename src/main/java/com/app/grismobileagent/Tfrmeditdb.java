/*
 * Edits one database entry, a numeric id plus a name. The extras "id" and "name" fill the fields,
 * and id 0 means a new entry shown with blank fields. Save passes the name, the typed id and the
 * original id to Tfrmmanagerdb.SaveDB and closes the screen; Exit closes without saving.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Tfrmeditdb  extends Activity {
	
	    /**
	     * Original id of the entry; getInt returns 0 for a missing key as well, so no "id" extra
	     * also counts as a new entry.
	     */
	    private int id_db=0;
	    private String name_db="0";
	    private EditText editID;
	    private EditText editNAME;
	
	    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.frmeditdb);

       
        Bundle extras = getIntent().getExtras();     
        if (extras != null) {
        	
        	id_db=extras.getInt("id");
        	name_db=extras.getString("name");
 
        }
        
    	
    	editID = (EditText) findViewById(R.id.iddb); 
    	editNAME = (EditText) findViewById(R.id.namedb); 
    	
    	// Id 0 marks a new entry, so both fields start blank instead of showing "0".
    	if (id_db==0) {
    		
    		editID.setText("");
    		editNAME.setText("");
    		
    	} else {
    		
    		editID.setText(String.valueOf(id_db));
    		editNAME.setText(name_db);
    		
    	}
    	
    	Button b2 = (Button)findViewById(R.id.exit);
    	
    	b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    	 
                // Closes the screen and drops any edits, since nothing is passed to SaveDB.
                Tfrmeditdb.this.finish();
             
    	
            }
          });
    	Button b3 = (Button)findViewById(R.id.savedb);	
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            // The typed id is parsed here; an empty or non-numeric field keeps the screen open with
            // a message. The original id_db is passed so the save can tell a new entry from a
            // changed one, and 0 means new.
            try {
            Tfrmmanagerdb.SaveDB(editNAME.getText().toString(),Integer.valueOf(editID.getText().toString()),id_db);
            } catch (NumberFormatException e) {
                ShowMessage("Укажите номер базы!");
                return;
            }
    	 
        	Tfrmeditdb.this.finish();
            
            }
          });

    }    
    
    /**
     * Shows the given text in an alert whose single OK button only closes it.
     */
    public void ShowMessage(String Message){
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle("?????????");
          dialog.setMessage(Message);
          dialog.setPositiveButton("OK",null);
          dialog.show();
         
         }  
	
}
