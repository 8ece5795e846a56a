/*
 * Shows the extra information stored for one client, whose countid arrives in the launching
 * intent, as a grid of name/value rows, and offers actions built from that data. onCreate opens
 * the database and hides the plan, map and call buttons when their source rows are missing or
 * blank. It also fills the static locationLine and phoneLine, which the click handlers read later.
 * A long press on a row enters a selection mode in which checkboxes appear, and mSelected maps
 * grid positions to row data. Share and Copy join the selected rows in position order, and
 * refreshView then leaves the mode and clears the selection.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.TreeSet;

public class Tfrmklient_dopinfo extends Activity implements AdapterView.OnItemLongClickListener, View.OnClickListener
{
	private SQLiteDatabase db;
	private Cursor mCursor;
	private String cid;
	private DbOpenHelper dbOpenHelper;
	/**
	 * Static, so shared by every instance of this activity; onCreate resets it before searching,
	 * and the map button's handler reads it at tap time.
	 */
	public static String locationLine="";
	/**
	 * Reset in onCreate, then rewritten in place by the call handler's cleanup on each tap.
	 */
	public static String phoneLine="";
	
	private SimpleCursorAdapter adapter = null;
	private GridView myGrid;
	/**
	 * True while selection mode is active; MyViewHolder.refreshCheckbox reads it to show or hide
	 * each row's checkbox.
	 */
	private boolean showCheckBoxes = false;
	/**
	 * Keyed by the row's cursor position, not by its SQL _id, so iterating the sorted keys yields
	 * the rows in grid order.
	 */
	private HashMap<Integer, Data> mSelected = new HashMap<Integer, Data>();
	private RelativeLayout rlAction;
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.frmklient_dopinfo);
		
		Intent i = getIntent();
        Bundle b = i.getExtras();
        cid = b.getString("countid");

        Button exit_button=(Button)findViewById(R.id.exit);	
		Button call_button = (Button)findViewById(R.id.call);
		Button loc_button = (Button)findViewById(R.id.location);
		Button plan_button = (Button)findViewById(R.id.plan);
		
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
		
		// The rows are only counted to decide whether the plan button is shown; the dialog itself
		// receives db and cid.
		Cursor planCursor = db.rawQuery( "select id as _id,klientid,title,`plan`,fact,saldo,prim from klient_plan where klientid=?", new String[] {cid});
		if (planCursor!=null && planCursor.getCount()>0){
			plan_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the client name at tap time; if the client row is missing, no
					// dialog is shown.
					Cursor c = db.rawQuery("select klient_name from klient where countid=?", new String[] { cid });
					if (c != null && c.moveToFirst()) {
						KlientPlanDialog f = KlientPlanDialog.createInstance(db, cid, c.getString(0));
						if (f != null) {
							f.show(getFragmentManager(), "KlientPlanDialog");
						}
					}
					if (c != null) c.close();
				}});
		} else {
			plan_button.setVisibility(View.GONE);
		}
		if (planCursor!=null) planCursor.close();
		
		((ImageButton) findViewById(R.id.btnBack)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnShare)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnCopy)).setOnClickListener(this);
		
		//Обработчик нажатия на "Выход"
		exit_button.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			finish();
		}});

			//поиск координат клиента по справке, если не найдены - кнопку карты скрываем
			locationLine = "";
			// Only the first row whose name starts with that word is used.
			Cursor l = db.rawQuery("select spr_id as _id,param_name,param_value from spr_dopinfo where countid=? AND param_name LIKE 'Координаты%'",new String[] { cid });
			if (l.getCount()==0){
				loc_button.setVisibility(View.GONE);
			} else {
				l.moveToNext();
				locationLine = l.getString(l.getColumnIndex("param_value")).trim();
				// Accepts the value only when it splits on commas into exactly two non-empty
				// parts; for example "55.7 ,37.6" becomes "55.7,37.6", while a value with three
				// parts or a leading comma clears locationLine and hides the button.
				String r[]=locationLine.split(",");
				if ((r.length==2)&&(!r[0].equals(""))&&(!r[1].equals(""))){
					locationLine=r[0].trim()+","+r[1];
					loc_button.setVisibility(View.VISIBLE);
				} else { 
					loc_button.setVisibility(View.GONE);
					locationLine = "";
					loc_button.setVisibility(View.GONE);
				}	
			}
        // Falls back to the first address row when no usable coordinates were found, so the map
        // query then searches by address text.
        if (locationLine.equals("")) {
            Cursor a = db.rawQuery("select spr_id as _id,param_name,param_value from spr_dopinfo where countid=? AND param_name LIKE 'Адрес%'",new String[] { cid });
            if (a.getCount()==0) {
                    loc_button.setVisibility(View.GONE);
            } else {
                a.moveToNext();
                locationLine = a.getString(l.getColumnIndex("param_value")).trim();
                if (locationLine.equals("")) {
                        loc_button.setVisibility(View.GONE);
                } else {
                        loc_button.setVisibility(View.VISIBLE);
                }
            }
            a.close();
        }
        l.close();
		loc_button.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// A geo URI with 0,0 and a q parameter asks the maps app to search for the encoded
			// text, whether coordinates or an address; the intent is limited to one maps package
			// and is started only when that package can handle it, otherwise the tap does nothing.
			Uri gmmIntentUri = Uri.parse("geo:0,0?q="+Uri.encode(locationLine));
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			if (mapIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(mapIntent);
			}
		}});

			call_button.setVisibility(View.VISIBLE);
			//поиск телефона по справке
			phoneLine = "";
			// Uses the first row whose name contains the word; the button stays hidden if there is
			// none or its value is blank.
			Cursor p = db.rawQuery("select spr_id as _id,param_name,param_value from spr_dopinfo where countid=? AND param_name LIKE '%Телефон%'",new String[] { cid });
			if (p.getCount()==0){
				call_button.setVisibility(View.GONE);
			} else {
				p.moveToNext();
				phoneLine = p.getString(p.getColumnIndex("param_value")).trim();
				if (phoneLine.trim().equals("")){
					call_button.setVisibility(View.GONE);
				}
			}
		
        //Обработчик нажатия на "Позвонить"
		call_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(Tfrmklient_dopinfo.this);
					dialog.setContentView(R.layout.dialog_call);
					dialog.setTitle("Набрать номер:");
					
					// Strips Latin and Cyrillic letters and the characters ; ( ) -, then turns
					// double spaces and comma-space into single spaces, so each remaining space
					// separates numbers; for example "111-22-33; 444-55-66" becomes "1112233
					// 4445566" and yields two buttons. The cleaned text is written back to
					// phoneLine, so later taps start from it.
					phoneLine = phoneLine.replaceAll("[а-яА-Яa-zA-Z]", "");
					phoneLine = phoneLine.replaceAll("[;)(-]", "");
					phoneLine = phoneLine.replaceAll("  ", " ");
					phoneLine = phoneLine.replaceAll(", ", " ");
					
					if (!phoneLine.equals("")) {
						final String[] nums = phoneLine.split(" ");

						Drawable d = getBaseContext().getResources().getDrawable(R.drawable.cellphone);
						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						LinearLayout lph = (LinearLayout)dialog.findViewById(R.id.LayoutPhones);
						
						for(int i = 0; i < nums.length; i++) {
							// Empty pieces come from runs of spaces that the single-pass
							// replacements leave behind and get no button.
							if ( nums[i].trim().equals("") ) continue;
							final String phoneNumber = nums[i];	
							
							Button btnTag = new Button(Tfrmklient_dopinfo.this);
							btnTag.setLayoutParams(layoutParams);
							btnTag.setText(phoneNumber);
							
							//значок телефона
							btnTag.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
							btnTag.setId(i);
							btnTag.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// ACTION_DIAL opens the dialer with the number filled in
									// rather than placing the call, then the number list dialog
									// closes.
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber)));
									dialog.dismiss();
								}});
							lph.addView(btnTag);
							
						 }
					 }
					
					Button dialogButton = (Button) dialog.findViewById(R.id.button1);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
						}
					});

					dialog.show();

				}});		
		
		rlAction = (RelativeLayout) findViewById(R.id.rlAction);		
		myGrid = (GridView) findViewById(R.id.gridimages);
		// Loads the grid last, after rlAction and myGrid are found, because ShowData sets the
		// adapter on myGrid and refreshView later toggles rlAction.
		ShowData("");
	}
	
	@Override
	public void onClick(View v) {
		// Share and Copy act only when something is selected, but each of the three branches ends
		// by leaving selection mode.
		switch (v.getId()) {
			case R.id.btnBack:
				refreshView(false);
				break;

			case R.id.btnShare:
				if( mSelected.size() > 0 ) {
					String text = "";
					// Sorting the position keys puts the lines in grid order, each as "name:
					// value" joined by newlines; selecting positions 3 and then 0 still puts row
					// 0's line first.
					TreeSet<Integer> sortedKeys = new TreeSet<Integer>(mSelected.keySet());
					for(Integer key : sortedKeys)  {
						if( !text.equals("") ) text += "\n";
						Data data = mSelected.get(key);
						text += data.key + ": " + data.value;
					}
					Share.share(this, "Информация о клиенте", text);
				}				
				refreshView(false);
				break;

			case R.id.btnCopy:
				if( mSelected.size() > 0 ) {
					String text = "";
					TreeSet<Integer> sortedKeys = new TreeSet<Integer>(mSelected.keySet());
					for(Integer key : sortedKeys)  {
						if( !text.equals("") ) text += "\n";
						Data data = mSelected.get(key);
						text += data.key + ": " + data.value;
					}
					
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("", text);
					clipboard.setPrimaryClip(clip);
					
					Toast toast = Toast.makeText(Tfrmklient_dopinfo.this, "Скопировано в буфер обмена", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 15);
					toast.show();	
				}				
				refreshView(false);
				break;
		}
	}
		
	/**
	 * Caches a row's views and the name/value it last showed; row views are recycled, so init
	 * refreshes the position and data each time a row is bound.
	 */
	private class MyViewHolder {
		private int _id;
		private CheckBox checkbox;
		private TextView text1;
		private TextView text2;
		private Data data;
		
		public MyViewHolder( View view )  {
			checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			text1 = (TextView) view.findViewById(R.id.text1);
			text2 = (TextView) view.findViewById(R.id.text2);
			
			// Keeps mSelected in step with taps on the checkbox, using whichever position the
			// holder holds at that moment.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setChecked( isChecked );
				}
			});
		}
		
		public void init( Cursor mCursor ) {
			_id = mCursor.getPosition();
			
			data = new Data();			
			data.key = mCursor.getString(mCursor.getColumnIndex("param_name"));
			data.value = mCursor.getString(mCursor.getColumnIndex("param_value"));	
			
			// Runs after _id is updated so the checkbox reflects this row's own membership in
			// mSelected; the listener it triggers then finds mSelected already agreeing and
			// changes nothing.
			refreshCheckbox();

			text1.setText(mCursor.getString(mCursor.getColumnIndex("param_name")));
			text2.setText(mCursor.getString(mCursor.getColumnIndex("param_value")));
		}
		
		public void refreshCheckbox() {
			if( showCheckBoxes ) {
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked( mSelected.containsKey(_id) );
			} else {
				// INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does
				// not shift between modes.
				checkbox.setVisibility(View.INVISIBLE);
			}
		}		
		
		/**
		 * Adds or removes only when the state actually differs, so repeated calls with the same
		 * value leave mSelected unchanged.
		 */
		public void setChecked( boolean bchecked ) {
			if( bchecked && !mSelected.containsKey(_id) ) {
				mSelected.put(_id, data);								
			} else if( !bchecked && mSelected.containsKey(_id) )  {
				mSelected.remove(_id);			
			}
		}
		
	}
	
	private void ShowData(String key) {
		
		String sql = "";
		// Two synthetic rows with _id -1 and -2 carry the client code and name, and UNION joins
		// them with the client's spr_dopinfo rows, dropping duplicate rows; each of the three
		// parts binds cid, hence three copies in the argument array.
		sql = "select -1 as _id,'Код' AS param_name, countid AS param_value from klient where countid=?";
		sql = sql + " UNION ";
		sql = sql + "select -2 as _id,'Наименование' AS param_name, klient_name AS param_value from klient where countid=?";
		sql = sql + " UNION ";
		sql = sql + "select spr_id as _id,param_name,param_value from spr_dopinfo where countid=?";
		
		mCursor = db.rawQuery(sql, new String[] { cid, cid, cid });
		
		String[] from = new String[] { "param_name", "param_value"};
		int[]   to = new int[]  { R.id.text1, R.id.text2};
		
			//useful method which deals with the lifecycle of your cursor within your activity.
		startManagingCursor(mCursor);
		// Binding goes through MyViewHolder on top of the name/value mapping, so each rebind also
		// restores the checkbox state.
		adapter = new SimpleCursorAdapter(this, R.layout.row_klient_info, mCursor, from, to) {
			public void bindView(View v, Context context, Cursor c) {
				MyViewHolder holder = (MyViewHolder) v.getTag();
				if (holder == null) {
					holder = new MyViewHolder(v);
					v.setTag(holder);					
				}
				// Reads from the activity's mCursor, the same cursor the adapter has already moved
				// to the row being bound.
				holder.init(mCursor);
			}
		};
		myGrid.setAdapter(adapter);
		myGrid.setOnItemLongClickListener( this );
	}	
	

	/**
	 * Leaving selection mode clears mSelected; notifyDataSetChanged rebinds the visible rows so
	 * their checkboxes appear or hide and match the current selection.
	 */
	private void refreshView(boolean showCheckBoxes) {
		this.showCheckBoxes = showCheckBoxes;
		if( !this.showCheckBoxes ) mSelected.clear();
		rlAction.setVisibility( this.showCheckBoxes ?  View.VISIBLE : View.GONE );
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Entering the mode selects the pressed row first; a long press while in the mode exits
		// it, which also discards the selection.
		if( !showCheckBoxes ) {
			MyViewHolder holder = (MyViewHolder) v.getTag();
			if (holder == null) {
				holder = new MyViewHolder(v);
				v.setTag(holder);
			}
			holder.setChecked( true );
		}		
		refreshView(!showCheckBoxes);
		// Returning true consumes the long press so no item click follows it.
		return true;
	}
	
	private class Data {
		private String key;
		private String value;
	}

	@Override
	public void onBackPressed() {
		// In selection mode Back only leaves the mode, and the activity stays open.
		if( showCheckBoxes ) refreshView(false);
		else super.onBackPressed();
	}
}
