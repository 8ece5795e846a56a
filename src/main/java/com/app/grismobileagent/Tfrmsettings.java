/*
 * Shows and edits the app's stored settings: agent, auto-sync interval, receipt language, printer,
 * image folder, receipt texts, server names, display flags and barcode-scanner options. onCreate
 * reads each value from Main's constants, from Preferences or from the local database into the
 * views, then wires listeners that only change fields and views. Nothing is written until Save is
 * pressed. Save first validates the weight-barcode layout, then writes every setting back through
 * Main.SetConst, updates the matching Main statics and starts or stops SyncService. Several views
 * are looked up after the Save listener is created, but they are all assigned before onCreate
 * returns, so any click finds them set.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class Tfrmsettings extends Activity {

    /**
     * Static, and replaced on every ShowData call, so it holds the adapter of the most recently
     * created instance.
     */
    private static SpinnerAdapter adapter;
	/**
	 * Static so the static SetPrinterMac can reach it; it points at the label of the most recently
	 * created screen.
	 */
	private static TextView editPrintermac;
	private TextView dir;
    private CheckBox visible_price1;
    private CheckBox pack;
    private CheckBox viewdop;
    private CheckBox ourserver;
    private CheckBox edit_price;
    private CheckBox cbImageHttp;
    public CheckBox cSummaSklad;
    private CheckBox cViewTcod;
    private CheckBox cViewEan;
    private CheckBox hasWeightBarcode;
    private CheckBox useScanner;
    private CheckBox printComment;
    private EditText editCodepage;
    private EditText editCurrency,editDeltaDays,editDeltaPrevZakazDays;
    private CheckBox cSetcharset;
    private EditText editHeader;
    private EditText titleCheck;
    private EditText etDefaultKlient;
    private EditText editFooter;
    private TextView tvWeightBarcodeDescription;
    private EditText weightBarcodePrefix;
    private EditText weightBarcodeArticleSize;
    private EditText weightBarcodeDecimalSize;
    private LinearLayout llUseScanner;
    private LinearLayout llHasWeightBarcode;
    private LinearLayout lserver;
    private EditText editServername;
    private EditText editServername2;
    private Button btnClearDefaultClient;
    private Spinner spAgents;
    private Spinner spAutoSync;
    private Spinner spReceiptLang;
    private DbOpenHelper dbOpenHelper;
    private SQLiteDatabase db;
    /**
     * Agent rows from ShowData. Its current position is the agent that Save stores. The agents
     * spinner listener and GetPositionById move it.
     */
    private Cursor mCursor;
    private Preferences mPreferences;
    /**
     * Index into sSyncValues and sSyncLabels, kept in step with mAutoSyncValue by the auto-sync
     * spinner listener.
     */
    private int mAutoSyncValuePosition = 0;
    /**
     * Spinner position in R.array.receipt_lang, stored as-is under "receipt_lang".
     */
    private int mReceiptLanguage = 0;
	
	/**
	 * Interval in seconds. Zero means no scheduled sync, and Save then stops SyncService instead
	 * of starting it.
	 */
	private int mAutoSyncValue = 0;
	/**
	 * Empty means no default client. The clear button's enabled state is derived from this.
	 */
	private String defaultKlientCode = "";
	private String defaultKlientName = "";
	/**
	 * Must stay sorted ascending for Arrays.binarySearch in onCreate, and must match sSyncLabels
	 * index for index, because a spinner position is used directly as an index here. For example,
	 * position 2 gives 7200 seconds.
	 */
	private static int[] sSyncValues = {0, 60*60, 2*60*60, 4*60*60, 6*60*60, 12*60*60, 24*60*60};
    private static String[] sSyncLabels = {"Не использовать", "Каждый 1 час", "Каждые 2 часа",
            "Каждые 4 часа", "Каждые 6 часа", "Каждые 12 часа", "Каждые 24 часа"};

    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.frmsettings);

        etDefaultKlient = (EditText) findViewById(R.id.etDefaultKlient);
        editCodepage = (EditText) findViewById(R.id.editCodepage);
        btnClearDefaultClient = (Button) findViewById(R.id.btnClearDefaultClient);
		// Published through a static field, so any caller can push a chosen client into this
		// screen. The view refresh shows the new name and enables the clear button.
		onClientSelectListener = new OnClientSelectListener() {
			@Override
			public void onClientSelect(String countId, String klientName){
				defaultKlientCode = countId;
				defaultKlientName = klientName;
				refreshDefaultKlientViews();
			}
		};

        // Opens the client list in a settings mode instead of taking typed input. The chosen
        // client comes back through onClientSelectListener, and onResume refreshes the views on
        // return.
        etDefaultKlient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Tfrmsettings.this, Tfrmklient.class);
                intent.putExtra("visible", 1);
                intent.putExtra("intoSetting", true);
                startActivity(intent);
            }
        });

        // Only clears the fields. The stored default is emptied only when Save writes
        // "defaultKlientCode".
        btnClearDefaultClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultKlientCode = "";
                defaultKlientName = "";
                refreshDefaultKlientViews();
            }
        });

		Button buttonExit = (Button) findViewById(R.id.exit);
		buttonExit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mPreferences = new Preferences(this);

        // The stored value is used directly as the receipt-language spinner position.
        mReceiptLanguage = Integer.parseInt(Main.GetConst("receipt_lang"));
		mAutoSyncValue = mPreferences.getSyncInterval();
		// Maps the stored interval to its spinner row, for example 14400 to index 3. A value not
		// in sSyncValues gives a negative result, so the spinner falls back to row 0, but
		// mAutoSyncValue keeps the stored number until the user picks a row.
		mAutoSyncValuePosition = Arrays.binarySearch(sSyncValues, mAutoSyncValue);
		if (mAutoSyncValuePosition < 0) mAutoSyncValuePosition = 0;

        Button buttonSave = (Button) findViewById(R.id.save);
        visible_price1 = (CheckBox) findViewById(R.id.visible_price1);
        pack = (CheckBox) findViewById(R.id.c_pack);
        viewdop = (CheckBox) findViewById(R.id.c_viewdop);
        cSetcharset = (CheckBox) findViewById(R.id.setcharset);
        ourserver = (CheckBox) findViewById(R.id.c_ourserver);
        edit_price = (CheckBox) findViewById(R.id.edit_price);
        lserver = (LinearLayout) findViewById(R.id.LayoutServer);

        visible_price1.setChecked(Main.GetConst("visible_price1").equals("1"));
        pack.setChecked(Main.GetConst("pack_default").equals("1"));
        viewdop.setChecked(Main.GetConst("view_dop_info").equals("1"));
        ourserver.setChecked(Main.GetConst("our_server").equals("1"));
        cSetcharset.setChecked(Main.GetConst("setcharset").equals("1"));
        // Uses "73" as the default when the code page was never stored. The field is editable only
        // while the charset checkbox is ticked.
        editCodepage.setText(Main.GetConst("setcharset-codepage", "73"));
        editCodepage.setEnabled(cSetcharset.isChecked());
        cSetcharset.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editCodepage.setEnabled(cSetcharset.isChecked());
            }
        });

        // The server-name block is shown only when "our_server" is off. The ourserver click
        // listener below keeps this in step with later toggles.
        if (Main.GetConst("our_server").equals("1")) {
        	lserver.setVisibility(View.GONE);
        } else {
        	lserver.setVisibility(View.VISIBLE);
        }
        
        edit_price.setChecked(Main.GetConst("edit_price").equals("1"));
        
        dir = (TextView) findViewById(R.id.selected_dir);
        
        ourserver.setOnClickListener(new CheckBox.OnClickListener() {

        	 @Override
        	 public void onClick(View v) {
        		 if(ourserver.isChecked()){
        			 lserver.setVisibility(View.GONE);
        		 } else {
        			 lserver.setVisibility(View.VISIBLE);
        		 }

        		 
        	 }
        });

        buttonSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
                // Validation comes first, so an invalid weight-barcode layout aborts the whole
                // save and no setting is written.
                if (!isWeightBarcodeCorrect()) {
                    ShowMessage("Неверно указаны настройки штрихкодов весового товара!");
                    return;
                }

				mPreferences.setSyncInterval(mAutoSyncValue);

				// The same explicit intent is used to start or stop SyncService, so a non-zero
				// interval (re)starts it with that interval and zero stops it.
				Intent intent = new Intent(Tfrmsettings.this, SyncService.class);

				if (mAutoSyncValue > 0) {
					intent.putExtra("interval", mAutoSyncValue);
					startService(intent);
				} else {
					stopService(intent);
				}

                Main.SetConst("receipt_lang", mReceiptLanguage + "");

				saveBarcodeScannerSettings();

				// Stores the agent on the row where mCursor currently sits. That row is set by the
				// spinner listener or by GetPositionById. If the agent table is empty, the stored
				// agent is left unchanged.
				if (mCursor.getCount() != 0) {
					Main.SetConst("AgentId", mCursor.getString(mCursor.getColumnIndex("countid")));
					Main.AgentId = mCursor.getString(mCursor.getColumnIndex("countid"));
				}

				// Each checkbox is stored as "1" or "0". Those this screen shows from a Main static
				// field also update it, so the running session and a reopened screen see the change.
				if (cSetcharset.isChecked()) {
					Main.SetConst("setcharset", "1");
				} else {
					Main.SetConst("setcharset", "0");
				}
				if (viewdop.isChecked()) {
					Main.SetConst("view_dop_info", "1");
				} else {
					Main.SetConst("view_dop_info", "0");
				}
	              if (pack.isChecked()) {
					Main.SetConst("pack_default", "1");
				} else {
					Main.SetConst("pack_default", "0");
				}
	              if (ourserver.isChecked()) {
					Main.SetConst("our_server", "1");
				} else {
					Main.SetConst("our_server", "0");
				}
	              if (visible_price1.isChecked()) {
					Main.SetConst("visible_price1", "1");
				} else {
					Main.SetConst("visible_price1", "0");
				}
	              if (edit_price.isChecked()) {
					Main.SetConst("edit_price", "1");
				} else {
					Main.SetConst("edit_price", "0");
				}
	              if (cSummaSklad.isChecked()) {
	                  Main.SetConst("viewsummasklad", "1");
	                  Main.ViewSummaSklad = "1";
	              } else {
	                  Main.SetConst("viewsummasklad", "0");
	                  Main.ViewSummaSklad = "0";
	              }
	              if (cViewTcod.isChecked()) {
			          Main.SetConst("viewtcod", "1");
					  Main.ViewTcod = "1";
	              } else {
                      Main.SetConst("viewtcod", "0");
					  Main.ViewTcod = "0";
			      }

	              if (cbImageHttp.isChecked()) {
	                  Main.SetConst("imageFromHttp", "1");
	                  Main.imageFromHttp = "1";
	              } else {
	                  Main.SetConst("imageFromHttp", "0");
	                  Main.imageFromHttp = "0";
	              }
	              
	              
	               if (cViewEan.isChecked()) {
				    Main.SetConst("viewean", "1");
				    Main.ViewEan = "1";
			      } else {
	                 Main.SetConst("viewean", "0");
	                 Main.ViewEan = "0";
			      }
	               
	               if (printComment.isChecked()) {
		                Main.SetConst("printComment", "1");
			      } else {
	                 Main.SetConst("printComment", "0");
			      }
	               
	               Main.SetConst("defaultKlientCode", defaultKlientCode);
	               
	               Main.SetConst("headercheck", editHeader.getText().toString());
	               Main.SetConst("titleCheck", titleCheck.getText().toString());
	               Main.SetConst("footercheck", editFooter.getText().toString());

                   Main.SetConst("setcharset-codepage", editCodepage.getText().toString());
	               
	               // Line breaks are stripped from both server names before storing, so a pasted
	               // multi-line value becomes a single line.
	               Main.SetConst("servername", editServername.getText().toString().replaceAll("\n", ""));
	               Main.SetConst("servername2", editServername2.getText().toString().replaceAll("\n", ""));
	               Main.SetConst("currency", editCurrency.getText().toString());
	               Main.SetConst("PathImages", dir.getText().toString());


	               // The label holds the placeholder "не указан" when no printer is chosen, and
	               // this branch is meant to store an empty printer in that case.
	               if(editPrintermac.getText().equals("не указан")) {
	                   Main.SetConst("printer", "");
                   }  else {
	                   Main.SetConst("printer", editPrintermac.getText().toString());
                   }

	               Main.SetConst("PathImages", dir.getText().toString());
	               Main.PathImages = dir.getText().toString();


	               // An empty field stores "0". Non-numeric text is stored as typed, but
	               // Main.DeltaDays becomes 0. For example, "abc" is stored as "abc" and the field
	               // holds 0.
	               if (editDeltaDays.getText().toString().equals("")) {
		               Main.SetConst("DeltaDays", "0");
		               Main.DeltaDays = 0;
	               }   else {
		               Main.SetConst("DeltaDays", editDeltaDays.getText().toString());
		               try {
			               Main.DeltaDays = Integer.valueOf(editDeltaDays.getText().toString());
		               } catch (Exception e) {
			               Main.DeltaDays = 0;
		               }
	               }

	               // Same rule as DeltaDays: empty stores "0", and unparsable text is stored as
	               // typed with the Main field set to 0.
	               if (editDeltaPrevZakazDays.getText().toString().equals("")) {
		               Main.SetConst("DeltaPrevZakazDays", "0");
		               Main.DeltaPrevZakazDays = 0;
	               } else {
		               Main.SetConst("DeltaPrevZakazDays", editDeltaPrevZakazDays.getText().toString());
		               try {
			               Main.DeltaPrevZakazDays = Integer.valueOf(editDeltaPrevZakazDays.getText().toString());
		               } catch (Exception e) {
			               Main.DeltaPrevZakazDays = 0;
		               }
	               }

	               Main.Currency = editCurrency.getText().toString();
	               
              ShowMessage("Настройки Сохранены!");
		  }
		});

        Button buttonManagerdb = (Button) findViewById(R.id.managerDB);
        buttonManagerdb.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Tfrmsettings.this, Tfrmmanagerdb.class);
				startActivity(intent);
			}
		});
        
        
        Button buttonPrinter = (Button) findViewById(R.id.printer);
        buttonPrinter.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Starts the Bluetooth device list with request code 8960. The chosen address
				// reaches the label through SetPrinterMac or a result handler.
				Intent serverIntent = new Intent(getApplicationContext(), BTDeviceList.class);
				startActivityForResult(serverIntent, 8960);

			}
        });
        
        
        
        Button buttonSelectdir = (Button) findViewById(R.id.selectdir);
        buttonSelectdir.setOnClickListener(new Button.OnClickListener() {
			
			// Starts from the current image path and is updated after each pick, so the next
			// dialog opens in the last chosen folder.
			private String m_chosenDir = Main .PathImages;
			  private boolean m_newFolderEnabled = true;
				public void onClick(View v) {
					 DirectoryChooserDialog directoryChooserDialog = 

		                        new DirectoryChooserDialog(Tfrmsettings.this,
		                        new DirectoryChooserDialog.ChosenDirectoryListener() 
		                        {
		                          @Override
		                          public void onChosenDir(String chosenDir) 
		                          {
		                            m_chosenDir = chosenDir;
		                            // The label is the value Save writes to "PathImages". Picking
		                            // a folder alone stores nothing.
		                            dir.setText(chosenDir);
		                          }
		                        }); 
		                        // Toggle new folder button enabling
			                        directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
		                        // Load directory chooser dialog for initial 'm_chosenDir' directory.
		                        // The registered callback will be called upon final directory selection.
		                        directoryChooserDialog.chooseDirectory(m_chosenDir);
		                        // Flips after each opening, so consecutive openings alternate
		                        // whether the new-folder button is enabled.
		                        m_newFolderEnabled = !m_newFolderEnabled;



			}
        });
        
        // The database must be open before the default-client lookup and ShowData below, both of
        // which query it.
        dbOpenHelper = new DbOpenHelper(this);
        db = dbOpenHelper.getWritableDatabase();
        
        

        editHeader = (EditText) findViewById(R.id.headerCheck);
        titleCheck = (EditText) findViewById(R.id.titleCheck);
        editFooter = (EditText) findViewById(R.id.footerCheck);
        // Passes false as the third argument, unlike the default-client read below, which passes
        // true.
        editHeader.setText(Main.GetConst("headercheck", "", false));
        titleCheck.setText(Main.GetConst("titleCheck", "", false));
        editFooter.setText(Main.GetConst("footercheck", "", false));

        // The stored code is kept only if a matching klient row exists. Otherwise it is cleared,
        // so the field stays blank and the next Save stores an empty code.
        defaultKlientCode = Main.GetConst("defaultKlientCode", "", true);
        if (!defaultKlientCode.equals("")) {
            Cursor cursor = db.rawQuery("SELECT klient_name FROM klient WHERE countid = ?", new String[] { defaultKlientCode });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    defaultKlientName = cursor.getString(0);
                } else {
                    defaultKlientCode = "";
                }
                cursor.close();
            } else {
                defaultKlientCode = "";
            }
        }
        
        editServername = (EditText) findViewById(R.id.servername);
        editServername2 = (EditText) findViewById(R.id.servername2);
        editCurrency = (EditText) findViewById(R.id.EditCurrency);
        editDeltaDays = (EditText) findViewById(R.id.EditDeltaDays);
        editDeltaPrevZakazDays = (EditText) findViewById(R.id.EditDeltaPrevZakazDays);
	    editPrintermac = (TextView) findViewById(R.id.printermac);

        cSummaSklad = (CheckBox) findViewById(R.id.SummaSklad);
        cViewTcod = (CheckBox) findViewById(R.id.ViewTcod);
        cbImageHttp = (CheckBox) findViewById(R.id.cbImageHttp);
        cViewEan = (CheckBox) findViewById(R.id.ViewEan);
        printComment = (CheckBox) findViewById(R.id.printComment);
        printComment.setChecked(Main.GetConst("printComment", "0", false).equals("1"));
        spAgents = (Spinner) findViewById(R.id.agents);
        spAutoSync = (Spinner) findViewById(R.id.autoSync);
        spReceiptLang = (Spinner) findViewById(R.id.receiptLang);
        editServername.setText(Main.GetConstStr("servername"));
        editServername2.setText(Main.GetConstStr("servername2"));
	    
	    // When Main.ServerForSync is set, it replaces the stored first server name and the field
	    // is locked, so Save writes that server back.
	    if (Main.ServerForSync != "") {
            editServername.setText(Main.ServerForSync);
            editServername.setEnabled(false);
        }

	    // An empty stored printer shows the placeholder that Save recognises and stores as empty
	    // again.
	    String printer_mac = Main.GetConst("printer", "");
	    if (printer_mac.equals("")) {
	        editPrintermac.setText("не указан");
        } else {
	        editPrintermac.setText(printer_mac);
        }
        dir.setText(Main.PathImages);
        editCurrency.setText(Main.Currency);
        editDeltaDays.setText(String.valueOf(Main.DeltaDays));
        editDeltaPrevZakazDays.setText(String.valueOf(Main.DeltaPrevZakazDays));
	    
		cSummaSklad.setChecked(Main.ViewSummaSklad.equals("1"));
		cViewTcod.setChecked(Main.ViewTcod.equals("1"));
		cbImageHttp.setChecked(Main.imageFromHttp.equals("1"));
		cViewEan.setChecked(Main.ViewEan.equals("1"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // ShowData must run before GetPositionById, because it creates the mCursor that the lookup
        // walks.
        ShowData();
        // Selections are applied before the listeners below are attached. mAutoSyncValue and
        // mReceiptLanguage already hold the matching values.
        spAgents.setSelection(GetPositionById(Main.AgentId));
		spAutoSync.setSelection(mAutoSyncValuePosition);
		spReceiptLang.setSelection(mReceiptLanguage);

        spAgents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the cursor on the chosen row, so Save reads that agent's countid.
                mCursor.moveToPosition(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		spAutoSync.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mAutoSyncValuePosition = position;
				// Indexes sSyncValues with the spinner position, which relies on the two arrays
				// sharing order with the spinner's labels.
				mAutoSyncValue = sSyncValues[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        spReceiptLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mReceiptLanguage = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs last. The barcode views are read by Save and by isWeightBarcodeCorrect, and those
        // run only on later clicks.
        initBarcodeViews();
    }

    /**
     * Called from Save after validation. Stores the text fields as typed, even when the scanner or
     * weight options are off.
     */
    private void saveBarcodeScannerSettings() {
	    Main.SetConst("useScanner", useScanner.isChecked() ? "1" : "0");
	    Main.SetConst("hasWeightBarcode", hasWeightBarcode.isChecked() ? "1" : "0");
	    Main.SetConst("weightBarcodePrefix", weightBarcodePrefix.getText().toString());
	    Main.SetConst("weightBarcodeArticleSize", weightBarcodeArticleSize.getText().toString());
	    Main.SetConst("weightBarcodeDecimalSize", weightBarcodeDecimalSize.getText().toString());
    }

    /**
     * Looks up the scanner views, fills them from stored values, and ties visibility and the
     * description preview to the checkboxes and fields. Defaults when nothing is stored: prefix
     * "29", article size 5, decimal size 3.
     */
    private void initBarcodeViews() {
        useScanner = (CheckBox) findViewById(R.id.useScanner);
        llUseScanner = (LinearLayout) findViewById(R.id.llUseScanner);
        hasWeightBarcode = (CheckBox) findViewById(R.id.hasWeightBarcode);
        llHasWeightBarcode = (LinearLayout) findViewById(R.id.llHasWeightBarcode);
        weightBarcodePrefix = (EditText) findViewById(R.id.weightBarcodePrefix);
        weightBarcodeArticleSize = (EditText) findViewById(R.id.weightBarcodeArticleSize);
        weightBarcodeDecimalSize = (EditText) findViewById(R.id.weightBarcodeDecimalSize);
        tvWeightBarcodeDescription = (TextView) findViewById(R.id.tvWeightBarcodeDescription);

        useScanner.setChecked(Main.GetConst("useScanner", "").equals("1"));
        hasWeightBarcode.setChecked(Main.GetConst("hasWeightBarcode", "").equals("1"));
        weightBarcodePrefix.setText(Main.GetConst("weightBarcodePrefix", "29"));
        weightBarcodeArticleSize.setText(Main.GetConst("weightBarcodeArticleSize", "5"));
        weightBarcodeDecimalSize.setText(Main.GetConst("weightBarcodeDecimalSize", "3"));
        weightBarcodePrefix.addTextChangedListener(mBarcodeChangeTextWatcher);
        weightBarcodeArticleSize.addTextChangedListener(mBarcodeChangeTextWatcher);
        weightBarcodeDecimalSize.addTextChangedListener(mBarcodeChangeTextWatcher);

        // Toggling the scanner also refreshes the weight block and description, since both are
        // skipped while the scanner is off.
        useScanner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshUseScannerVisibility();
                refreshUseWeightBarcodeVisibility();
                refreshWeightBarcodeDescription();
            }
        });
        hasWeightBarcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshUseWeightBarcodeVisibility();
                refreshWeightBarcodeDescription();
            }
        });

        // Initial pass, so the layout matches the restored checkbox states before any change.
        refreshUseScannerVisibility();
        refreshUseWeightBarcodeVisibility();
        refreshWeightBarcodeDescription();
    }

    /**
     * Rebuilds the layout preview after every edit of the prefix, article size or decimal size.
     */
    private TextWatcher mBarcodeChangeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshWeightBarcodeDescription();
        }
    };

    private void refreshUseScannerVisibility() {
	    if (useScanner.isChecked()) {
	        llUseScanner.setVisibility(View.VISIBLE);
        } else {
            llUseScanner.setVisibility(View.GONE);
        }
    }

    /**
     * While the scanner is off, the weight block keeps whatever visibility it had. It is hidden
     * anyway inside llUseScanner.
     */
    private void refreshUseWeightBarcodeVisibility() {
        if (!useScanner.isChecked()) return;
        if (hasWeightBarcode.isChecked()) {
	        llHasWeightBarcode.setVisibility(View.VISIBLE);
        } else {
            llHasWeightBarcode.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a preview of the 13-digit layout. For prefix "29" and article size 5: weightSize = 13
     * - 2 - 5 - 1 = 5, giving "AAAAA" and "WWWWW". These are passed twice into the format string.
     * It does nothing while either checkbox is off.
     */
    private void refreshWeightBarcodeDescription() {
	    if (!useScanner.isChecked()) return;
	    if (!hasWeightBarcode.isChecked()) return;
	    if (isWeightBarcodeCorrect()) {
	        String prefix = getWeightBarcodePrefix();
	        int articleSize = getWeightBarcodeArticleSize();
	        int weightSize = 13 - prefix.length() - articleSize - 1;

            String aSign = "";
            for (int i = 0; i < articleSize; i++) {
                aSign = aSign + "A";
            }

            String wSign = "";
            for (int i = 0; i < weightSize; i++) {
                wSign = wSign + "W";
            }

            tvWeightBarcodeDescription.setText(String.format(getString(R.string.weight_barcode_description), prefix, aSign, wSign, prefix, aSign, wSign));
        } else {
	        tvWeightBarcodeDescription.setText(R.string.weight_barcode_description_error);
        }
    }

    /**
     * Any layout passes while the scanner or weight barcodes are off. Otherwise it needs a valid
     * prefix, a positive article size and room left for weight digits. For example, prefix "29"
     * with article size 10 gives 12 - 2 - 10 = 0 and fails.
     */
    private boolean isWeightBarcodeCorrect() {
	    if (!useScanner.isChecked()) return true;
	    if (!hasWeightBarcode.isChecked()) return true;

	    String prefix = getWeightBarcodePrefix();
	    if (prefix.equals("")) return false;
        int articleSize = getWeightBarcodeArticleSize();
        if (articleSize <= 0) return false;
        int weightSize = 12 - prefix.length() - articleSize;
        if (weightSize <= 0) return false;

        // 13 digits: prefix + article + weight + check digit
        int summ = prefix.length() + articleSize + weightSize + 1;
        return summ == 13;
    }

    /**
     * Returns the prefix only if it is all ASCII digits and does not start with '0'; otherwise it
     * returns "". Examples: "29" gives "29", "02" gives "", "2a" gives "". An empty field also
     * gives "", which the validation rejects.
     */
    private String getWeightBarcodePrefix() {
        String prefix = weightBarcodePrefix.getText().toString();
        if (prefix.length() > 0 && prefix.substring(0, 1).endsWith("0")) return "";

        String result = "";
        String allowedSymbols = "0123456789";
        for (int i = 0; i < prefix.length(); i++) {
            String c = prefix.substring(i, i+1);
            if (!allowedSymbols.contains(c)) return "";
            result = result + c;
        }
        return result;
    }

    /**
     * Unparsable or empty text yields 0, which isWeightBarcodeCorrect treats as invalid.
     */
    private int getWeightBarcodeArticleSize() {
        try {
            return Integer.parseInt(weightBarcodeArticleSize.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same parse-or-zero rule for the decimal-size field. The validation and the preview do not
     * take this value into account.
     */
    private int getWeightBarcodeWeightDecimalSize() {
        try {
            return Integer.parseInt(weightBarcodeDecimalSize.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The displayed name and the clear button's state both follow the current default-client
     * fields.
     */
    private void refreshDefaultKlientViews() {
        btnClearDefaultClient.setEnabled(!defaultKlientCode.equals(""));
        etDefaultKlient.setText(defaultKlientName);
    }

    /**
     * Static, assigned in onCreate. Callers reach the latest created screen through it.
     */
    public static OnClientSelectListener onClientSelectListener;
    @Override
    protected void onResume() {
        super.onResume();
        refreshDefaultKlientViews();
    }

    /**
     * Writes to the static label, so it works only after some instance has run onCreate. The new
     * value is stored only on the next Save.
     */
    public static void SetPrinterMac(String mac){
    	 
	      editPrintermac.setText(mac);
	       
	 }
    

    
    private void ShowData() {

    	// Aliases id as _id, since SimpleCursorAdapter needs an _id column. Rows are ordered by
    	// name, which fixes the spinner positions that GetPositionById returns.
    	mCursor = db.rawQuery("select id as _id,countid,agent_name from agent order by agent_name",null);
    	String[] adapterCols = new String[] { "agent_name" };
		int[] adapterRowViews = new int[] {android.R.id.text1};
		
		// Hands the cursor's lifecycle to the activity instead of closing it here.
		startManagingCursor(mCursor);

		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, mCursor, adapterCols, adapterRowViews);
		
		((SimpleCursorAdapter) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAgents.setAdapter(adapter);

		// This dimension pads the top and bottom of each auto-sync dropdown row. Left and right
		// use a fixed 10 pixels.
		final int hPadding = getResources().getDimensionPixelOffset(R.dimen.spDDIHPad);

		ArrayAdapter<String> autoSyncAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sSyncLabels) {
			@Override
			public View getDropDownView(int position, View convertView,	@NonNull ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				v.setPadding(10, hPadding, 10, hPadding);
				return v;
			}
		};

		spAutoSync.setAdapter(autoSyncAdapter);

        String[] receiptLang = getResources().getStringArray(R.array.receipt_lang);
        ArrayAdapter<String> receiptLangAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, receiptLang);
        receiptLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spReceiptLang.setAdapter(receiptLangAdapter);
    }

    /**
     * Walks the agent cursor from the first row and returns the position whose countid equals the
     * id, leaving the cursor on that row for Save. With no match it returns -1.
     */
    public int GetPositionById(String string_id) {

		mCursor.moveToFirst();
		for (int i = 0; i < mCursor.getCount(); i++) {
			if (mCursor.getString(mCursor.getColumnIndex("countid")).equals(string_id)) {
				return mCursor.getPosition();
			}
			mCursor.moveToNext();
		}
		return -1;
    }
    
    /**
     * Shows a one-button dialog titled "Настройки". OK simply dismisses it, and nothing else
     * depends on it.
     */
    public void ShowMessage(String message) {
    
      new AlertDialog.Builder(this)
      .setTitle("Настройки")
      .setMessage(message)
      .setPositiveButton("OK", null)
      .show();

    }
    
    
}
