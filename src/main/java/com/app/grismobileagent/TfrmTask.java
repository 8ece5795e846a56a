/*
 * Shows an editing screen for one task that is passed in through the static setTask, which must be
 * called before this activity starts. onCreate inserts the task's own view above the buttons,
 * opens a writable database and sets up the buttons from the task's current step. Every save,
 * state change or exit then goes through onClick, which calls save on that database and closes the
 * screen when it succeeds. Step 1 offers accept or reject and step 2 offers completed or not
 * completed; a rejection or either step-2 choice restores the old state if saving fails. Step-2
 * choices and leaving with unsaved changes ask for confirmation first.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TfrmTask extends Activity implements View.OnClickListener {
	
	private Button btnPositive;
	private Button btnNegative;
	private Button btnExit;
	private Button btnSave;

	/**
	 * Static, so it is shared by every instance of this screen and survives after the screen
	 * closes.
	 */
	private static Task mTask;
	private  DbOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	
	public static void setTask(Task task){
		mTask = task;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The task is handed over in a static field, which is empty when the process was
    	// restarted: the screen then closes.
    	if (mTask == null) {
    		finish();
    		return;
    	}
    	setContentView(R.layout.frmtaskedit);
    	
    	dbOpenHelper = new DbOpenHelper(this);
    	// One writable connection is kept for the screen's whole life, passed to every save call
    	// and closed in onDestroy.
    	db = dbOpenHelper.getWritableDatabase();
    	
    	// Добавляем представление объекта
    	View TaskView = mTask.getViews(this);
    	
    	// получаем контейнер представлений
    	LinearLayout llViews = (LinearLayout)findViewById(R.id.llViews);
    	
    	// добавляем представление
    	llViews.addView(TaskView,0);
    	
    	// The params are read only after addView. When the view has no LinearLayout params,
    	// addView gives it some, so this cast holds.
    	LinearLayout.LayoutParams LayPar = (LinearLayout.LayoutParams)TaskView.getLayoutParams();
    	LayPar.width = LinearLayout.LayoutParams.FILL_PARENT;
    	LayPar.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    	
    	btnExit = (Button)findViewById(R.id.exit);
    	btnSave = (Button)findViewById(R.id.save);
    	btnNegative = (Button)findViewById(R.id.btnNegative);
    	btnPositive = (Button)findViewById(R.id.btnPositive);
    	
    	// Обработчики нажатий
    	btnExit.setOnClickListener(this);
    	btnSave.setOnClickListener(this);
    	btnNegative.setOnClickListener(this);
    	btnPositive.setOnClickListener(this);
    	
    	// Обновляем кнопки
    	refreshButtonViews();
    	
    	// Обработчик события сохранения объекта
    	mTask.addOnTaskSaveListener(new Task.OnTaskSaveListener(){
			
			@Override
			public void onTaskSave(Task task) {
				// Runs on each save notification, so the buttons follow the task's new step and
				// edit rights.
				refreshButtonViews();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// db stays null when onCreate returned early because there was no task, so nothing is
    	// closed in that case.
    	if (db != null) {
    		db.close();
    		dbOpenHelper.close();
    	}
    }
    
    private void refreshButtonViews(){
    	// Any step other than 1 or 2 hides both state buttons. For example, a task in step 3 shows
    	// only Exit, plus Save if it can still be edited.
    	switch (mTask.showButtonStep()) {
		case 1: // принять / отклонить
			btnNegative.setVisibility(View.VISIBLE);
			btnPositive.setVisibility(View.VISIBLE);
			
			btnNegative.setText("Отклонить");
			btnPositive.setText("Принять");
			
			btnNegative.setEnabled(true);
			btnPositive.setEnabled(true);
			break;
		case 2: // выполнена / невыполнена
			btnNegative.setVisibility(View.VISIBLE);
			btnPositive.setVisibility(View.VISIBLE);
			
			btnNegative.setText("Невыполнена");
			btnPositive.setText("Выполнена");
			
			btnNegative.setEnabled(true);
			btnPositive.setEnabled(true);
			break;
		default:
			btnNegative.setVisibility(View.GONE);
			btnPositive.setVisibility(View.GONE);
			break;
		}
    	
		// The save button is shown only while the task allows editing.
		if(mTask.canEdit()){
			btnSave.setVisibility(View.VISIBLE);
		}else{
			btnSave.setVisibility(View.GONE);
		}
    }
    
    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    public void ShowMessage(String Message){
    	new AlertDialog.Builder(this)
		.setTitle("Сообщение")
		.setMessage(Message)
		.setPositiveButton("OK", null)
		.show();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			
			// save reports failure by returning false. The screen then stays open so the user can
			// fill in what is missing.
			if(mTask.save(db)){
				finish();
			}else{
				ShowMessage("Не все параметры заполнены!");
			}
			
			break;
		case R.id.exit: {
			// If nothing has changed, the screen closes without asking.
			if(!mTask.hasChanges()){
				finish();
				return; 
			}
			
			DialogInterface.OnClickListener onSQ = new DialogInterface.OnClickListener(){
	    		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    			switch (which) {
	    			
	    			// "Нет": сохраняем и выходим; если не сохранилось, остаёмся
	    			case DialogInterface.BUTTON_NEGATIVE:
	    				// When the save succeeds there is no break, so control falls into the
	    				// BUTTON_POSITIVE case and its finish.
	    				if (!mTask.save(db)) {
	    					ShowMessage("Не все параметры заполнены!");
	    					break;
	    				}
	    				
	    			case DialogInterface.BUTTON_POSITIVE:	    				
	    				finish();
	    				break;
	    				
	    			default:
	    				break;
	    			}
	    		}
	    	};
	    	
	    	// Yes leaves without saving, and No saves first.
	    	new AlertDialog.Builder(this)
	    	.setTitle("Сообщение")
	    	.setMessage("Выйти без записи?")
	    	.setPositiveButton("Да",onSQ)
	    	.setNegativeButton("Нет", onSQ)
	    	.show(); 
			
			break;
		}
		case R.id.btnNegative:
			
			if(mTask.showButtonStep() == 1){
				
				int oldState = mTask.getState();
				// The new state is set before saving so that it is stored with the record. On
				// failure the old state is put back, so the open task is not left marked as
				// canceled.
				mTask.setState(Task.STATE_CANCELED);
				
				if(mTask.save(db)){
					finish();
				}else{
					mTask.setState(oldState);
					ShowMessage("Заполните комментарий!");
				}
				
			}else if(mTask.showButtonStep() == 2){
				
				// создаем обработчик диалога
				DialogInterface.OnClickListener onSQ = new DialogInterface.OnClickListener(){
		    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			
		    			switch (which) {
		    			
		    			case DialogInterface.BUTTON_NEGATIVE:
		    				refreshButtonViews();
		    				break;
		    				
		    			case DialogInterface.BUTTON_POSITIVE:	    				
		    				int oldState = mTask.getState();
		    				// Same pattern as a rejection: the state is set first and then put
		    				// back if save returns false.
		    				mTask.setState(Task.STATE_NOT_COMPLETE);
		    				
		    				if(mTask.save(db)){
		    					finish();
		    				}else{
		    					mTask.setState(oldState);
		    					ShowMessage("Заполните комментарий!");
		    				}
		    				
		    				break;
		    				
		    			default:
		    				break;
		    			}
		    		}
		    	};
		    	
		    	new AlertDialog.Builder(this)
		    	.setTitle("Сообщение")
		    	.setMessage("Задание \"Невыполнено\"?")
		    	.setPositiveButton("Да",onSQ)
		    	.setNegativeButton("Нет", onSQ)
		    	.show();
			}
			
			// This runs as soon as show returns, before the dialog is answered, so it reflects
			// only state changes made without a dialog.
			refreshButtonViews();
			break;
		case R.id.btnPositive:
			
			if(mTask.showButtonStep() == 1){
				
				mTask.setState(Task.STATE_IN_PROCESS);
				// The result of save is not checked here. The screen stays open, and the refresh
				// below then shows the step-2 buttons if the task's step has changed.
				mTask.save(db);
				
			}else if(mTask.showButtonStep() == 2){
				
				// создаем обработчик диалога
				DialogInterface.OnClickListener onSQ = new DialogInterface.OnClickListener(){
		    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			
		    			switch (which) {
		    			
		    			case DialogInterface.BUTTON_NEGATIVE:
		    				refreshButtonViews();
		    				break;
		    				
		    			case DialogInterface.BUTTON_POSITIVE:	    				
		    				mTask.setState(Task.STATE_COMPLETE);
		    				
		    				if(mTask.save(db)){
		    					finish();
		    				}else{
		    					// On failure the task goes back to STATE_IN_PROCESS rather than to
		    					// a state that was saved earlier.
		    					mTask.setState(Task.STATE_IN_PROCESS);
		    					ShowMessage("Не все параметры заполнены!");
		    				}
		    				
		    				break;
		    				
		    			default:
		    				break;
		    			}
		    		}
		    	};
		    	
		    	// Yes marks the task complete and saves it, and No only refreshes the buttons.
		    	new AlertDialog.Builder(this)
		    	.setTitle("Сообщение")
		    	.setMessage("Завершить задание?")
		    	.setPositiveButton("Да",onSQ)
		    	.setNegativeButton("Нет", onSQ)
		    	.show();
			}
			
			refreshButtonViews();
			break;
		default:
			break;
		}
	}

}
