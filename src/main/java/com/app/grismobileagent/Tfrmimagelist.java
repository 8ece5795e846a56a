/*
 * Shows the product rows of the local SQLite table name2 as a grid of image tiles, filtered by the
 * current group, stock, a filter expression and optional search text. onCreate opens the database,
 * configures the image loader and the grid, and picks tap and long-press handlers according to
 * Tfrmtovar.visible. ShowData builds the query through makeWhere, replaces the shared cursor rows
 * and tells the adapter, whose ViewHolder reads that same cursor at each position to fill a tile.
 * onResume reruns the stored query and restores the last tapped position. The static where_groups
 * caches the WHERE clause until it is reset to an empty string.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;

public class Tfrmimagelist extends Activity {

	private Button searchClear;

	private ImageAdapter mAdapter;
	public static SQLiteDatabase db;

	private static DbOpenHelper dbOpenHelper;
	/**
	 * Cached WHERE clause that makeWhere rebuilds only while it is empty; onCreate clears it so
	 * each new screen recomputes it from the current group state.
	 */
	public static String where_groups="";
	/**
	 * Serial number sent as the code parameter of the HTTP image URL.
	 */
	private String mCode;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Cursor shared by ShowData, onResume, the click handlers and the adapter; each new query
	 * closes the old one before replacing it.
	 */
	private Cursor rows = null;

	/**
	 * Stays empty until the first ShowData, which is how onResume tells a first start from a
	 * return; it is also handed to Tfrmimage as "sql".
	 */
	private String mSqlQuery = "";
	/**
	 * Position of tcod, read once from the first cursor; every query selects the same columns, so
	 * it stays valid for later cursors.
	 */
	private int columnIndex = -1;
	/**
	 * Maps a .jpg file name without its extension to the full name on disk, filled once by the
	 * adapter constructor.
	 */
	private HashMap<String, String> imageFileNames = new HashMap<>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmimagelist);

		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
		mCode = Main.getSerialNo(this.getApplicationContext());
		// Clearing the static clause makes makeWhere rebuild it from the present group, filter and
		// stock settings.
		where_groups="";

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Tfrmimagelist.this.finish();
            }
        });

        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Opens the search UI prefilled with the last query; the submitted text comes back
            	// through onNewIntent.
            	Tfrmimagelist.this.startSearch(Tfrmtovar.mSearchQuery, true, null, false);
            }
        });
        search.setVisibility(View.GONE);

        searchClear = (Button) findViewById(R.id.searchClear);
        searchClear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               // Reruns the list without search text while keeping the cached group clause.
               ShowData("");
            }
        });
        searchClear.setVisibility(View.GONE);

        GridView gridView = (GridView) findViewById(R.id.gridimages);

        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        imageLoader.init(config);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.cameragray)
                .showImageForEmptyUri(R.drawable.cameragray)
                .showImageOnFail(R.drawable.cameragray)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Column count is the screen width in dp divided by 120, rounded: 1080 px at density 3
        // gives 360 dp / 120 = 3 columns.
        int numColumns = Math.round(metrics.widthPixels / metrics.density / 120);
        // A narrow screen still gets at least two columns, e.g. 200 dp rounds to 2 and 150 dp
        // rounds to 1 but is raised to 2.
        numColumns = numColumns < 2 ? 2 : numColumns;

        gridView.setNumColumns(numColumns);
        mAdapter = new ImageAdapter(this, R.layout.row_imagelist);
        gridView.setAdapter(mAdapter);


        // With visible set to 1 a tap opens Tfrmaddkol and a long press opens Tfrmimage; otherwise
        // a tap opens Tfrmimage along with the current query.
        if (Tfrmtovar.visible==1) {
	        gridView.setOnItemClickListener(new OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	        		// The position is saved so onResume can return the cursor here, and the cursor
	        		// is moved because drawing tiles leaves it at whatever row was drawn last.
	        		Tfrmtovar.TovarPosition=position;
	        		rows.moveToPosition(position);

	        		Intent intent = new Intent();
	        		intent.setClass(Tfrmimagelist.this,  Tfrmaddkol.class);
	        		intent.putExtra("tcod", rows.getString(rows.getColumnIndex("tcod")));
	        		intent.putExtra("name_tovar", rows.getString(rows.getColumnIndex("tovar_name")));
					// A price list without its own column passes no price, as the tiles show none.
					intent.putExtra("price_tovar", rows.getColumnIndex("tovar_cena"+Main.CenaPrice) < 0 ? null : rows.getString(rows.getColumnIndex("tovar_cena"+Main.CenaPrice)));
					intent.putExtra("price_tovar_in", rows.getString(rows.getColumnIndex("tovar_cena1")));
					intent.putExtra("priceprod_tovar", rows.getString(rows.getColumnIndex("tovar_cenaprod")));
					intent.putExtra("tovar_pack",rows.getString(rows.getColumnIndex("tovar_pack")));
					intent.putExtra("tovar_kolpred",rows.getString(rows.getColumnIndex("tovar_kolbeznal")));
					intent.putExtra("tovar_ostpred",rows.getString(rows.getColumnIndex("tovar_klient_ost_last")));
	        		intent.putExtra("tovar_ost", rows.getString(rows.getColumnIndex("tovar_ost")));
					intent.putExtra("cenaedit", rows.getString(rows.getColumnIndex("cenaedit")));


	        		startActivity(intent);
	            }

	        });

	        gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
	    			Tfrmtovar.TovarPosition=position;
	        		rows.moveToPosition(position);

	        		Intent intent = new Intent();
	        		intent.setClass(Tfrmimagelist.this,  Tfrmimage.class);
	        		intent.putExtra("tcod", rows.getString(rows.getColumnIndex("tcod")));
	        		intent.putExtra("name", rows.getString(rows.getColumnIndex("tovar_name")));
	        		intent.putExtra("price", rows.getColumnIndex("tovar_cena"+Main.CenaPrice) < 0 ? null : rows.getString(rows.getColumnIndex("tovar_cena"+Main.CenaPrice)));
	        		intent.putExtra("ost", rows.getString(rows.getColumnIndex("tovar_ost")));

	        		startActivity(intent);

					// Returning true consumes the long press so the tap handler does not also run.
					return true;
				}
	        	
			});
        } else {
			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Tfrmtovar.TovarPosition = position;
	        		rows.moveToPosition(position);

	        		Intent intent = new Intent();
	        		intent.setClass(Tfrmimagelist.this,  Tfrmimage.class);
	        		intent.putExtra("tcod", rows.getString(rows.getColumnIndex("tcod")));
	        		intent.putExtra("name", rows.getString(rows.getColumnIndex("tovar_name")));
	        		intent.putExtra("price", rows.getColumnIndex("tovar_cena"+Main.CenaPrice) < 0 ? null : rows.getString(rows.getColumnIndex("tovar_cena"+Main.CenaPrice)));
	        		intent.putExtra("ost", rows.getString(rows.getColumnIndex("tovar_ost")));
	        		// Tfrmimage receives the full query so it can rerun the same list.
	        		intent.putExtra("sql", mSqlQuery );
	        		
	        		startActivity(intent);

				}
				
			});
        }



	}

	/**
	 * Returns the cached clause when it is set; otherwise it builds a group clause, adds a stock
	 * condition and the filter, and stores the result in where_groups.
	 */
	private String makeWhere() {

		String where="";
		if (where_groups.equals(""))
		{
			// With HideGroups set to "1" no group restriction is applied.
			if (Main.HideGroups.equals("1")) {
				where="";
			}
			else {
				if (Tfrmtovar.isname2==0) {
					// Tfrmtovar.Level must be at least 1 here, since Level-1 indexes
					// group_current.
					Cursor cursor = db.rawQuery("select * from name where group_parent='"+Tfrmtovar.group_current[Tfrmtovar.Level-1]+"'", null);

					// The '---' entry keeps the IN list valid even when no group numbers are
					// found.
					String groups="'---'";

					while(cursor.moveToNext()) {
						groups=groups+",'"+cursor.getString(cursor.getColumnIndex("group_number"))+"'";
					}
					cursor.close();

					boolean flag=true;

					// Each further step replaces the list with the next level down only when that
					// level has rows, going at most two levels below the children, e.g. current A
					// with child B, B with child D, D with none: the list goes ('---','B'), then
					// ('---','D'), and stays there.
					cursor = db.rawQuery("select * from name where group_parent in ("+groups+")", null);
					if (cursor.getCount()>0) {
						groups="'---'";

						while(cursor.moveToNext()) {
							groups=groups+",'"+cursor.getString(cursor.getColumnIndex("group_number"))+"'";
						}

					}
					else {
						flag=false;
					}

					if (flag) {
						cursor.close();
						cursor = db.rawQuery("select * from name where group_parent in ("+groups+")", null);
						if (cursor.getCount()>0) {
							groups="'---'";

							while(cursor.moveToNext()) {
								groups=groups+",'"+cursor.getString(cursor.getColumnIndex("group_number"))+"'";
							}
						}	
					}
					cursor.close();



					where=" where name2.group_number in ("+groups+") ";
				}
				else
				{
					where=" where name2.group_number='"+Tfrmtovar.group_current[Tfrmtovar.Level-1]+"' ";
				}
			}

			// Without a warehouse the stock falls back to name2.tovar_ost; with one, products
			// missing from name2_ost count as 0.
			String colOst = Main.docSklad.equals("") ? "name2.tovar_ost" : "0";

			if (where.equals("")) {
				// With visibleEmpty set to "1" only products with stock above zero are kept, added
				// as a new WHERE or with AND.
				if (Main.visibleEmpty.equals("1")) {
					where += " where ifnull(name2_ost.tovar_ost, " + colOst + ")>0 ";
				}
			} else {
				if (Main.visibleEmpty.equals("1")) {
					where += " AND ifnull(name2_ost.tovar_ost, " + colOst + ")>0 ";
				}
			}

			where_groups=where;
			// The always-true " where 1 " lets the filter and search text be appended with AND in
			// every case.
			if (where_groups.equals("")) where_groups=" where 1 ";

			if (!Tfrmtovar.stFilter.equals("")){
				where_groups=where_groups+" AND "+ Tfrmtovar.stFilter +" ";
			}
		}

		// Changes to group or filter made after this are not seen until where_groups is cleared
		// again.
		return where_groups;		
	}

	private void ShowData(String query) {

		String colOst = Main.docSklad.equals("") ? "name2.tovar_ost" : "0";

		String where=makeWhere();	
		// Stored so onResume and the search button reuse the last text.
		Tfrmtovar.mSearchQuery=query;
		if (!query.equals(""))
		{
			// quotes are doubled so the search text stays inside the SQL string literals
			String safeQuery=query.replace("'", "''");
			// Splits the text into its first character and the rest to build a capitalised and a
			// lower-case variant, e.g. "МОЛ" gives "Мол" and "мол", since SQLite LIKE ignores case
			// only for ASCII; code matches by prefix and EAN anywhere.
			String firstSym=String.valueOf(safeQuery.toCharArray(),0,1);
			String endSym=String.valueOf(safeQuery.toCharArray(),1,safeQuery.length()-1);
			where=where+
			" AND (tovar_name "+ " LIKE '%"+firstSym.toUpperCase()+endSym.toLowerCase()+"%' "+ " OR "+
			"tovar_name LIKE '%"+firstSym.toLowerCase()+endSym.toLowerCase()+"%'"+ " OR "+

			"name2.tcod"+" LIKE '"+safeQuery+"%' "+ " OR " +

			"tovar_ean"+" LIKE '%"+safeQuery+"%'"+")";
		}
		// The left join keeps products without a row for the selected warehouse, whose stock then
		// comes from colOst.
		mSqlQuery = "select name2.id as _id,name2.*, ifnull(name2_ost.tovar_ost, " + colOst + ") AS tovar_ost from name2 " +
				"left join name2_ost on name2_ost.tcod = name2.tcod and name2_ost.tovar_sklad = '" + Main.docSklad + "' " +
				where+" order by "+Main.sortField;
		if (rows != null) rows.close();
		rows = db.rawQuery(mSqlQuery, null);

		// Cached once, as every query returns the same column layout.
		if (columnIndex < 0 ) columnIndex = rows.getColumnIndex("tcod");

		// The adapter rereads the row count from the new cursor.
		mAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onNewIntent(Intent intent) {
	    // Stores the new intent so later getIntent calls see it rather than the one that started
	    // the activity.
	    setIntent(intent);
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Queries of zero or one character are rejected with a message and leave the list
			// unchanged.
			if (query.length()<2) {
				ShowMessage("Запрос должен быть более 2 знаков");
				return;
			}
            ShowData(query);
	    }
	}

	public void ShowMessage(String text){
        new AlertDialog.Builder(this)
        .setTitle("Сообщение")
        .setMessage(text)
        .setPositiveButton("OK", null)
        .show();

	}

    @Override
    protected void onStart() {
        super.onStart();
        // Both image caches are cleared on every start, so pictures changed on disk or on the
        // server load again.
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    @Override 
	protected void onResume() {
    	super.onResume();
		// On the first resume after onCreate no query exists yet, so one is built with the last
		// search text; later resumes rerun the stored query to show changes made in the opened
		// screens.
		if (mSqlQuery.equals("")) {
			ShowData(Tfrmtovar.mSearchQuery);
		} else {
			// rows is set here, because ShowData assigns it together with mSqlQuery.
			rows.close();
			rows = db.rawQuery(mSqlQuery, null);
			// The saved position is restored only when it still fits the new row count.
			if (Tfrmtovar.TovarPosition >= 0 && Tfrmtovar.TovarPosition < rows.getCount())
				rows.moveToPosition(Tfrmtovar.TovarPosition);
			mAdapter.notifyDataSetChanged();
		}

	}

    /**
     * Item and id are just the position; tile data is read from rows in ViewHolder.refresh.
     */
    public class ImageAdapter extends BaseAdapter  {
    	
        private Context mContext;
        private int tLayot;

        public ImageAdapter(Context c, int tLayot) {
            mContext = c;
            this.tLayot = tLayot;

			File file;
			String dbfolder="";
			// Databases after the first keep images in a subfolder, e.g. dbId 3 uses "__db-3__/".
			if (Main.dbId>1) {
				dbfolder="__db-"+Main.dbId+"__/";
			}

			file = new File(Main.PathImages + "/" + dbfolder);
			String[] src = file.list();
			// A missing folder yields null, leaving the map empty so lookups fall back to tcod
			// plus ".jpg".
			if (src == null) return;

			for(String filename: file.list()) {
				if (filename.toLowerCase().endsWith(".jpg")) {
					// The key keeps its case while lookups use tcod in lower case: "ab12.JPG" is
					// found for tcod "AB12", and "AB12.jpg" is missed but then reached by the
					// fallback name.
					String key = filename.substring(0, filename.length() - 4);
					// When names like "x.jpg" and "x.JPG" both exist, the first listed wins.
					if (!imageFileNames.containsKey(key)) {
						imageFileNames.put(key, filename);
					}
				}
			}

        }

        @Override
        public int getCount() {
			// Reports no items until the first query has run.
			return rows == null ? 0 : rows.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

			// Returns an empty view while no cursor exists.
			if (rows == null) return new View(Tfrmimagelist.this);

			final ViewHolder holder;
			// Recycled tiles reuse their holder from the tag instead of looking up child views
			// again.
			if (convertView == null) {
				final LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(tLayot, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.refresh(position);
            return convertView;
        }

    }

    private class ViewHolder {

        protected TextView label_name;
        protected TextView label_price;
        protected TextView label_ost;
        protected TextView label_inf;
        protected ImageView picturesView;
        protected TextView label_kod;

        protected TextView tvQuantity;
		protected LinearLayout llTotalContent;

        public ViewHolder(View view) {
			picturesView = (ImageView) view.findViewById(R.id.image);
            label_name = (TextView) view.findViewById(R.id.nameTovar);
            label_price = (TextView) view.findViewById(R.id.priceTovar);
            label_ost = (TextView) view.findViewById(R.id.ostTovar);
            label_inf = (TextView) view.findViewById(R.id.inf);
            label_kod = (TextView) view.findViewById(R.id.kodTovar);

			tvQuantity = (TextView) view.findViewById(R.id.quantity);
			llTotalContent = (LinearLayout) view.findViewById(R.id.llTotalContent);
        }

        public void refresh(int position) {

            if (Main.ViewTcod.equals("0")) label_kod.setVisibility(View.GONE);
			if (Tfrmtovar.visible != 1)
				llTotalContent.setVisibility(View.GONE);

			// Moves the shared cursor, which is why the click handlers reposition it before
			// reading.
			rows.moveToPosition(position);
			String tcod = rows.getString(columnIndex);
			String quantity = rows.getString(rows.getColumnIndex("tovar_kolnal"));

			label_name.setText(rows.getString(rows.getColumnIndex("tovar_name")));
			label_ost.setText(rows.getString(rows.getColumnIndex("tovar_ost")));
			label_inf.setText(rows.getString(rows.getColumnIndex("textfild")));
			label_kod.setText(rows.getString(rows.getColumnIndex("tcod")));
			// A missing quantity shows as "--".
			if (quantity == null || quantity.equals("")) quantity = "--";
			tvQuantity.setText(quantity);


			String price = "";
			// Without a discount the price comes from the column tovar_cena plus CenaPrice, e.g.
			// tovar_cena2, when that column exists and is not null; with one it comes from
			// tovar_cenaprod.
			if (Main.isSkidka == 0) {
				if (rows.getColumnIndex("tovar_cena" + Main.CenaPrice) != -1
						&& rows.getString(rows.getColumnIndex("tovar_cena" + Main.CenaPrice)) != null)
					price = rows.getString(rows.getColumnIndex("tovar_cena" + Main.CenaPrice));
			} else
				price = rows.getString(rows.getColumnIndex("tovar_cenaprod"));

			if (price == null) price = "0";
			// A null price shows as "0" and commas become dots, so "12,50" shows as "12.50".
			price = price.replaceAll(",", ".");
			label_price.setText(price);


			String dbfolder="";
            if (Main.dbId>1) {
                dbfolder="__db-"+Main.dbId+"__/";
            }

            if (Main.imageFromHttp.equals("1")) {
                // The placeholder is set first so a recycled tile does not show its old picture
                // while the new one loads.
                picturesView.setImageResource(R.drawable.cameragray);

                String url = Main.getDefaultResourceUrl() + "/ex/viewimage.php?code="+mCode+"&tcod="+tcod+"&db="+Main.dbId;
                imageLoader.displayImage(url, picturesView, options);

            } else {

                File file;
				// A name found in the directory listing is used as it is on disk; otherwise tcod
				// plus ".jpg" is tried.
				if (imageFileNames.containsKey(tcod.toLowerCase())) {
					file = new File(Main.PathImages + "/" + dbfolder + imageFileNames.get(tcod.toLowerCase()));
				} else {
					file = new File(Main.PathImages + "/" + dbfolder + tcod + ".jpg");
				}

                if (file.exists()) {
                    try {
						if (tcod.equals("5333")) Log.d("dLog-ImgList", "file://"+file.getCanonicalPath());
                        // getCanonicalPath can throw an IOException, which leaves the placeholder
                        // in place.
                        imageLoader.displayImage("file://"+file.getCanonicalPath(), picturesView, options);
                    } catch (Exception e) {
                        picturesView.setImageResource(R.drawable.cameragray);
                        e.printStackTrace();
                    }
                } else {
					// Products without an image file show the placeholder.
					picturesView.setImageResource(R.drawable.cameragray);
                }
            }
        }
    }
    


}
