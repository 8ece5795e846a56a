/*
 * Shows a product catalogue from the local SQLite database in a grid. It works either as a tree of
 * groups (table name), opened one level at a time, or as a flat list of products (name2) with
 * stock taken from name2_ost for the chosen warehouse. Navigation state is kept in static fields:
 * Level, the per-level arrays, isname2, the search text, stFilter and the shared cursor mCursor.
 * The static helpers addkolProduct, findTcodPosition and getCursor* read that cursor, so they work
 * only after ShowData or fViewDoc has filled it. onCreate reads the launch extras, opens the
 * database, builds the filter list and the per-client temporary tables, and then draws the first
 * screen. Most menu, filter, search and dialog actions change a setting in Main and call ShowData
 * again, which rebuilds the SQL and replaces the grid adapter.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tfrmtovar extends Activity implements View.OnClickListener {
	/**
	 * Per level, the parent group of the row tapped at that level. After Level is decremented,
	 * Back redisplays group_parent[Level], which is the group whose children were listed there.
	 * Ten slots limit how deep the tree can be opened.
	 */
	public static String[] group_parent={"","","","","","","","","",""}; 
	/**
	 * Per level, the group number opened from that level. Since that group is the one currently
	 * shown, reload paths pass group_current[Level-1] to ShowData, and AdapterGroups highlights
	 * group_current[Level].
	 */
	public static String[] group_current={"","","","","","","","","",""};
	/**
	 * Grid position tapped at each level. Back uses it to scroll the list back near the row the
	 * user left from.
	 */
	public static Integer[] LastPosition={0,0,0,0,0,0,0,0,0,0};

    /**
     * Row of the last product opened in document mode. findTcodPosition returns the cursor to this
     * row when a code is not found.
     */
    public static int TovarPosition=0;
	
	public static String mSql=null;     //SQL-запрос для отображения таблицы
	public static String mSearchQuery="";//поисковая строка

    /**
     * SQL condition chosen in the filter popup, with no leading WHERE or AND. ShowData appends it
     * to the product query; an empty string means no filter.
     */
    public static String stFilter= "";
	/**
	 * Bind values for mSql, in the same order as its ? placeholders.
	 */
	public static String[] mSqlArgs=null;
	
	/**
	 * Current tree depth, starting at 1 for the root group "". Every tap into a group increments
	 * it and every Back decrements it.
	 */
	public static int Level=1;
	private Button BackButton;
	private Button fotoButton;
	private Button searchButton;
	private Button searchClearButton;
	
	private static DbOpenHelper dbOpenHelper;
	public static SQLiteDatabase db;
	private static Cursor mCursor;
	public static Context context;
	private static GridView myGrid;
	
	private static ListAdapter adapter;
	
	/**
	 * 0 while the grid lists groups, 1 while it lists products. ShowData sets it to 1 when a group
	 * has no subgroups or when groups are hidden.
	 */
	public static Integer isname2=0;
	private LinearLayout headerGroup;
	private LinearLayout headerName2;
	private LinearLayout headerName2_for_newdoc;
	
	/**
	 * Set from the "visible" extra. When it is 1, tapping a product opens Tfrmaddkol. Any nonzero
	 * value turns on the client-product and previous-order checks.
	 */
	public static Integer visible=0;
	/**
	 * Set from the "viewdoc" extra. When nonzero, fViewDoc lists only products that already have
	 * quantities, and taps always open Tfrmaddkol.
	 */
	public static Integer viewdoc=0;
	
	/**
	 * True when the current client has at least one row in spr_klienttovar. Only then does the
	 * menu offer the client-products item.
	 */
	private boolean mHasOwnProducts;
	/**
	 * Toggle that limits the list to the client's products. onContextItemSelected clears
	 * mKlientPrevZakazProducts whenever it sets this, so the two never stay on together.
	 */
	private boolean mKlientProducts;
    /**
     * True when the client has undeleted type-94 documents inside the DeltaPrevZakazDays window.
     */
    private boolean mHasPrevZakazProducts;
    /**
     * Toggle that limits the list to products from those earlier documents, backed by the
     * tmp_klient_prev_* tables.
     */
    private boolean mKlientPrevZakazProducts;

    /**
     * Filled by isTovarHasDescription while the menu is being built, then shown by the item0
     * handler.
     */
    private String productDescription;
    private Button btnFilter;
    /**
     * Index into mAvailableFilters of the active filter, or -1 when all products are shown. The
     * filter popup uses it to place the tick icon.
     */
    private int mFilterOrder = -1;
	private ArrayList<FilterInfo> mAvailableFilters=new ArrayList<FilterInfo>();
	private Button menuButton;
	
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean isCreated=false;

	private ImageButton btnCamera;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmtovar);
		// Static fields outlive a finished instance, so the lines below reset navigation and mode
		// before this screen uses them. Only the first three level slots are cleared.
		isCreated=true;
		BackButton=(Button) this.findViewById(R.id.back);

		btnCamera = (ImageButton)this.findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);

		// Kept statically so addkolProduct, a static method, can show its credit-limit Toast.
		context=this;
        stFilter= "";
		visible=0;
		viewdoc=0;
		isname2=0;

		group_current[0]="";
		group_current[1]="";
		group_current[2]="";
		LastPosition[0]=0;
		LastPosition[1]=0;
		LastPosition[2]=0;
		Level=1;

		/**************** чтение переданных параметров *********************/
		Bundle extras = getIntent().getExtras();
		// With no extras, both modes stay 0 and the screen acts as a plain catalogue.
		if (extras != null) {
			visible= extras.getInt("visible");
			viewdoc=extras.getInt("viewdoc");
		}
		/******************************************************************/

		headerGroup=(LinearLayout)findViewById(R.id.LinearLayout03);   	
		headerName2=(LinearLayout)findViewById(R.id.LinearLayout02);
		headerName2_for_newdoc=(LinearLayout)findViewById(R.id.LinearLayout09);
		headerName2.setVisibility(View.GONE);
		headerName2_for_newdoc.setVisibility(View.GONE);
		headerGroup.setVisibility(View.GONE);
	   	
		final Button closeButton = (Button) findViewById(R.id.exit);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the screen was opened from a document, the document total is recalculated
				// before returning to it.
				if (visible==1 || viewdoc==1){
					Tfrmnewdoc.setSumma();
				}
				isname2=0;
				Level=1;
				group_current[Level]="";
				Tfrmtovar.this.finish();
			}
		});
		
		final TextView vesButton = (TextView)findViewById(R.id.ves);
		vesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The price-type dialog changes Main.CenaPrice, which selects the tovar_cena
				// column shown in the rows.
				showDialog(DIALOG_SELECT_PRICE);
			}
		});
		
		menuButton = (Button)findViewById(R.id.menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu();
			}
		});
		
		/**
		 * Переход к экрану и созданию 
		 * Просмотр фотографий номенклатуры
		 */
	   	fotoButton=(Button) this.findViewById(R.id.images);
	   	fotoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
				    intent.setClass(Tfrmtovar.this, Tfrmimagelist.class);
				    startActivity(intent); 
				   }
			   });
		
	   	BackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isname2=0;
				// Going up one level redisplays the parent list. If the left-behind row was past
				// position 2, the list scrolls to two rows above it; for example, a row at 10
				// selects row 8, so the row stays visible with context above it. ShowData(group)
				// also clears any active search.
				if (Level>1){
					Level--;
					ShowData(group_parent[Level]);
					if (LastPosition[Level]>2){
						mCursor.moveToPosition(LastPosition[Level]-2);
						myGrid.setSelection(LastPosition[Level]-2);
					}
				}
				if (Level==1){
					BackButton.setVisibility(View.GONE);
				}
			}
		});
	   	
	   	searchButton = (Button)findViewById(R.id.search);
	   	searchButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    // Opens the system search box prefilled with the current text. The result comes
			    // back as an ACTION_SEARCH intent handled in onNewIntent and handleIntent.
			    Tfrmtovar.this.startSearch(mSearchQuery, false, null, false);
		    }
		}); 
	   	   	
	   	searchClearButton=(Button)findViewById(R.id.searchClear);
	   	searchClearButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Passing an empty query clears mSearchQuery and hides this button inside
		    	// ShowData.
		    	ShowData("","");
		    }
		}); 
	   	
	   	dbOpenHelper=new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
			
		myGrid=(GridView) findViewById(R.id.gridimages);
		
		// initSklad, initFilters and the client checks below all need db, so the database is
		// opened first.
		initSklad();
		
		initFilters();
		
		mHasOwnProducts=false;
		mKlientProducts=false;
		// LIMIT 1 is enough to learn whether any client products exist. fillKlientProductGroups
		// then builds the group table that ShowData filters on.
		if (visible != 0){
			Cursor mCheckKlientProductsCursor=db.rawQuery("SELECT * FROM spr_klienttovar WHERE klientid = ? LIMIT 1",new String[]{Tfrmnewdoc.KlientCountID});
	       	if (mCheckKlientProductsCursor != null){
	       		mHasOwnProducts=(mCheckKlientProductsCursor.getCount() > 0);
	       		mCheckKlientProductsCursor.close();
	       		fillKlientProductGroups();
	       	}
		}

        mHasPrevZakazProducts=false;
        mKlientPrevZakazProducts=false;
        // The cut-off is today minus DeltaPrevZakazDays, formatted as yyyy-MM-dd and compared as
        // text against doc_date. For example, a window of 30 days keeps documents dated 30 days
        // ago or later.
        if (visible != 0 && Main.DeltaPrevZakazDays>0) {
            Calendar mLastDateCalendar = Calendar.getInstance();
            mLastDateCalendar.add(Calendar.DATE, -Main.DeltaPrevZakazDays);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String mLastDateString = formatter.format(mLastDateCalendar.getTime());

            Cursor mCheckKlientPrevProductsCursor = db.rawQuery("SELECT zayavka_telo.telo_tcod FROM nshap INNER JOIN zayavka_telo ON nshap.countid = zayavka_telo.countid WHERE nshap.doc_kklient = ? AND nshap.doc_tipdoc = 94 AND nshap.doc_del <> 1 AND nshap.doc_date >= ? LIMIT 1", new String[]{Tfrmnewdoc.KlientCountID,mLastDateString});
            if (mCheckKlientPrevProductsCursor != null) {
                mHasPrevZakazProducts = (mCheckKlientPrevProductsCursor.getCount() > 0);
                mCheckKlientPrevProductsCursor.close();
                fillKlientPrevZayavkaProducts();
            }
        }

        // The document view has no group tree, so the Back button is hidden on both paths.
        if (viewdoc == 0){
			ShowData("");
	       	BackButton.setVisibility(View.GONE);
		}
	   	else{
	   		fViewDoc();	   		
	   	} 	   	
		
	   	if (viewdoc==0){
			//вызвали часы прайс-листа
			myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {	

				// In catalogue mode, a tap on a group row opens that group. A tap on a product row
				// opens the quantity screen only when the screen was started from a document;
				// otherwise it only selects the row.
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					v.setSelected(true);
					mCursor.moveToPosition(position);
							
					if (isname2==1){   // остаемся в группе
						
						if (visible == 1){  // если переход из документа					
							TovarPosition = position;							
							Intent intent = new Intent();
						    intent.setClass(Tfrmtovar.this, Tfrmaddkol.class);
							intent.putExtra("tcod", mCursor.getString(mCursor.getColumnIndex("tcod")));	
							// If the cursor has no price_id column, getColumnIndex returns -1 and
							// getInt throws. The empty catch then leaves the extra unset.
							try {
								intent.putExtra("price_id", mCursor.getInt(mCursor.getColumnIndex("price_id")));
							}catch(Exception e){}
						    startActivity(intent);
						}
						
					}
					else{  // можно зайти в главную группу
						// These three writes must happen before Level++, because they record where
						// the user came from at the current level. Back reads the same slots after
						// decrementing.
						LastPosition[Level]=position;
						group_parent[Level]=mCursor.getString(mCursor.getColumnIndex("group_parent"));
						group_current[Level]=mCursor.getString(mCursor.getColumnIndex("group_number"));
						Level++;
						ShowData(mCursor.getString(mCursor.getColumnIndex("group_number")));
						BackButton.setVisibility(View.VISIBLE);
					}
				}
			});
	   	}
	   	else {
			//вызвали часы документа			
	   		myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					v.setSelected(true);
					// Moving the shared cursor here also sets the row that isTovarHasDescription
					// and the getCursor* helpers read.
					mCursor.moveToPosition(position);
					Intent intent = new Intent();
				    intent.setClass(Tfrmtovar.this, Tfrmaddkol.class);
					intent.putExtra("tcod", mCursor.getString(mCursor.getColumnIndex("tcod")));	
				    startActivity(intent);
				}
			});
	   	}
		
		// Older platforms have no PopupMenu, so a long press uses the registered context menu
		// instead. Both routes end in onContextItemSelected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			registerForContextMenu(myGrid);
		} else {
			myGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                               @Override
                               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                       showPopupMenu();
                                       return true;
                               }
                });
		}
		
		// Handles the case where the activity is started directly with a search intent.
		handleIntent(getIntent());
		
		refreshCameraButtonVisibility();
	}

    /**
     * Reads the product under the shared cursor, so it depends on a prior tap having positioned
     * mCursor. A matching name2_data row with key 'description' stores its value in
     * productDescription and returns true. Before any tap the cursor position is -1, and the
     * method returns false.
     */
    private boolean isTovarHasDescription(MenuItem item) {
        int mCurrentRow = mCursor.getPosition();
        if (mCurrentRow < 0) return false;
        int mColumnIndex = mCursor.getColumnIndex("tcod");
        if (mColumnIndex < 0) return false;
        Cursor mCursor2=db.rawQuery("SELECT * FROM name2_data WHERE tcod = ? AND `key` = ?", new String[]{mCursor.getString(mColumnIndex),"description"});
        if (mCursor2 == null) {
            return false;
        }
        boolean mReturnValue=false;
        if (mCursor2.moveToFirst()) {
            productDescription=mCursor2.getString(mCursor2.getColumnIndex("value"));
            mReturnValue=true;
        }
        mCursor2.close();
        return mReturnValue;
    }

	private void initForBarcode() {
		// The scanner needs a flat list sorted by code that shows every product, in stock or
		// not, so any scanned code is found. The settings are only rewritten and reloaded when
		// any of these differ.
		if (Main.HideGroups.equals("1") && Main.visibleEmpty.equals("0") && Level == 1 && mSearchQuery.equals("") && Main.sortField.equals("name2.tcod"))  {
			return;
		} else {
			// Each setting is both saved with SetConst and applied to Main's field, so the change
			// lasts and takes effect now. sortField is saved as "tcod" but held in memory as
			// "name2.tcod", the same pair the item2 handler uses. With HideGroups set to "1",
			// ShowData switches isname2 to 1 and lists all products.
			Main.SetConst("visibleEmpty", "0");
			Main.visibleEmpty = "0";
			Main.SetConst("HideGroups", "1");
			Main.HideGroups = "1";
			isname2 = 0;			
			Main.SetConst("sortField", "tcod");
			Main.sortField="name2.tcod";
			Level=1;
			ShowData("");
		}
		
	}
	
	private void refreshCameraButtonVisibility() {
		// The camera button appears only when the stored useScanner setting is "1". Any other
		// value, including a missing one, hides it.
		if(Main.GetConst("useScanner", "").equals("1")) {
			btnCamera.setVisibility(View.VISIBLE);
		} else {
			btnCamera.setVisibility(View.GONE);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		isCreated=false;
	}
	
	@Override
	public void onClick(View view) {
		
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btnCamera :
			// initForBarcode runs before TfrmScanner opens, so the shared cursor already holds the
			// full code-sorted list when a scan returns.
			initForBarcode();
			Intent intent = new Intent();
		    intent.setClass(this, TfrmScanner.class);
		    startActivity(intent); 

			break;

		default:
			break;
		}
		
	}	
	
	private void initFilters() {
		btnFilter = (Button)findViewById(R.id.filter);
		// The first half of the union gives one row per distinct colour pair with a title. The
		// second half adds a single VIP row when any product has tovar_vip above 0. Column
		// positions 0 to 3 are read by index below.
		Cursor cursor = db.rawQuery(
				"SELECT DISTINCT bgcolor, textcolor, title, 0 AS tovar_vip " +
						"FROM name2_filter " +
						"WHERE (bgcolor <> '' OR textcolor <> '') AND title <> '' " +
						"UNION " +
						"SELECT DISTINCT '' AS bgcolor, '' AS textcolor, 'VIP-товары' AS title, 1 AS tovar_vip " +
						"FROM name2 " +
						"WHERE tovar_vip > 0", null);
		if (cursor == null) {
			btnFilter.setVisibility(View.GONE);
			return;
		}
		// With no filter rows the button is hidden and no click handler is set.
		if (cursor.getCount() == 0) {
			btnFilter.setVisibility(View.GONE);
			cursor.close();
			return;
		}
		while (cursor.moveToNext()) {
			FilterInfo filterInfo = new FilterInfo();
			filterInfo.bgColor = cursor.getString(0);
			filterInfo.textColor = cursor.getString(1);
			filterInfo.title = cursor.getString(2);
			filterInfo.isVip = cursor.getInt(3) > 0;
			mAvailableFilters.add(filterInfo);
		}
		btnFilter.setVisibility(View.VISIBLE);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContextThemeWrapper wrapper = new ContextThemeWrapper(Tfrmtovar.this, R.style.PopupMenu);
				PopupMenu popup = new PopupMenu(wrapper, btnFilter);
				MenuInflater inflater = popup.getMenuInflater();
				Menu menu = popup.getMenu();
				inflater.inflate(R.menu.context_menu_tovar_filter, menu);
				// Each filter is added with its list index as its menu order, and filterProducts
				// reads that order back to find the filter. Every filter item shares the
				// itemKlientProducts id, but this popup's listener calls filterProducts, not
				// onContextItemSelected.
				for (int index = mAvailableFilters.size() - 1; index >= 0; index--) {
					MenuItem item1 = menu.add(0, R.id.itemKlientProducts, index, mAvailableFilters.get(index).title);
					if (mFilterOrder == index) {
						item1.setIcon(R.drawable.apply);
					} else {
						item1.setIcon(R.drawable.transparent);
					}
				}
				MenuItem itemAll = menu.findItem(R.id.itemAll);
				if (mFilterOrder < 0) {
					itemAll.setIcon(R.drawable.apply);
				} else {
					itemAll.setIcon(R.drawable.transparent);
				}
				// Without this call, PopupMenu would not draw the tick icons set above.
				setForceShowIcon(popup);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						filterProducts(menuItem);
						return false;
					}
				});

				popup.show();
			}
		});
	}

	/**
	 * Any order outside the list range clears the filter. A VIP entry filters on tovar_vip = 1. A
	 * colour entry requires both colours to match, each quoted by sqlEscapeString; String.valueOf
	 * turns a null colour into the text "null". The list is then reloaded at the root when groups
	 * are hidden or at level 1, otherwise in the group currently shown.
	 */
	private void filterProducts(MenuItem menuItem) {
		int order = menuItem.getOrder();
		stFilter = "";
		mFilterOrder = -1;
		if (order >= 0 && order < mAvailableFilters.size()) {
			FilterInfo filterInfo = mAvailableFilters.get(order);
			mFilterOrder = order;
			if (filterInfo.isVip) {
				stFilter = stFilter + " name2.tovar_vip = 1 ";
			} else {
				stFilter = stFilter + " name2.bgcolor = " + DatabaseUtils.sqlEscapeString(String.valueOf(filterInfo.bgColor)) + " ";
				stFilter = stFilter + " AND name2.textcolor = " + DatabaseUtils.sqlEscapeString(String.valueOf(filterInfo.textColor)) + " ";
			}
		} else {
			stFilter = "";
		}
		if (Main.HideGroups.equals("1") || Level <= 1) {
			ShowData("");
		} else {
			ShowData(group_current[Level - 1]);
		}
	}

	/**
	 * Fills tmp_klient_prev_tovars with the product codes from the client's recent type-94
	 * documents. It also fills tmp_klient_prev_tovar_groups with their groups and every ancestor
	 * group, so that ShowData can limit both the tree and the products. It returns at once when
	 * onCreate found no such documents.
	 */
	private void fillKlientPrevZayavkaProducts() {
		if (!mHasPrevZakazProducts) return;
		
		db.execSQL("DROP TABLE IF EXISTS tmp_klient_prev_tovars");
		db.execSQL("CREATE TABLE tmp_klient_prev_tovars (tcod nchar(15))");
		db.execSQL("DROP TABLE IF EXISTS tmp_klient_prev_tovar_groups");
		db.execSQL("CREATE TABLE tmp_klient_prev_tovar_groups (group_number nchar(15))"); 
		
		// The cut-off date is computed again here in the same way as in onCreate, so both queries
		// use the same window.
		Calendar mLastDateCalendar = Calendar.getInstance();
		mLastDateCalendar.add(Calendar.DATE, -Main.DeltaPrevZakazDays);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String mLastDateString = formatter.format(mLastDateCalendar.getTime());
		
		db.execSQL("INSERT INTO tmp_klient_prev_tovars (tcod) SELECT DISTINCT zayavka_telo.telo_tcod FROM nshap INNER JOIN zayavka_telo ON nshap.countid = zayavka_telo.countid WHERE nshap.doc_kklient = ? AND nshap.doc_tipdoc = 94 AND nshap.doc_del <> 1 AND nshap.doc_date >= ?", new String[]{Tfrmnewdoc.KlientCountID,mLastDateString});
		List<String> mGroupNumberArray=new ArrayList<String>();
		// This local cursor hides the static mCursor, so the grid's cursor is left untouched.
		Cursor mCursor=db.rawQuery("SELECT DISTINCT name2.group_number FROM tmp_klient_prev_tovars INNER JOIN name2 ON name2.tcod = tmp_klient_prev_tovars.tcod",null);
		// поднимаемся по дереву групп не более чем на 10 уровней
		for (int level=10;level>0;level--) {
			if (mCursor == null) return;
			mGroupNumberArray.clear();
    		while (mCursor.moveToNext()) {
        		String mGroupNumberCur=mCursor.getString(0);
        		// Blank or null group numbers are skipped, so reaching the root ends the loop
        		// through the size check below.
        		if (mGroupNumberCur != null && !mGroupNumberCur.trim().equals("")) {
					mGroupNumberCur=mGroupNumberCur.trim();
					if (!mGroupNumberArray.contains(mGroupNumberCur)) {
						mGroupNumberArray.add(mGroupNumberCur);
					}
            	}
    		}
    		mCursor.close();
    		if (mGroupNumberArray.size() == 0) break;
    	
    		// One "?" and one "(?)" are built per group number. For example, three groups give "?,
    		// ?, ?" for the IN list and "(?), (?), (?)" for the multi-row insert, and both use the
    		// same parameter array.
    		String mGroupNumberQuestion="";
    		String mSqlQuery="INSERT INTO tmp_klient_prev_tovar_groups (group_number) VALUES ";
    		for (int index=0;index<mGroupNumberArray.size();index++) {
    			if (index > 0) {
        			mGroupNumberQuestion+=", ";
        			mSqlQuery+=", ";
        		}
    			mGroupNumberQuestion+="?";
    			mSqlQuery+="(?)";
    		}
    		String[] mParamArray=mGroupNumberArray.toArray(new String[0]);
    		db.execSQL(mSqlQuery, mParamArray);
    		mCursor=db.rawQuery("SELECT DISTINCT name.group_parent FROM name WHERE name.group_number IN (" + mGroupNumberQuestion + ")", mParamArray);
		}		
	}
	
	/**
	 * Same ancestor walk as fillKlientPrevZayavkaProducts, but it starts from the groups of this
	 * client's products in spr_klienttovar and writes tmp_klient_tovar_groups. ShowData uses that
	 * table while mKlientProducts is on.
	 */
	private void fillKlientProductGroups() {
		if (!mHasOwnProducts) return;
		
	   	List<String> mGroupNumberArray=new ArrayList<String>();
	   	db.execSQL("DROP TABLE IF EXISTS tmp_klient_tovar_groups");
    	db.execSQL("CREATE TABLE tmp_klient_tovar_groups (group_number nchar(15))");   	
	   	Cursor mCursor=db.rawQuery("SELECT DISTINCT name2.group_number FROM spr_klienttovar INNER JOIN name2 ON name2.tcod = spr_klienttovar.tcod WHERE spr_klienttovar.klientid = ?",new String[]{Tfrmnewdoc.KlientCountID});
	   	// поднимаемся по дереву групп не более чем на 10 уровней
	   	for (int level=10;level>0;level--) {
    		if (mCursor == null) return;
    		mGroupNumberArray.clear();
    		while (mCursor.moveToNext()) {
        		String mGroupNumberCur=mCursor.getString(0);
        		if (mGroupNumberCur != null && !mGroupNumberCur.trim().equals("")) {
					mGroupNumberCur=mGroupNumberCur.trim();
					if (!mGroupNumberArray.contains(mGroupNumberCur)) {
						mGroupNumberArray.add(mGroupNumberCur);
					}
            	}
    		}
    		mCursor.close();
    		if (mGroupNumberArray.size() == 0) break;
    	
    		String mGroupNumberQuestion="";
    		String mSqlQuery="INSERT INTO tmp_klient_tovar_groups (group_number) VALUES ";
    		for (int index=0;index<mGroupNumberArray.size();index++) {
    			if (index > 0) {
        			mGroupNumberQuestion+=", ";
        			mSqlQuery+=", ";
        		}
    			mGroupNumberQuestion+="?";
    			mSqlQuery+="(?)";
    		}
    		String[] mParamArray=mGroupNumberArray.toArray(new String[0]);
    		db.execSQL(mSqlQuery, mParamArray);
    		mCursor=db.rawQuery("SELECT DISTINCT name.group_parent FROM name WHERE name.group_number IN (" + mGroupNumberQuestion + ")", mParamArray);
    	}
	}
	
	/**
	 * Кнопка Меню
	 */
	private void showPopupMenu() {
		
		  // Older platforms fall back to the context menu, which lacks the client items and icons
		  // added below.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			   myGrid.showContextMenu();
		   } else {			   			   				   			   			   
			   ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
			   PopupMenu popup = new PopupMenu(wrapper, menuButton);
			   MenuInflater inflater = popup.getMenuInflater();
			   Menu menu=popup.getMenu();
			   inflater.inflate(R.menu.context_menu_tovar, menu);

			   // The client items are added with order 0 and get a tick while their toggle is on.
			   // The transparent icon keeps their text aligned with the ticked items.
			   if (mHasOwnProducts) {
				   MenuItem item1=menu.add(0,R.id.itemKlientProducts,0,"Показать товары клиента");
				   if (mKlientProducts)
	                	item1.setIcon(R.drawable.apply);
	                else
	                	item1.setIcon(R.drawable.transparent);				   
			   }

               if (mHasPrevZakazProducts) {
                   MenuItem item1=menu.add(0,R.id.itemKlientPrevZayavkaProducts,0,"Товары предыдущих заказов");
                   if (mKlientPrevZakazProducts)
                       item1.setIcon(R.drawable.apply);
                   else
                       item1.setIcon(R.drawable.transparent);
               }

			   // The description item is shown only when the product under the shared cursor has a
			   // description. The check also stores the text for the item0 handler.
			   MenuItem mItemDescription=menu.findItem(R.id.item0);
               if (isTovarHasDescription(mItemDescription)) {
                  mItemDescription.setVisible(true);
               }

               // item1 and item2 mean "sort by name" and "sort by number". When groups are listed
               // they act on sortFieldGroup; when products are listed they act on sortField.
               if (isname2==0) {
	                if (Main.sortFieldGroup.equals("group_number")) {
	                	menu.findItem(R.id.item1).setIcon(R.drawable.transparent);
	                	menu.findItem(R.id.item2).setIcon(R.drawable.apply);
	                }
	                else {
	                	menu.findItem(R.id.item1).setIcon(R.drawable.apply);
	                	menu.findItem(R.id.item2).setIcon(R.drawable.transparent);
	                }
               } else {
                    if (Main.sortField.equals("name2.tcod")) {
	                (menu.findItem(R.id.item1)).setIcon(R.drawable.transparent);
	                (menu.findItem(R.id.item2)).setIcon(R.drawable.apply);
                    }
                    else {
	                (menu.findItem(R.id.item1)).setIcon(R.drawable.apply);
	                (menu.findItem(R.id.item2)).setIcon(R.drawable.transparent);
                    }
                }
               // item3 is ticked while every product is shown. item4 is ticked while visibleEmpty
               // is "1", which ShowData turns into a stock-above-zero condition.
               if (!Main.visibleEmpty.equals("1")) {
                menu.findItem(R.id.item3).setIcon(R.drawable.apply);
                menu.findItem(R.id.item4).setIcon(R.drawable.transparent);
               } else {
                menu.findItem(R.id.item3).setIcon(R.drawable.transparent);
                menu.findItem(R.id.item4).setIcon(R.drawable.apply);
               }
               MenuItem itemGroup=menu.findItem(R.id.item5);
               // item5 is ticked while groups are shown, meaning HideGroups is not "1".
               if (!Main.HideGroups.equals("1")) {
                itemGroup.setIcon(R.drawable.apply);
               }
	            else {
				itemGroup.setIcon(R.drawable.transparent);								
				}
               
               setForceShowIcon(popup);
               popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// The popup sends its choice through the context-menu handler, so
								// both menu styles share one set of actions.
								onContextItemSelected(menuItem);
								return false;
							}
               });
               
               popup.show();

		   }		  	   
		
	}
	
	/**
	 * Uses reflection to find PopupMenu's private mPopup field and calls setForceShowIcon(true) on
	 * the helper it holds. Any failure, such as the field being absent, is caught and printed, and
	 * the menu then shows without icons.
	 */
	public static void setForceShowIcon(PopupMenu popupMenu) {
		try {
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 
	 * выбор склада
	 */
	private void initSklad(){
	   	// With more than one warehouse, the warehouse label turns green and opens the selection
	   	// dialog. With one or none, it stays a plain label.
	   	String str="select * from sklad";
	   	Cursor cr=db.rawQuery(str,new String[]{});
	   	if (cr==null) return;
	   	if (cr.getCount()>1){
	    	tvSKL=(TextView)findViewById(R.id.skl_k);
	    	tvSKL.setTextColor(Color.parseColor("#5CA009"));
	    	tvSKL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SELECT_SKLAD);
			}});
    	 }
	 }
	
	
	@Override 
	protected void onNewIntent(Intent intent) {
	    // The new intent is stored so later getIntent calls see the latest search, and is then
	    // handled at once.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	private TextView tvSKL;	
	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private static final int DIALOG_SELECT_PRICE = 1;
	private static final int DIALOG_SELECT_SKLAD = 2;
	
	
	/**
	 * 
	 * поиск
	 */
	private void handleIntent(Intent intent) {
	  	if (Intent.ACTION_SEARCH.equals(intent.getAction())) { 	    
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      if (query.length()<2)
	    	  ShowMessage("Запрос должен быть более 2 знаков");
	      else
	    	  ShowData("",query);
	      
	  	}
	}
	  
	  
 @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Inflates the same menu resource as the popup, without the dynamic client items and icons.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context_menu_tovar, menu);
  }
  
  @Override
  	public boolean onContextItemSelected(MenuItem item) {
	  // Setting changes are saved with Main.SetConst and also written to Main's fields, so the
	  // reload below sees them at once.
	  switch(item.getItemId()) {
	  case R.id.item0:
		  // productDescription was filled by isTovarHasDescription while the popup was being
		  // built.
		  new AlertDialog.Builder(this).setTitle("Описание товара").setMessage(productDescription).setPositiveButton("OK", null).show ();
		  return true;
	  case R.id.item1:
		if (isname2==0){
			Main.SetConst("sortFieldGroup", "group_name");
			Main.sortFieldGroup="group_name";
		}
		else {
			Main.SetConst("sortField", "tovar_name");
			Main.sortField="tovar_name";
		}
		// group_current[Level-1] is the group currently on screen, so the list reloads in place
		// with the new order.
		ShowData(group_current[Level-1]);
	  	return true;
	  case R.id.item2:
		  	if (isname2==0){
				Main.SetConst("sortFieldGroup", "group_number");
		  		Main.sortFieldGroup="group_number";
		  	}
			else{
				Main.SetConst("sortField", "tcod");
				// The column is qualified because the product query joins name2_ost, which also
				// has a tcod column.
				Main.sortField="name2.tcod";
			}
			ShowData(group_current[Level-1]);
		  return true;
	  case R.id.item3:
		  Main.SetConst("visibleEmpty", "0");
		  Main.visibleEmpty="0";
		  ShowData(group_current[Level-1]);
		  return true;
	  case R.id.item4:
		  Main.SetConst("visibleEmpty", "1");
		  Main.visibleEmpty="1";
		  ShowData(group_current[Level-1]);
		  return true;
	  // Switching between tree and flat list resets to the root, since the current level has no
	  // meaning in the other mode.
	  case R.id.item5:
			if (Main.HideGroups.equals("1")){
				Main.SetConst("HideGroups", "0");
				Main.HideGroups="0";
			}
			else{
				Main.SetConst("HideGroups", "1");
				Main.HideGroups="1";
			}
		  isname2=0;
		  Level=1;
		  ShowData("");
		  return true;
		// Each of the two client toggles turns the other off, then the list reloads at the root.
		case R.id.itemKlientProducts:
			mKlientProducts = !mKlientProducts;
			mKlientPrevZakazProducts=false;
		  ShowData("");
		  return true;
        case R.id.itemKlientPrevZayavkaProducts:
            mKlientPrevZakazProducts = !mKlientPrevZakazProducts;
			mKlientProducts=false;
            ShowData("");
            return true;
	  }
	  return super.onContextItemSelected(item);
  } 
  
/******************************  просмотр документа ***********************************************/
	private void fViewDoc(){
		BackButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		fotoButton.setVisibility(View.GONE);
	   	// Lists only products with a nonzero tovar_kolnal or tovar_klient_ost. The stock value
	   	// comes from the selected warehouse's name2_ost row. When no warehouse is set it falls
	   	// back to name2.tovar_ost; otherwise a missing row counts as 0. The single bind value
	   	// fills the join's tovar_sklad placeholder.
	   	mSql="select name2.id as _id,name2.*, ifnull(name2_ost.tovar_ost, " + (Main.docSklad.equals("") ? "name2.tovar_ost" : "0") + ") AS tovar_ost from name2 left join name2_ost on name2_ost.tcod = name2.tcod and name2_ost.tovar_sklad = ? where (tovar_kolnal<>0 AND tovar_kolnal<>'') OR (tovar_klient_ost<>0 AND tovar_klient_ost<>'') order by " + Main.sortField;
	   	mSqlArgs=new String[]{Main.docSklad};
		mCursor=db.rawQuery(mSql,mSqlArgs);
		String[] from=new String[] {"tcod","tovar_name","tovar_ost","tovar_cenaprod","tovar_kolnal","tovar_kolbeznal","tovar_klient_ost","tovar_klient_ost_last"};
    	// The activity manages this cursor through its lifecycle. The local adapter hides the
    	// static field.
    	startManagingCursor(mCursor);
		MyCustomAdapter adapter=new MyCustomAdapter(this,R.layout.row_name2_for_newdoc_v2,mCursor,from, new int[] {R.id.text1,R.id.text2,R.id.skl_k,R.id.ves,R.id.kolnal,R.id.skl_kk});
		headerName2_for_newdoc.setVisibility(View.VISIBLE);
		headerName2.setVisibility(View.GONE);
		headerGroup.setVisibility(View.GONE);
		myGrid.setAdapter(adapter);
	}
	
	/**
	 * 
	 * Наполнение таблицы информацией из входной базы
	 */
	private void ShowData(String group){
		// Passing an empty query clears any active search.
		ShowData(group,"");
	}
	
  	/**
  	 * Builds and runs the query for either the child groups of group or the product list, then
  	 * replaces the grid adapter. It may switch isname2 to 1. It sets mCursor, mSql and mSqlArgs,
  	 * which the static helpers and the item handlers then read. A null query clears the search;
  	 * any other value becomes mSearchQuery.
  	 */
  	private void ShowData(String group,String SearchString){
	   	if (SearchString==null){
	   		SearchString="";
	   		mSearchQuery="";
	   	}
	   	else{
	   		if (!mSearchQuery.equals(SearchString)){
	   			mSearchQuery=SearchString;
	   		}
	   	}
	   	
	   	
	   	if (mSearchQuery.equals(""))
	   		searchClearButton.setVisibility(Button.GONE);
	   	else
	   		searchClearButton.setVisibility(Button.VISIBLE);
	   	
	   	String str="";
	   	String strfilter="";
	   	        
       	if (Main.HideGroups.equals("1") || Level<=1){
       		BackButton.setVisibility(View.GONE);
       	}
       	else{
       		BackButton.setVisibility(View.VISIBLE);
       	}
       	
       	String mGroupNumberClause="";
       	// If both client toggles were on, the previous-orders clause would win because it is
       	// assigned second. The menu handlers keep only one of them on.
       	if (mKlientProducts) mGroupNumberClause=" AND name.group_number IN (SELECT tmp_klient_tovar_groups.group_number FROM tmp_klient_tovar_groups) ";
       	if (mKlientPrevZakazProducts) mGroupNumberClause=" AND name.group_number IN (SELECT tmp_klient_prev_tovar_groups.group_number FROM tmp_klient_prev_tovar_groups) ";
       	
	   	if (!SearchString.equals("")){
			// The name pattern capitalises the first letter and lowercases the rest; for example,
			// "мОЛоко" becomes '%Молоко%'. SQLite's LIKE ignores case only for ASCII letters, so
			// other alphabets need the exact case. Codes must start with the query, while EAN and
			// group names may contain it anywhere.
			String firstSym=String.valueOf(SearchString.toCharArray(), 0, 1);
			String endSym=String.valueOf(SearchString.toCharArray(), 1, SearchString.length()-1);
			firstSym=firstSym.toUpperCase();
			endSym=endSym.toLowerCase();										
			String nameLike=DatabaseUtils.sqlEscapeString("%"+firstSym+endSym+"%");
			String tcod=DatabaseUtils.sqlEscapeString(SearchString+"%");
			String anyLike=DatabaseUtils.sqlEscapeString("%"+SearchString+"%");
			// A search always runs in the group currently shown, whatever group was passed in.
			group=group_current[Level-1];
		   	if (isname2==0){
		   		//поиск по группам
		   		strfilter=" AND group_name LIKE "+anyLike+" "+mGroupNumberClause;
		   	}
		   	else{
		   		//поиск по товарам
		   		strfilter="  (    tovar_name LIKE "+nameLike+"  OR name2.tcod LIKE "+tcod+"  OR tovar_ean LIKE "+anyLike+")";
		   	}
       	}
      	else{
      		if (Main.HideGroups.equals("0")){
      			// LIMIT 1 only checks whether the group has child groups. If it has none, products
      			// are listed instead.
      			str="select countid as _id,name.* from name where group_parent=?"+mGroupNumberClause+" order by "+Main.sortFieldGroup+" limit 1";
      			mCursor=db.rawQuery(str,new String[]{String.valueOf(group)});
      			if (mCursor.getCount()==0)  isname2=1;
      			}
      		else
      			isname2=1;
      	}
	   	
	   	List<String> mArgsArray=new ArrayList<String>();
	   	mSql=null;
	   	mSqlArgs=null;
	   	
	   	if (isname2 == 1){
	   		//остаемся в группе
	   		String mOstField=(Main.docSklad.equals("") ? "name2.tovar_ost" : "0");
	   		// The warehouse value must be the first bind value, because its placeholder sits in
	   		// the join, ahead of any WHERE placeholder.
	   		mArgsArray.add(Main.docSklad);
	   		if (Main.HideGroups.equals("1")){
		   		str= ( Main.visibleEmpty.equals("1") ? " where ifnull(name2_ost.tovar_ost, " + mOstField + ")>0 " : "");
		   		if (!strfilter.equals("")) {
		   			if (str.equals("")) {
		   				str=" where "+strfilter;
		   			}
		   			else {
		   				str+=" AND "+strfilter;
		   			}
		   		}	
	   		}
	   		else {
		   		// The group value is added after the warehouse, matching the order of the
		   		// placeholders.
		   		str=" where name2.group_number=? "+(Main.visibleEmpty.equals("1") ? " AND ifnull(name2_ost.tovar_ost, " + mOstField + ")>0 " : "")+( strfilter.equals("") ? "" : " AND "+strfilter);
		   		mArgsArray.add(String.valueOf(group));
	   		}
	   		if (mKlientProducts){
	   			// Each extra condition starts with WHERE or AND depending on whether str is still
	   			// empty. The client id is appended last, matching its placeholder's position.
	   			str=(str.equals("") ? " where " : str+" AND ")+" name2.tcod IN (SELECT spr_klienttovar.tcod FROM spr_klienttovar WHERE spr_klienttovar.klientid = ?) ";
	   			mArgsArray.add(Tfrmnewdoc.KlientCountID);
	   		}
            if (mKlientPrevZakazProducts){
                str=(str.equals("") ? " where " : str+" AND ")+" name2.tcod IN (SELECT tmp_klient_prev_tovars.tcod FROM tmp_klient_prev_tovars) ";
	   		}
            if (!stFilter.equals("")){
                str=(str.equals("") ? " where " : str+" AND ")+stFilter;
            }
	   		if (mArgsArray.size() > 0) mSqlArgs=mArgsArray.toArray(new String[0]);
		   	if (visible==0){
		   		//часы товара

		   	   	mSql = "select name2.id as _id, name2.*, ifnull(name2_ost.tovar_ost, " + mOstField + ") AS tovar_ost from name2 left join name2_ost on name2_ost.tcod = name2.tcod and name2_ost.tovar_sklad = ? " + str + " order by " + Main.sortField;

                   try{
                       mCursor=db.rawQuery(mSql,mSqlArgs);
                   }
                   catch (Exception e) {				    	   
                       String curError = "";
                       if (e.getMessage() != null)
                           curError =  "Error: "+e.getMessage()+"\n";
                       curError = curError+"Query: "+mSql+"\n";

                       String errorArgs;
                       if (mSqlArgs == null) {
                           errorArgs = curError+"No args";
                       } else {
                           errorArgs = curError+"Args: ";
                           for (String arg : mSqlArgs) {
                               if (arg == null)
                                   errorArgs += "null, ";
                               else
                                   errorArgs += "'"+arg+"', ";
                           }
                       }

                       final String errorText=errorArgs;
                       new Thread(new Runnable() {
                           @Override
                           public void run() {
                               ExceptionHandler.sendError(errorText, Main.getSerialNo(Tfrmtovar.this));
                           } }).start();


                       mCursor=db.rawQuery(mSql,mSqlArgs);
                   }       
		   	   	// MyCustomAdapter binds the rows itself in getView, so these from/to arrays only
		   	   	// satisfy the constructor.
		   	   	String[] from = new String[] { "tcod","tovar_name","tovar_cena" + Main.CenaPrice ,"tovar_ost" };		   	   
		   	   	adapter = new MyCustomAdapter(this,R.layout.row_name2_v2,mCursor,from, new int[] { R.id.text1,R.id.text2,R.id.ves,R.id.skl_k });
			   	headerName2.setVisibility(View.VISIBLE);
			   	headerGroup.setVisibility(View.GONE);
			   	headerName2_for_newdoc.setVisibility(View.GONE);
			   	
			   	searchButton.setVisibility(Button.VISIBLE);
				}
		   	else{
		   		// In document mode the same query feeds the row layout that shows ordered
		   		// quantities and client stock.
		   		mSql="select name2.id as _id, name2.*, ifnull(name2_ost.tovar_ost, " + mOstField + ") AS tovar_ost from name2 left join name2_ost on name2_ost.tcod = name2.tcod and name2_ost.tovar_sklad = ? " + str + " order by " + Main.sortField;
		   	   	mCursor=db.rawQuery(mSql,mSqlArgs);
		   	   	String[] from=new String[] { "tcod","tovar_name","tovar_ost","tovar_cena" + Main.CenaPrice,"tovar_kolnal","tovar_kolbeznal","tovar_klient_ost","tovar_klient_ost_last"};
		   	   	adapter=new MyCustomAdapter(this,R.layout.row_name2_for_newdoc_v2,mCursor,from,new int[] { R.id.text1,R.id.text2,R.id.skl_k,R.id.ves,R.id.kolnal,R.id.kolpred,R.id.skl_kk });
				headerName2_for_newdoc.setVisibility(View.VISIBLE);
			 	headerName2.setVisibility(View.GONE);
			 	headerGroup.setVisibility(View.GONE);				
		   	}
	   	}
	   	else{
	   		//отображаем группу
	   		str=" where group_parent=? "+mGroupNumberClause;
	   		strfilter=str+strfilter;
	   		mCursor=db.rawQuery("select countid as _id,name.* from name "+strfilter+" order by "+Main.sortFieldGroup,new String[]{String.valueOf(group)});  	   		
		   	String[] from=new String[] { "group_number","group_name" };	
		   	adapter=new AdapterGroups(this,R.layout.row_group,mCursor,from, new int[] { R.id.text1,R.id.text2 });
		   	headerName2.setVisibility(View.GONE);
		 	headerName2_for_newdoc.setVisibility(View.GONE);
		 	headerGroup.setVisibility(View.VISIBLE);
	   	}
	   	myGrid.setAdapter(adapter);
	   	
  	}
    
	//обновление/добавление количества по номенклатуре
	public static void addkolProduct(String tcod, String mKolNalAdd, String mKlientOst, String mCena, int mPriceId, String mUnit) {
        mCena = mCena.replaceAll(",", ".");

		if (mCena.equals("")) return;
		
		// A unit given as null or as the text "null" is stored as an empty string.
		if (mUnit == null || mUnit.toLowerCase().equals("null")) mUnit="";
		
		if (Main.docSklad.equals("")) {
			// The order matters: the first update returns the previous quantity to stock, and the
			// second subtracts the new one. For example, stock 10 with 3 ordered becomes 13, then
			// setting 5 leaves stock 8 and tovar_kolnal 5.
			db.execSQL(" update name2 set  tovar_ost=tovar_ost+tovar_kolnal, tovar_unit=?, tovar_cenaprod_origin=?, tovar_cenaprod=? where tcod=?", new Object[]{mUnit, mCena, mCena, tcod});
			db.execSQL("update name2 set  tovar_klient_ost=?, tovar_ost=tovar_ost-?, tovar_kolnal=?, price_id=" + mPriceId + " where tcod=?", new Object[]{mKlientOst, mKolNalAdd, mKolNalAdd, tcod});
		}
		else {
			// With a warehouse selected, the previous quantity is read first, because the stock
			// lives in name2_ost and not in name2. A value that is not a number counts as 0.
			Cursor cursor = db.rawQuery("SELECT tovar_kolnal FROM name2 WHERE tcod=?", new String[]{tcod});
			double mCurrAddKol = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String mCurrAddKolString = cursor.getString(0);
					try
					{
						mCurrAddKol = Double.parseDouble(mCurrAddKolString);
					}catch(Exception e)
					{
						e.printStackTrace();
					}

				}
				cursor.close();
			}
			
			// Same return-then-subtract order as above, applied to this warehouse's name2_ost row
			// only.
			db.execSQL(" update name2_ost set  tovar_ost=tovar_ost+ " + mCurrAddKol + "  where tcod=? AND name2_ost.tovar_sklad = ?", new Object[]{tcod, Main.docSklad});
			db.execSQL("update name2_ost set  tovar_ost=tovar_ost-?  where tcod=? AND name2_ost.tovar_sklad = ?", new Object[]{mKolNalAdd, tcod, Main.docSklad});
			db.execSQL(" update name2 set  tovar_cenaprod_origin=?, tovar_cenaprod=? where tcod=?", new Object[]{mCena, mCena, tcod});
			db.execSQL("update name2 set  tovar_klient_ost=?, tovar_unit=?, tovar_kolnal=?, price_id=" + mPriceId + " where tcod=?", new Object[]{mKlientOst, mUnit, mKolNalAdd, tcod});
		}

		Tfrmnewdoc.skidkaZaKratnost(tcod);
		
		Tfrmnewdoc.setSumma();
		
		// The warning appears when the limit is positive and the total plus saldo exceeds it. For
		// example, limit 1000, saldo 300 and total 800 give 1100 over 1000, and the message shows
		// 700 as the amount left.
		if ((Tfrmnewdoc.KlientLimit>0) && (Tfrmnewdoc.getSumma()+Tfrmnewdoc.KlientSaldo>Tfrmnewdoc.KlientLimit))
			Toast.makeText(context, "Внимание! Превышен лимит клиента. Для данной накладной "+String.valueOf(Tfrmnewdoc.KlientLimit-Tfrmnewdoc.KlientSaldo)+" "+Main.Currency,  Toast.LENGTH_LONG).show();
		
		// Reloads the shared cursor so the grid shows the new quantity and stock.
		mCursor.requery();
	}	

	public void ShowMessage(String message) {
		new AlertDialog.Builder(this).setTitle("Сообщение").setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * Scans the shared cursor from the start and returns the position of the first row whose code
	 * equals tcod. If none matches, it puts the cursor back on TovarPosition and returns -1.
	 */
	public static int findTcodPosition(String tcod) {
		mCursor.moveToPosition(-1);
		int mColumnIndex = mCursor.getColumnIndex("tcod");
		while (mCursor.moveToNext()) {
			if (mCursor.getString(mColumnIndex).equals(tcod)) {
				return mCursor.getPosition();
			}
		}
		mCursor.moveToPosition(TovarPosition);
		return -1;
	}

	public static String getCursorString(String column) {
		return getCursorString(column, "");
	}

	/**
	 * Reads the named column from the shared cursor's current row and returns defaultValue when
	 * the value is null.
	 */
	public static String getCursorString(String column, String defaultValue) {
		String value = mCursor.getString(mCursor.getColumnIndex(column));
		if (value == null) return defaultValue;
		return value;
	}

	/**
	 * Reads from the shared cursor's current row, so the cursor must already be on a valid row.
	 */
	public static int getCursorInt(String column) {
		return mCursor.getInt(mCursor.getColumnIndex(column));
	}
	
	/**
	 * Binds every row by hand from its own cursor, for both the catalogue and the document
	 * layouts. Views passed back for reuse are filled again rather than inflated.
	 */
	public class MyCustomAdapter extends SimpleCursorAdapter{
		private Cursor tCursor;
		private int tLayot;
		
		public MyCustomAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			tCursor=c;
			tLayot=layout;
		}
		
		@Override
		public View getView(int position, View V, ViewGroup g) {
			if (V == null)
			    V=getLayoutInflater().inflate(tLayot , g, false);
			
				tCursor.moveToPosition(position);
				TextView tv1 = (TextView) V.findViewById(R.id.text2);
				TextView tv2 = (TextView) V.findViewById(R.id.ves);
				TextView tv3 = (TextView) V.findViewById(R.id.tcod);
				TextView tv4 = (TextView) V.findViewById(R.id.ean);
				TextView tv5 = (TextView) V.findViewById(R.id.inf);
				TextView tv6=(TextView) V.findViewById(R.id.skl_k);
				DecimalFormat myFormat = new DecimalFormat("#.###");

				// The price is shown only when the selected price column exists and is not null.
				// Commas become dots before formatting with at most three decimals; for example,
				// "12,5000" shows as 12.5.
				if ((tCursor.getColumnIndex("tovar_cena" + Main.CenaPrice) != -1)&&(tCursor.getString(tCursor.getColumnIndex("tovar_cena" + Main.CenaPrice)) != null))
					tv2.setText(myFormat.format(Float.valueOf(tCursor.getString(tCursor.getColumnIndex("tovar_cena" + Main.CenaPrice)).replaceAll(",", "."))));
				tv1.setText(tCursor.getString(tCursor.getColumnIndex("tovar_name")));
				tv3.setText(tCursor.getString(tCursor.getColumnIndex("tcod")));
				String ean= tCursor.getString(tCursor.getColumnIndex("tovar_ean"));
				if (ean != null)
					tv4.setText(ean);
				else
					tv4.setText("");
				
				
				// The extra info line is hidden when the column is missing, null or empty.
				if ((tCursor.getColumnIndex("textfild") != -1)&&(tCursor.getString(tCursor.getColumnIndex("textfild")) != null)) {
					tv5.setText(tCursor.getString(tCursor.getColumnIndex("textfild"))); 
					if (tCursor.getString(tCursor.getColumnIndex("textfild")).equals(""))
						tv5.setVisibility(View.GONE);
					else
						tv5.setVisibility(View.VISIBLE);
				} else 	
					tv5.setVisibility(View.GONE);
				 
				 if (Main.ViewTcod.equals("0")) tv3.setVisibility(View.GONE);
				 if (Main.ViewEan.equals("0")) tv4.setVisibility(View.GONE);
				
				tv6.setText(tCursor.getString(tCursor.getColumnIndex("tovar_ost")));
				
				// In document layout with isSkidka 0, the stored sale price is shown, falling back
				// to the list price when it is null, "0" or empty. With any other isSkidka value,
				// only the sale price is used, and null shows as 0.
				if (tLayot==R.layout.row_name2_for_newdoc_v2){
					String cur="0";
					if (Main.isSkidka==0){
						cur=tCursor.getString(tCursor.getColumnIndex("tovar_cenaprod"));
						if ((cur==null)||(cur.equals("0"))||(cur.equals(""))) {
							if ((tCursor.getColumnIndex("tovar_cena" + Main.CenaPrice) != -1)&&(tCursor.getString(tCursor.getColumnIndex("tovar_cena"+ Main.CenaPrice)) != null)){
								cur=tCursor.getString(tCursor.getColumnIndex("tovar_cena" + Main.CenaPrice));
							}
						}
					}
					else{
						cur=tCursor.getString(tCursor.getColumnIndex("tovar_cenaprod"));
					}
					if (cur==null) cur="0";
					tv2.setText(myFormat.format(Float.valueOf(cur.replaceAll(",", "."))));
					
					TextView tv6kol=(TextView) V.findViewById(R.id.kolnal);
	                TextView tv6kol_pred=(TextView) V.findViewById(R.id.kolpred);
					TextView tv6a=(TextView) V.findViewById(R.id.skl_kk);
		    		
		    		String ft=tCursor.getString(tCursor.getColumnIndex("tovar_kolnal"));
		    		
		    		String ft_pred=tCursor.getString(tCursor.getColumnIndex("tovar_kolbeznal"));

		    		String ft1=tCursor.getString(tCursor.getColumnIndex("tovar_klient_ost"));
		    		// A quantity of null or "0" is shown as blank, so only products actually
		    		// ordered show a number.
		    		if (ft==null)
		    			tv6kol.setText("");
		    		else
		    			if(ft.equals("0"))
		    				tv6kol.setText("");
		    		else
		    				tv6kol.setText(ft);
		    		
		    		if (ft_pred==null)
		    			tv6kol_pred.setText("");
		    		else
		    			if(ft_pred.equals("0"))
		    				tv6kol_pred.setText("");
		    		else
		    				tv6kol_pred.setText(ft_pred);
		    		
		    		
		    		if (ft1==null)
		    			tv6a.setText("");
		    		else
		    			if(ft1.equals("0"))
		    				tv6a.setText("");
		    		else
		    				tv6a.setText(ft1);
				}
				
			int mTextColor,mBgColor;

			// VIP products are drawn in red on white. Other rows use their own hex colours,
			// defaulting to black text on white.
			if (tCursor.getInt(tCursor.getColumnIndex("tovar_vip")) == 1) {
				mTextColor=Color.RED;
				mBgColor=Color.WHITE;
			} else {
				mTextColor=parseColor(tCursor.getString(tCursor.getColumnIndex("textcolor")),Color.BLACK);
				mBgColor=parseColor(tCursor.getString(tCursor.getColumnIndex("bgcolor")),Color.WHITE);
			}
			V.setBackgroundColor(mBgColor);
			tv1.setTextColor(mTextColor);
			
			return V;
		}	
	}
	
	/**
	 * Binds group number and name, and highlights the row whose number equals
	 * group_current[Level]. After Back, that slot still holds the group just left, so it is marked
	 * green.
	 */
	public class AdapterGroups extends SimpleCursorAdapter {

	   private Cursor tCursor;
		private int tLayot;

	   public AdapterGroups(Context context, int layout, Cursor c, String[] from, int[] to) {
	      super(context, layout, c, from, to);
	      tCursor=c;
			tLayot=layout;
	   }
	          

	   @Override
	   public View getView(int position, View V, ViewGroup g) {
	      
		if (V == null)
	         V=getLayoutInflater().inflate(tLayot , g, false);
	      
	      tCursor.moveToPosition(position);
	      
	      TextView text1 = (TextView) V.findViewById(R.id.text1);
	      TextView text2 = (TextView) V.findViewById(R.id.text2);
	      
	      text1.setText(tCursor.getString(tCursor.getColumnIndex("group_number")));
	      text2.setText(tCursor.getString(tCursor.getColumnIndex("group_name")));	      
	      
	      if (text1.getText().equals(group_current[Level])){
	      	text2.setText(text2.getText());
	      	V.setBackgroundColor(0xFF97C024);
	      }
		else{
			V.setBackgroundColor(Color.WHITE);
		}
	      
	      return V;
	   }
	
	}
		
	  @Override
	  protected Dialog onCreateDialog(int id) {
	     // showDialog creates each dialog id only once per activity and reuses it, so each list is
	     // built when first shown.
	     AlertDialog.Builder adb = new AlertDialog.Builder(this);
         Cursor  mCursor;
		ArrayList<String> arr= new ArrayList<String>();
	    ArrayList<Integer> arr_cod= new ArrayList<Integer>();
	    ArrayList<String> arr_skl= new ArrayList<String>();
	      switch (id) {
	          case DIALOG_SELECT_PRICE:    	  
	        	  adb.setTitle("Выбор цены");
	        	  mCursor=db.rawQuery("select countid,cena_name from cenaname",null);
	        	    // The count check guards the isLast loop. On an empty cursor isLast is false,
	        	    // and the loop would step past the end.
	        	    if (mCursor.getCount()>0){
	        	   while(mCursor.isLast()!=true) {
	        			  	mCursor.moveToNext();
	        			  	arr.add(mCursor.getString(1));
	        			  	arr_cod.add(mCursor.getInt(0));
	        			}  
	        	    }
	                     mCursor.close();
	        	    
	        	    final String[] name=arr.toArray(new String[arr.size()]);
	        	    final Integer[] codes=arr_cod.toArray(new Integer[arr_cod.size()]);
	        	    
	               adb.setItems(name,new DialogInterface.OnClickListener() {
	               	public void onClick(DialogInterface dialog, int item) {
	               		// The chosen price type switches the tovar_cena column, and the group on
	               		// screen reloads.
	               		Main.CenaPrice=codes[item];
	               		ShowData(group_current[Level-1]);
	               		}
	               });          
	               break;
	          case DIALOG_SELECT_SKLAD:    	  
	        	  adb.setTitle("Выбор склада");
	        	  mCursor=db.rawQuery("select sklad_id,sklad_name from sklad",null);
	        	  if (mCursor.getCount()>0){
		        	  while(mCursor.isLast()!=true) {
		        		  mCursor.moveToNext();
		        		  arr.add(mCursor.getString(1));
		        		  arr_skl.add(mCursor.getString(0));
		        	  }  
	        	  }
	        	  mCursor.close();
	        	  final String[] sklad_name=arr.toArray(new String[arr.size()]);
	        	  final String[] skl_codes=arr_skl.toArray(new String[arr_skl.size()]);
	        	    
	               adb.setItems(sklad_name,new DialogInterface.OnClickListener() {
	               	public void onClick(DialogInterface dialog, int item) {
	               		// The chosen warehouse changes the name2_ost rows used for stock, and the
	               		// list reloads in place.
	               		Main.docSklad=skl_codes[item];
	               		ShowData(group_current[Level-1]);
	           		 }
	               });          
	               break;
	          default:
	              break;
	     	}
	   return adb.create();
	  }	  
	  
	/**
	 * Adds '#' to a hex string from the database; for example, "FF0000" becomes red. A blank or
	 * unparsable value returns defaultValue.
	 */
	private int parseColor(String color, int defaultValue){
		if((color==null)||(color.trim().equals("")))return defaultValue;
		try{
			return Color.parseColor("#"+color);
		}catch(Exception e)
		{
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * One entry of the filter popup. isVip filters on tovar_vip, and otherwise the product must
	 * match both colours.
	 */
	private class FilterInfo {
		String title;
		String bgColor;
		String textColor;
		boolean isVip;
	}
}
