/*
 * Screen for entering the quantity, the client's leftover stock and the sale price of one product,
 * identified by the "tcod" extra, in the current document. onCreate reads the product row from
 * name2, joined with name2_ost for Main.docSklad. It normalises the fields, lets reloadPrice
 * choose the price, and then builds the widgets. An on-screen keypad writes into CurrEditor, which
 * is whichever of the quantity, leftover or price editors last took focus. Text watchers keep the
 * recommended-order and sum/total labels current. Saving checks the multiple, the stock and the
 * minimum price, then hands the values to Tfrmtovar.addkolProduct and finishes.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Tfrmaddkol extends Activity {


	/**
	 * tcod is "-1" until the intent supplies it. ost first holds an SQL expression for the query,
	 * then the stock text read back from that query.
	 */
	private String name_tovar="",price_tovar="",priceprod_tovar="",tcod="-1",ost,tovar_pack="";
	private TextView ost_text, tcod_text;
	/**
	 * Static, so every instance shares the handle opened by the most recent onCreate.
	 */
	public static SQLiteDatabase db;
	private static DbOpenHelper dbOpenHelper;
	private Cursor row=null;
	private TextView pTovar,pRecomended,textTotal,textOrderTotal;
	/**
	 * ostpred and kolpred are the client's previous leftover and previous quantity, which feed the
	 * recommended-order formula; reloadPrice turns null or empty into "0" so they always parse.
	 * cenaedit equal to "1" makes the price editable and enforces the minimum price.
	 */
	private String ostpred,kolpred,cenaedit;
	/**
	 * Minimum allowed price, read from column tovar_cena1 with commas replaced by dots.
	 */
	private String price_tovar_min;
	/**
	 * CurrEditor is the target of every keypad button and is set only by the focus listeners;
	 * editKol.requestFocus() at the end of setup is what normally sets it first.
	 */
	private EditText cenaprod,CurrEditor;
    private TableRow rowPrices;
    /**
     * tovar_kolnal is the quantity already ordered for this product and tovar_klient_ost the
     * client's stored leftover; both become "" when null or "0" so the editors start blank.
     */
    private String tovar_kolnal, tovar_klient_ost; 

    
    
	private CheckBox pack = null;
	private EditText editKol, editOst;
	/**
	 * orderTotal is the sum of all other order lines; hasTotals becomes false for document types
	 * without totals, and refreshOrderTotalText then does nothing.
	 */
	private double orderTotal=0;
	private boolean hasTotals = true;

    public String[] price_names;
    /**
     * price_codes runs parallel to price_names: spinner position i means price list
     * price_codes[i].
     */
    public static Integer[] price_codes;
    public static Spinner priceList;
    /**
     * mControlStocks: 0 means no stock check, 1 blocks saving, 2 warns but allows. price_id
     * selects the column tovar_cena<price_id>.
     */
    private int mControlStocks, price_id;

    private Spinner spUnits;
    private String selectedUnit;
    /**
     * The order matters, because the spinner position indexes this array and position 1 is the
     * default "Кг".
     */
    private static final String[] mUnits = { 
    	"Ящ", "Кг", "Шт"
    };
    private Button keyPlusButton;
    private Button keyMinusButton;
    /**
     * addQnt is the +/- step; kratnost is the required multiple, used only for DocType 94. For
     * example, kratnost 2.5 gives addQnt 2, because the int cast truncates; kratnost 0 gives a
     * step of 1.
     */
    private int addQnt;
    private double kratnost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmaddkol); 
 
		// The database is opened before anything else, because reloadPrice, initStockList and
		// initOrderTotal all query it.
		dbOpenHelper = new DbOpenHelper(this);

		db = dbOpenHelper.getWritableDatabase();

		
		
		initControlStocks();
		
		// These views are fetched before initOrderTotal, which may hide them.
		textTotal = (TextView) findViewById(R.id.text_total);
		textOrderTotal = (TextView) findViewById(R.id.text_order_total);
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
		
			tcod = extras.getString("tcod");
			
			// The extra overrides price_id only when positive; otherwise the product row or
			// Main.CenaPrice decides it below.
			int new_price = extras.getInt("price_id");
			if (new_price>0) {
				price_id = new_price;
			}

			// без выбранного склада берётся общий остаток товара
			if (Main.docSklad.equals("")) {
				// This text is pasted into the SELECT as the ifnull fallback. With no warehouse, a
				// missing name2_ost row falls back to name2's own tovar_ost column; with a
				// warehouse it falls back to 0.
				ost = "name2.tovar_ost";
			} else {
				ost = "0";
			}
			// The LEFT JOIN keeps the product even when it has no stock row for the chosen
			// warehouse; docSklad and tcod are bound as parameters.
			row = db.rawQuery("select name2.id as _id,name2.*, ifnull(name2_ost.tovar_ost, "+ost+") AS tovar_ost from name2 "
					+ "left join name2_ost on name2_ost.tcod = name2.tcod and name2_ost.tovar_sklad = ? "
					+ "where name2.tcod=? order by " + Main.sortField, new String[] {Main.docSklad, tcod});
			// The getters below need a current row, so tcod must match a product in name2.
			row.moveToNext();

			name_tovar = row.getString(row.getColumnIndex("tovar_name"));
			if (!Tfrmnewdoc.hasSkidkaPoViduOplat){
			// Read only when hasSkidkaPoViduOplat is false; otherwise cenaedit stays null until
			// reloadPrice turns it into "", which hides price editing.
			cenaedit = row.getString(row.getColumnIndex("cenaedit"));
			}
			tovar_pack = row.getString(row.getColumnIndex("tovar_pack"));
			kolpred = row.getString(row.getColumnIndex("tovar_kolbeznal"));
			ostpred = row.getString(row.getColumnIndex("tovar_klient_ost_last"));
			ost = row.getString(row.getColumnIndex("tovar_ost"));
			tovar_klient_ost = row.getString(row.getColumnIndex("tovar_klient_ost"));
			tovar_kolnal = row.getString(row.getColumnIndex("tovar_kolnal"));
			kratnost = row.getDouble(row.getColumnIndex("kratnost"));
			selectedUnit = row.getString(row.getColumnIndex("tovar_unit"));
			
			// Multiples apply only to DocType 94, and a negative value is treated as none.
			if (Tfrmnewdoc.DocType != 94) {
				kratnost = 0;
			}
			if (kratnost < 0) {
			    kratnost = 0;
			}
			
			addQnt = (int)kratnost;
			if (addQnt == 0) {
			    addQnt = 1;
			}
			
			// The product's stored price list wins only when the product already has a non-zero
			// ordered quantity; an unparseable quantity is ignored. Main.CenaPrice is the last
			// fallback.
			int new_price_id = row.getInt(row.getColumnIndex("price_id"));
			if (new_price_id>0 && tovar_kolnal!=null) {
				try {
					if (Double.parseDouble(tovar_kolnal) != 0) {
						price_id = new_price_id;
					}
				} catch (Exception e) {

				}
			}
			if (price_id<=0) {
				price_id = Main.CenaPrice;
			}
			
			if (tovar_kolnal == null) {
				tovar_kolnal = "";
			} else if (tovar_kolnal.equals("0")) {
				tovar_kolnal = "";
			}
			
			if (tovar_klient_ost == null) {
				tovar_klient_ost = "";
			} else if (tovar_klient_ost.equals("0")) {
				tovar_klient_ost = "";
			}

			// Fills priceprod_tovar and price_tovar_min and replaces nulls in cenaedit, ostpred,
			// kolpred and tovar_pack; the UI code below relies on those defaults.
			reloadPrice();
		}

		
		initStockList();
		
	    spUnits = (Spinner)findViewById(R.id.spUnits);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
	        android.R.layout.simple_spinner_item, mUnits);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spUnits.setAdapter(adapter);
	    
		pack = (CheckBox) findViewById(R.id.checkBox1);
	    // The checkbox switches entry to boxes of tovar_pack pieces and starts checked when
	    // Main.PackDefault is "1".
	    pack.setText("в ящ. " + tovar_pack);
	    pack.setChecked(Main.PackDefault.equals("1"));
	    
	    // With the "custom-select_unit" setting the unit spinner replaces the box checkbox. The
	    // hidden checkbox keeps its checked state, which the save handlers still read.
	    boolean selectUnit = Main.GetConst("custom-select_unit", "").equals("1");
	    
	    if (selectUnit) {
	        spUnits.setVisibility(View.VISIBLE);
	        pack.setVisibility(View.GONE);
	        
	        if(selectedUnit==null || selectedUnit.length() == 0) {
	            selectedUnit = "Кг";
	        }
	        // Position 1 ("Кг") is the default; the loop moves the selection to the stored unit
	        // when that unit appears in mUnits.
	        spUnits.setSelection(1);

	        int index = 0;
	        for(String u : mUnits) {
	            if (u.equals(selectedUnit)) {
	                spUnits.setSelection(index);
	                break;
	            }
	            index++;
	        }    
	        
	        spUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            public void onItemSelected(
	                AdapterView<?> parent, View view, int position, long id) {
	                selectedUnit = mUnits[position];
	            }

	            public void onNothingSelected(AdapterView<?> parent) {

	            }
	          });
	          
	        
	    } else {
	        spUnits.setVisibility(View.GONE);
	        pack.setVisibility(View.VISIBLE);
	    }

		TextView mytext = (TextView) findViewById(R.id.textView4);
		mytext.setText(name_tovar);

		pTovar =(TextView)findViewById(R.id.textView3);
		cenaprod=(EditText)findViewById(R.id.cenaprod);
		tcod_text=(TextView)findViewById(R.id.label_tcod);		
		tcod_text.setText(tcod);
		
		ost_text=(TextView)findViewById(R.id.label_ost);		
		// ost now holds the stock figure returned by the product query.
		ost_text.setText("Склад: "+ost);

		if (Main.ViewTcod.equals("1")) {
			tcod_text.setVisibility(View.VISIBLE);
		} else {
			tcod_text.setVisibility(View.GONE);
		}
		
		 pRecomended =(TextView)findViewById(R.id.recomended);
		 pRecomended.setText("Рек. заказ: -");

		TextView summaall = (TextView) findViewById(R.id.summa_all);

		if (cenaedit.equals("1")) {

			summaall.setText("мин. цена: " + price_tovar_min + " " + Main.Currency);
			summaall.setVisibility(View.VISIBLE);
		} else {
			summaall.setVisibility(View.GONE);
		}

		
		price_tovar_min = price_tovar_min.replaceAll(",", ".");
		priceprod_tovar = priceprod_tovar.replaceAll(",", ".");
		
		if (cenaedit.equals("1")) {
			cenaprod.setVisibility(View.VISIBLE);

			pTovar.setText("Цена: ");
		} else {
			cenaprod.setVisibility(View.GONE);

			pTovar.setText("Цена: " + priceprod_tovar + " " + Main.Currency);
		}
		// cenaprod is filled even when hidden, because the save handlers and the totals always
		// read the price from it.
		cenaprod.setText(priceprod_tovar);
		
		Button exit = (Button) findViewById(R.id.exit);

		exit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Tfrmaddkol.this.finish();

			}

		});

		Button addKol = (Button) findViewById(R.id.addKol);
		editKol = (EditText) findViewById(R.id.kol);
		// These setText calls run before the editKol and cenaprod watchers are added further down,
		// so they do not trigger a totals refresh.
		editKol.setText(tovar_kolnal);
		
		editOst = (EditText) findViewById(R.id.ost);
		editOst.setText(tovar_klient_ost);

		// TYPE_NULL keeps the soft keyboard away, so text comes only from the on-screen keypad.
		editKol.setInputType(InputType.TYPE_NULL);
		editOst.setInputType(InputType.TYPE_NULL);
		cenaprod.setInputType(InputType.TYPE_NULL);
		
		

		// The recommended order is derived from the leftover. With kolpred 10, ostpred 4 and a
		// typed leftover of 6: kol = 10+4-6 = 8 and ceil(8*1.5-6) = 6, so "Рек. заказ: 6". An
		// empty field counts as 0, and a result of 0 or less shows "-".
		editOst.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable ed) {
				float kol=0;
				float ost=0;
				float kolpred_tmp=Float.parseFloat(kolpred);
				float ostpred_tmp=Float.parseFloat(ostpred);
				if (!editOst.getText().toString().equals("")){
				    ost=Float.parseFloat(editOst.getText().toString());
				}
	
			    kol = kolpred_tmp + ostpred_tmp - ost;
				
				// рекомендуемый заказ
				long kol1 = Math.round(Math.ceil(kol*1.5 - ost));
				if(kol1>0){
					pRecomended.setText("Рек. заказ: " + String.valueOf(kol1));
					
				}									
				else{
					pRecomended.setText("Рек. заказ: -");
				}	
				

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		
		
		// These three listeners decide which editor the keypad buttons write into.
		editKol.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {

					CurrEditor = editKol;
				}

			}
		});
		editOst.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {

					CurrEditor = editOst;
				}

			}
		});
		cenaprod.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {

					CurrEditor = cenaprod;
				}

			}
		});

		editKol.requestFocus();

	    
        
        rowPrices = (TableRow) findViewById(R.id.tableRowPrices);
        // The price-list names come from cenaname. Because the count is positive, moving forward
        // until isLast collects every row.
        Cursor priceCursor = db.rawQuery("select countid,cena_name from cenaname",null);
        
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> codes = new ArrayList<Integer>();
        
        if(priceCursor.getCount()>0) {
            while(!priceCursor.isLast()) {
                priceCursor.moveToNext();
                names.add(priceCursor.getString(1));
                codes.add(priceCursor.getInt(0));
            }
            rowPrices.setVisibility(View.VISIBLE);
        } else {
            rowPrices.setVisibility(View.GONE);
        }
        // The price row is hidden when there are no price lists or when Main.VisiblePriceTovar is
        // 0.
        if (Main.VisiblePriceTovar==0){
            rowPrices.setVisibility(View.GONE);
        }
        priceCursor.close();
        
        price_names = names.toArray(new String[names.size()]);
        price_codes = codes.toArray(new Integer[codes.size()]);
        
        priceList = (Spinner)findViewById(R.id.SpinnerPrice);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, price_names);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceList.setAdapter(adapter2);
        
        // The spinner can be changed only when Main.SelectedPrice is "1".
        priceList.setClickable(Main.SelectedPrice.equals("1"));
        priceList.setEnabled(Main.SelectedPrice.equals("1"));
        
        int i=0;
        // curPriceId is unboxed for the comparison. When price_id is not in the list, the spinner
        // keeps its first entry.
        for(Integer curPriceId : price_codes) {
            if (curPriceId == price_id) {
                priceList.setSelection(i);
                break;
            }
            i++;
        }
        
        // orderTotal must be loaded before the first refresh, or "Итого" would show only this
        // line.
        initOrderTotal();
        refreshOrderTotalText();
        
        editKol.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable ed) {
                refreshOrderTotalText();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        
        cenaprod.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable ed) {
                refreshOrderTotalText();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
        
        // A checked-change recalculates the sum with or without the box factor; the separate click
        // listener below relabels the +/- buttons.
        pack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                refreshOrderTotalText();
                
            }
        });
        
        
	

	    priceList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
                // Choosing a price list re-reads the price and overwrites cenaprod, replacing any
                // price typed by hand.
                price_id = price_codes[position];
                
                reloadPrice();
                
                if (cenaedit.equals("1")) {
                    cenaprod.setVisibility(View.VISIBLE);

                    pTovar.setText("Цена: ");
                } else {
                    cenaprod.setVisibility(View.GONE);
                    pTovar.setText("Цена: " + priceprod_tovar + " " + Main.Currency);
                }
                
                cenaprod.setText(priceprod_tovar);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                          
            }});	    

	    pack.setOnClickListener(new View.OnClickListener() {
	        
	        public void onClick(View v) {                
	            refreshPlusMinus();
	        }	        
	    });

	    
        Button imagebtn = (Button) findViewById(R.id.image);

        // Opens Tfrmimage with the product's code, name, price and stock and closes this screen
        // without saving.
        imagebtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setClass(Tfrmaddkol.this, Tfrmimage.class);

                intent.putExtra("tcod", tcod);
                intent.putExtra("name", name_tovar);
                intent.putExtra("price", priceprod_tovar);
                intent.putExtra("ost", ost);

                startActivity(intent);
                Tfrmaddkol.this.finish();

            }

        });

        
		// Save: empty fields count as "0". The entry must pass the multiple check, checkStock and
		// the minimum-price check before addkolProduct runs and the screen closes.
		addKol.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String newkol=editKol.getText().toString();				
				String newost=editOst.getText().toString();		
				if(newost.equals("")){newost="0";}					
				if(newkol.equals("")){newkol="0";}
				
				// The multiple is checked only when entering units, not boxes. With kratnost 6, 14
				// % 6 = 2 is rejected, while 12 passes; unparseable text counts as 0 and passes.
				if (kratnost>0 && !pack.isChecked()) {
				    
	                double koldbl = 0;
	                try {
	                    koldbl = Double.parseDouble(newkol);
                    } catch (Exception e) {
                    }
	                
	                double ost = koldbl % kratnost;
	                // Whole multiples are shown without a fraction: 6.0 gives "6", 2.5 gives
	                // "2.5".
	                String kratnoststr = kratnost - (int)kratnost == 0 ? ((int)kratnost + "") : kratnost + "";
	                // With a fractional multiple the remainder carries a rounding error: 0.6 % 0.2
	                // gives 0.19999999999999996, which counts as a whole multiple.
	                if (ost > 1e-9 && kratnost - ost > 1e-9) {
	                    ShowMessage("Количество должно быть кратно \"" + kratnoststr + "\"!");
	                    return;
	                }
				    
				    
				    
				}
				
				// checkStock turns boxes into units itself.
				if (!checkStock(newkol)) {
				    ShowMessage("Недостаточно товара на остатке!");
				    return;
				}
				
				// A price below the minimum shows a message and keeps the screen open; the check
				// applies only when cenaedit is "1".
				if(cenaedit.equals("1") && (cenaprod.getText().length()==0 || Float.valueOf(cenaprod.getText().toString())<Float.valueOf(price_tovar_min))){
					
				    ShowMessage("Цена меньше минимальной. Измените цену!");
					
					
					
				}				
				else{

				if (pack.isChecked()) {
					// In box mode both numbers are multiplied by the box size, e.g. 3 boxes of 12
					// become "36.0". A box size of "0" sends the numbers as typed.
					if (tovar_pack.equals("0")) {
						Tfrmtovar.addkolProduct(tcod, newkol, newost, cenaprod
								.getText().toString(), price_id, selectedUnit);
					} else {
						Tfrmtovar.addkolProduct(tcod,
								String.valueOf(Float.parseFloat(newkol)
										* Float.parseFloat(tovar_pack)),
								String.valueOf(Float.parseFloat(newost)
										* Float.parseFloat(tovar_pack)),
								cenaprod.getText().toString(), price_id, selectedUnit );
					}
				} else {
					Tfrmtovar.addkolProduct(tcod, newkol, newost, cenaprod.getText().toString(), price_id, selectedUnit);
				}
				Tfrmaddkol.this.finish();

				}
			}

		});

		Button bdelete = (Button) findViewById(R.id.delete);

		bdelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Deleting writes a zero quantity and leftover through the same call used for
				// saving, then closes.
				Tfrmtovar.addkolProduct(tcod, "0.0", "0.0", cenaprod.getText()
						.toString(), price_id, selectedUnit );

				Tfrmaddkol.this.finish();

			}

		});
		Button b0 = (Button) findViewById(R.id.key0);

		b0.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each digit key appends to the focused editor, and "C" clears it; no validation
				// is done here.
				CurrEditor.append("0");

			}
		});
		Button b1 = (Button) findViewById(R.id.key1);

		b1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("1");

			}
		});
		Button b2 = (Button) findViewById(R.id.key2);

		b2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("2");

			}
		});
		Button b3 = (Button) findViewById(R.id.key3);

		b3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("3");

			}
		});
		Button b4 = (Button) findViewById(R.id.key4);

		b4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("4");

			}
		});
		Button b5 = (Button) findViewById(R.id.key5);

		b5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("5");

			}
		});
		Button b6 = (Button) findViewById(R.id.key6);

		b6.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("6");

			}
		});
		Button b7 = (Button) findViewById(R.id.key7);

		b7.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("7");

			}
		});
		Button b8 = (Button) findViewById(R.id.key8);

		b8.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("8");

			}
		});
		Button b9 = (Button) findViewById(R.id.key9);

		b9.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append("9");

			}
		});
		Button bc = (Button) findViewById(R.id.keyC);

		bc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.setText("");

			}
		});
		Button bPoint = (Button) findViewById(R.id.keyTochka);

		bPoint.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CurrEditor.append(".");

			}
		});
		
	    keyPlusButton = (Button) findViewById(R.id.keyPlus);	    
	    keyPlusButton.setOnClickListener(new View.OnClickListener() {
	        
	        // Plus: an empty editor becomes addQnt; otherwise it adds 1 in box mode or addQnt in
	        // unit mode. With addQnt 6, "12" becomes "18.0", because Float.toString keeps the
	        // fraction.
	        public void onClick(View v) {
	            Float f;
	            String text = CurrEditor.getText().toString();
	            f = (float) addQnt;
	            if (text.length() != 0) {
	                f = Float.valueOf(Float.parseFloat(CurrEditor.getText().toString()));
	                f += pack.isChecked() ? 1 : addQnt;
	            }
	            
	            CurrEditor.setText(f.toString());
	        }
	    });

	    keyMinusButton = (Button) findViewById(R.id.keyMinus);
	    keyMinusButton.setOnClickListener(new View.OnClickListener() {
	        
	        // Minus subtracts the same step and clamps at 0; an empty editor becomes "0.0".
	        public void onClick(View v) {
	            Float f = 0f;
	            String s = CurrEditor.getText().toString();
	            if (s.length() != 0) {
	                f = Float.valueOf(Float.parseFloat(CurrEditor.getText().toString()));
	                f -= pack.isChecked() ? 1 : addQnt;
	                if (f < 0) {
	                    f = 0f;
	                }
	            }
	            CurrEditor.setText(f.toString());
	        }
	        
	    });
	    // Called only after both buttons are assigned, since it sets their labels.
	    refreshPlusMinus();

		Button badd = (Button) findViewById(R.id.keyAdd);

		badd.setOnClickListener(new View.OnClickListener() {

			// Same checks and save path as the addKol handler above.
			public void onClick(View v) {
				String newkol = editKol.getText().toString();				
				String newost = editOst.getText().toString();
				if(newost.equals("")){newost="0";}
				if(newkol.equals("")){newkol="0";}

                if (kratnost>0 && !pack.isChecked()) {
                    double koldbl = 0;
                    try {
                        koldbl = Double.parseDouble(newkol);
                    } catch (Exception e) {
                    }
                    double ost = koldbl % kratnost;
                    String kratnoststr = kratnost - (int)kratnost == 0 ? ((int)kratnost + "") : kratnost + "";
                    if (ost > 1e-9 && kratnost - ost > 1e-9) {
                        ShowMessage("Количество должно быть кратно \"" + kratnoststr + "\"!");
                        return;
                    }   
                }
                
                if (!checkStock(newkol)) {
                    ShowMessage("Недостаточно товара на остатке!");
                    return;
                }
				
				if(cenaedit.equals("1") && (cenaprod.getText().length()==0 || Float.valueOf(cenaprod.getText().toString())<Float.valueOf(price_tovar_min))){
					
				    ShowMessage("Цена меньше минимальной. Измените цену!");
					
					
					
				}				
				else{

				if (pack.isChecked()) {
					if (tovar_pack.equals("0")) {
						Tfrmtovar.addkolProduct(tcod, newkol, newost, cenaprod
								.getText().toString(), price_id, selectedUnit);
					} else {
						Tfrmtovar.addkolProduct(tcod,
								String.valueOf(Float.parseFloat(newkol)
										* Float.parseFloat(tovar_pack)),
								String.valueOf(Float.parseFloat(newost)
										* Float.parseFloat(tovar_pack)),
								cenaprod.getText().toString(), price_id, selectedUnit);
					}
				} else {
					Tfrmtovar.addkolProduct(tcod, newkol, newost, cenaprod.getText().toString(), price_id, selectedUnit);
				}
				Tfrmaddkol.this.finish();

			}}
		});

	

	}

	/**
	 * Re-reads the product from name2. It is called from onCreate and on every price-list change,
	 * and it sets the minimum price, the sale price and the null defaults the rest of the screen
	 * relies on.
	 */
	private void reloadPrice() {
        row = db.rawQuery("select name2.id as _id,name2.* from name2 where tcod=? order by "+Main.sortField, new String[] {tcod});
        row.moveToNext();            
        price_tovar_min = row.getString(row.getColumnIndex("tovar_cena1"));
        price_tovar_min = price_tovar_min.replaceAll(",", ".");
        
        // если товар уже заказан, берётся его исходная цена продажи, иначе цена выбранного прайса
        if(Main.isSkidka == 0){
            double tovar_kolnal_d = 0;
            try {              
                tovar_kolnal_d = Double.parseDouble(row.getString(row.getColumnIndex("tovar_kolnal")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tovar_kolnal_d > 0) {
                price_tovar = row.getString(row.getColumnIndex("tovar_cenaprod_origin"));
            } else {
                // The column name is built from price_id; for example, price_id 3 reads column
                // tovar_cena3. A price list without its own column gives no price ("0" below).
                price_tovar = row.getColumnIndex("tovar_cena" + String.valueOf(price_id)) < 0 ? null : row.getString(row.getColumnIndex("tovar_cena" + String.valueOf(price_id)));
            }            
        } else {
            price_tovar = row.getString(row.getColumnIndex("tovar_cenaprod_origin"));
        }
        
        priceprod_tovar= price_tovar;
        if (priceprod_tovar == null)
            priceprod_tovar = "0";
        priceprod_tovar = priceprod_tovar.replaceAll(",", ".");
        // These defaults let equals() and parseFloat work on these fields later without null
        // checks.
        if(cenaedit==null){cenaedit="";}
        if (priceprod_tovar==null){priceprod_tovar="0";}
        if (ostpred==null){ostpred="0"; } else if (ostpred.equals("")) {ostpred="0"; }
        if (kolpred ==null){kolpred="0";} else if (kolpred.equals("")) {kolpred="0"; }
        if (tovar_pack==null){ tovar_pack="0"; }
    }
	
	/**
	 * Maps the "custom-control_stock" setting to mControlStocks; any value other than "1" or "2",
	 * including null, gives 0.
	 */
	private void initControlStocks() {
	    String s = Main.GetConst("custom-control_stock", "");
	    if (s == null) {
	        mControlStocks = 0;
	    } else if (s.equals("1")) {
	        mControlStocks = 1;
	    } else if (s.equals("2")) {
	        mControlStocks = 2;
	    } else {
	        mControlStocks = 0;
	    }
	}
	   
	/**
	 * Only document types 12 and 94 show totals. The other lines are summed, excluding this tcod,
	 * so the current product's amount can be added live without being counted twice.
	 */
	private void initOrderTotal() {
	    
	    if (Tfrmnewdoc.DocType==12 || Tfrmnewdoc.DocType==94) {
	        row = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa from name2 where tovar_kolnal<>0 AND tcod <> ?", new String[] {tcod});
	        
	        if (row.moveToFirst() && row.getString(0)!=null) {
	            orderTotal = row.getDouble(0);
	        }
	        
	    } else {
	        textTotal.setVisibility(View.GONE);
	        textOrderTotal.setVisibility(View.GONE);
	        hasTotals = false;
	    }
	    
	   
	    
	}
	
	/**
	 * Sum = qty × price × box factor, and total = orderTotal + sum. For example, 3 boxes of 12 at
	 * price 20 gives 720; with orderTotal 500 the total is 1220. Unparseable fields count as 0,
	 * and a box factor of 0 or less becomes 1.
	 */
	private void refreshOrderTotalText() {
	        if (!hasTotals)
	            return;
	        
	        double price = 0;
	        try {
	            price = Double.parseDouble(cenaprod.getText().toString());
	        } catch (Exception e) {
            }
	        
	        double kol = 0;
	        
	        try {
	            kol = Double.parseDouble(editKol.getText().toString());
	        } catch (Exception e) {
            }
	        
	        double kf = 1;
	        
	        if (pack.isChecked() && !tovar_pack.equals("0")) {
	            try {
	                kf = Double.parseDouble(tovar_pack);
	            } catch (Exception e) {
                }
	        }
	        
	        if (kf<=0) kf = 1;
	            
            double price_sum = kol * price * kf ;
            double total = orderTotal + price_sum;
	            
            textTotal.setText("Сумма: " + String.format("%.2f", price_sum));
            textOrderTotal.setText("Итого: " + String.format("%.2f", total));
	}	
	
	/**
	 * Only DocType 94 with stock control on is checked. The increase over the quantity already
	 * ordered is compared with the stock: with stock 5, 3 already ordered and 9 typed, 6 > 5
	 * fails. Mode 1 then returns false; mode 2 shows a toast and returns true. Boxes are counted
	 * in units: 3 boxes of 12 are 36.
	 */
	private boolean checkStock(String q) {
	    
	    if (Tfrmnewdoc.DocType!=94) {
	        return true;
	    }
	    
	    if (mControlStocks==0) {
	        return true;
	    }
	  
	    double st = 0;
	    try {
	        st = Double.parseDouble(ost);
        } catch (Exception e) {
            e.printStackTrace();
        }
	    
	    double oldq = 0;
	    try {
	        oldq = Double.parseDouble(tovar_kolnal);
        }  catch (Exception e) {
            e.printStackTrace();
        }
	    
	    double nq = 0;
	    try {
	        nq = Double.parseDouble(q);
	        // In box mode the boxes are compared with the stock in units.
	        if (pack.isChecked() && !tovar_pack.equals("0")) nq *= Double.parseDouble(tovar_pack);
        }  catch (Exception e) {
            e.printStackTrace();
        }
	    
	    if (nq-oldq > st) {
	        
	        if (mControlStocks == 2) {
	            Toast toast = Toast.makeText(this, 
	                    "Недостаточно товара на остатке!",
	                    Toast.LENGTH_LONG);              
	            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();
                
	            return true;
	        } else {        
	            return false;
	        }
	    } else {
	        return true;
	    }
	    
	    
	}
	
	/**
	 * Lists the product's stock per warehouse, skipping rows where isdel is 1. The label and list
	 * are filled only when rows exist, and the array is indexed by cursor position.
	 */
	private void initStockList() {
	    
	    Cursor c = db.rawQuery("SELECT name2_ost.tovar_sklad, sklad.sklad_name, name2_ost.tovar_ost FROM name2_ost INNER JOIN sklad ON name2_ost.tovar_sklad = sklad.sklad_id " 
	            + "WHERE name2_ost.tcod = ? AND IFNULL(name2_ost.isdel, 0) <> 1", new String[] {tcod});
	    
	    if (c == null) {
	        return;
	    }
	    
	    if (c.getCount() == 0) {
	        c.close();
	        return;
	    }
	    
	    ListView lv = (ListView)findViewById(R.id.lvSkladStock);
	    TextView tvLabel = (TextView)findViewById(R.id.tvStockLabel);
	    tvLabel.setVisibility(View.VISIBLE);
	    
	    Stock [] mStocks = new Stock[c.getCount()];
	    
	    Stock s;
	    while (c.moveToNext()) {
	        s = new Stock();
	        s.skladId = c.getString(0);
	        s.skladName = c.getString(1);
	        s.skladStock = c.getString(2);
	        
	        mStocks[c.getPosition()] = s;
	    }
	    
	    lv.setAdapter(new SkladAdapter(mStocks));
	    lv.setClickable(false);
	    c.close();
	    
	}
	
	/**
	 * Labels the buttons with the step they actually apply: 1 in box mode, otherwise addQnt.
	 */
	private void refreshPlusMinus() {
	    if (pack.isChecked()) {
            keyPlusButton.setText("+ 1");
            keyMinusButton.setText("-1");
        } else {
            keyPlusButton.setText("+ " + addQnt);
            keyMinusButton.setText("-" + addQnt);
        }
	}
	


    /**
     * Modal message with a single OK button; callers return right after it, so the screen stays
     * open.
     */
    public void ShowMessage(String msg) {

        new AlertDialog.Builder(this).setTitle("Сообщение")

        .setMessage(msg).setPositiveButton("OK", null).show();
    }

    /**
     * Holds one warehouse's code, name and stock as text for SkladAdapter.
     */
    private class Stock {
        private String skladId;     // Код
        private String skladName;   // Название
        private String skladStock;  // Остаток
    }
    
    /**
     * Adapter over a fixed Stock array that shows the document's own warehouse (Main.docSklad) in
     * green. Colours are set in both branches because convertView may be a reused row.
     */
    private class SkladAdapter extends BaseAdapter {
        
        private int mLightGreen;
        private int mDefColor;
        private Stock[] mItems;
        
        public SkladAdapter(Stock [] stocks) {
            mItems = stocks;
            mLightGreen = Color.parseColor("#5CA009");
            mDefColor = Color.parseColor("#000000");
        }

        public int getCount() {
            return mItems.length;
        }

        public Stock getItem(int position) {
            return mItems[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(Tfrmaddkol.this.getApplicationContext(), R.layout.item_product_stock, null);
            }
            
            TextView labelSklad = (TextView)convertView.findViewById(R.id.label_sklad);
            TextView labelOst = (TextView)convertView.findViewById(R.id.label_ost);
            
            Stock s = getItem(position);
            
            if (s.skladId.equals(Main.docSklad)) {
                labelSklad.setTextColor(mLightGreen);
                labelOst.setTextColor(mLightGreen);
            } else {
                labelSklad.setTextColor(mDefColor);
                labelOst.setTextColor(mDefColor);
            }
            
            labelSklad.setText(s.skladName + ":");
            labelOst.setText(s.skladStock);
            
            return convertView;
        }        
    }
}
