/*
 * Shows one target record from the local DBTarget database and lets the current agent edit it or
 * move it to another status. onCreate builds the two tabs and one color checkbox per target_color
 * row, then initTarget loads everything from the database. Loading resets the form to read-only,
 * fills the views, and shows the status actions allowed for the assignee or the owner. It also
 * fills the history list. Save and status actions post JSON through TargetApi on a worker thread
 * behind a progress dialog; parseResponse writes the reply into the database and a Handler message
 * runs initTarget again on the main thread. A target id of zero or below means a new record, which
 * opens straight in edit mode.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the filter buttons and as the checked-change listener for every
 * color checkbox, so both callbacks dispatch on the view or its tags.
 */
public class TfrmTargetView
extends
		Activity
implements
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{

	private TextView mTitle;
	private LinearLayout mLlColorBlock;
	private LinearLayout mLlPreventFocus;
	private LinearLayout mLlColorList;
	private LinearLayout mLlActions;
	private EditText mEditName;
	private EditText mEditDescription;
	private ListView mLvHistory;
	private TextView mTextCreated;
	private TextView mTextTitle;
	private TextView mTextDescription;

	private TabHost tabHost;

	private Button mBtnEdit;
	private Button mBtnCancel;
	private Button mBtnSave;

	private Button mAction1;
	private Button mAction2;
	private Button mAction3;
	private Button mAction4;
	private Button mAction5;
	private Button mAction6;
	private Button mAction7;
	private Button mAction8;

	/**
	 * Zero or negative means a new target. parseResponse replaces it with the id returned by the
	 * server, so the refresh that follows loads the stored record as an existing one.
	 */
	private long mTargetId = 0;
	private CheckBox mCbColorNo;
	/**
	 * Holds the no-color checkbox first, then one checkbox per target_color row in query order;
	 * setColor, enableChanges and disableChanges all walk this list.
	 */
	private ArrayList<CheckBox> mColorCheckBoxes = new ArrayList<CheckBox>();
	/**
	 * Copied from the loaded target row and sent back with every save or status request;
	 * initNewTarget resets it to zero.
	 */
	private int modifiedIndex = 0;

	private TargetFilterButton mTfbStatus;
	private TargetFilterButton mTfbAgent;
	private TargetFilterButton mTfbDateTime;
	private TargetFilterButton mTfbTag;
	private DBTarget mDbTarget;
	/**
	 * Color id picked through the checkboxes; zero is the tag of the no-color checkbox and is what
	 * a new target starts with.
	 */
	private int mTargetColorId = 0;
	/**
	 * Built in two steps: the date listener writes the year-month-day part and the time listener
	 * appends the time. The button tag is set only in onTimeSet, so a half-built value is never
	 * sent.
	 */
	private String mSelectedDate;
	/**
	 * Display-only pattern for the date button and the creation label; the tag values sent to the
	 * server come from the picker listeners or TargetHelper.formatDateTime instead.
	 */
	private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat (
			"dd.MM.yyyy, HH:mm");

	/**
	 * Registered for mTargetId in initTarget and removed in onDestroy. The reload is wrapped in
	 * runOnUiThread because initTarget touches views.
	 */
	private TargetChangeNotificator.OnTargetChangeListener mOnTargetChangeListener = new TargetChangeNotificator.OnTargetChangeListener() {
		@Override
		public void targetChange (final long targetId)
		{
			runOnUiThread (new Runnable() {
				@Override
				public void run ()
				{
					initTarget ();
				}
			});

		}

	};

	private HistoryAdapter mHistoryAdapter = null;

	/**
	 * Swatch stroke width in pixels. onCreate reads it before the color loop, because applyColor
	 * uses it for every generated checkbox.
	 */
	private int cbStrokeWidth;

	/**
	 * One target_history row joined with its status name and agent name, built by initHistory and
	 * shown by HistoryItemViewHolder.
	 */
	private class HistoryItem
	{

		private long mTargetHistoryId;

		private int mTargetStatusId;
		private String mTargetStatusName;
		private String mComment;
		private String mUserName;
		private Date mDateAdded;

	}

	/**
	 * Mirrors the typed name into the header and the read-only name label. initTarget detaches it
	 * before any fields are reset, and initViews reattaches it only after the row is loaded, so
	 * loading itself does not run it.
	 */
	private TextWatcher mTextWatcherName = new TextWatcher() {
		@Override
		public void afterTextChanged (Editable s)
		{
			mTitle.setText (mEditName.getText ().toString ());
			mTextTitle.setText (mEditName.getText ().toString ());
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before,
				int count)
		{
		}
	};

	private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet (DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			// DatePicker months are zero-based, hence the plus one and the zero padding; for year
			// Y, monthOfYear 2 and dayOfMonth 5 the value becomes Y-03-05.
			mSelectedDate = year + "-";
			if (monthOfYear + 1 < 10)
			{
				mSelectedDate += "0";
			}
			mSelectedDate += (monthOfYear + 1) + "-";
			if (dayOfMonth < 10)
			{
				mSelectedDate += "0";
			}
			mSelectedDate += dayOfMonth;

			// The time dialog opens right after the date is chosen, so date and time are picked as
			// one flow. If it is cancelled, only the unused mSelectedDate changes.
			selectTime ();

		} // onDateSet
	};

	private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet (TimePicker view, int hourOfDay, int minute)
		{
			mSelectedDate += " ";
			if (hourOfDay < 10)
			{
				mSelectedDate += "0";
			}
			mSelectedDate += hourOfDay + ":";
			if (minute < 10)
			{
				mSelectedDate += "0";
			}
			// Seconds are always zero; hour 9 and minute 5 append " 09:05:00", giving a value such
			// as Y-03-05 09:05:00.
			mSelectedDate += minute + ":00";

			// The tag and the label change only if TargetHelper can parse the built string;
			// otherwise the previous choice stays as it was.
			Date date = TargetHelper.parseDateTime (mSelectedDate);
			if (date != null)
			{
				// The tag holds the machine-format value that saveChanges sends as date_target,
				// while the text shows the same moment as dd.MM.yyyy, HH:mm.
				mTfbDateTime.setTag (mSelectedDate);
				mTfbDateTime.setText (mDateTimeFormat.format (date));
			}

		}
	};

	private TargetCommentDialog.OnOkPressListener mOnOkPressListener = new TargetCommentDialog.OnOkPressListener() {
		@Override
		public void onOkPress (DialogInterface dialog, int viewId, String comment)
		{
			// Maps the button that opened the comment dialog to a status id: actionN always sends
			// status N. An id outside action1 to action8 sends nothing.
			switch (viewId)
			{

				case R.id.action1:
					setTargetStatus (TargetHelper.STATUS_NEW, comment);
					break;

				case R.id.action2:
					setTargetStatus (TargetHelper.STATUS_IN_WORK, comment);
					break;

				case R.id.action3:
					setTargetStatus (TargetHelper.STATUS_PAUSED, comment);
					break;

				case R.id.action4:
					setTargetStatus (TargetHelper.STATUS_CANCELED, comment);
					break;

				case R.id.action5:
					setTargetStatus (TargetHelper.STATUS_READY, comment);
					break;

				case R.id.action6:
					setTargetStatus (TargetHelper.STATUS_FORWARD, comment);
					break;

				case R.id.action7:
					setTargetStatus (TargetHelper.STATUS_COMPLETE, comment);
					break;

				case R.id.action8:
					setTargetStatus (TargetHelper.STATUS_SKIP, comment);
					break;
			}

		}
	};

	/**
	 * Each branch reaches the UI only through mHandler messages (parseResponse and showError) or
	 * by dismissing the progress dialog.
	 */
	private HttpPostRequest.OnHttpPostRequestListener mOnHttpPostRequestListener = new HttpPostRequest.OnHttpPostRequestListener() {
		@Override
		public void success (String url, int code, String text)
		{
			super.success (url, code, text);

			parseResponse (text);
		}

		@Override
		public void error (String url, int code, String text, String exception)
		{
			super.error (url, code, text, exception);
			showError ("Проверьте подключение к интернету!");
		}

		@Override
		public void complete (String url, HttpPostRequest request)
		{
			super.complete (url, request);

			// Closes the progress dialog opened by showLoading for this request.
			hideLoading ();
		}
	};

	/**
	 * Message codes for mHandler: HANDLE_ERROR shows an alert built from the bundle's "message"
	 * string, and HANDLE_REFRESH reloads the target through initTarget.
	 */
	private static final int HANDLE_ERROR = 1;
	private static final int HANDLE_REFRESH = 2;
	/**
	 * Created during field initialization on the activity's thread, so handleMessage runs on the
	 * main thread, where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg)
		{
			super.handleMessage (msg);

			if (msg.what == HANDLE_REFRESH)
			{
				initTarget ();
			}
			else if (msg.what == HANDLE_ERROR)
			{
				String message = msg.getData ().getString ("message");
				AlertDialog.Builder builder = new AlertDialog.Builder (
						TfrmTargetView.this);
				builder.setTitle ("Ошибка!");
				builder.setMessage (message);
				builder.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
					}
				});
				builder.show ();
			}

		}
	};

	/**
	 * Set by showLoading and cleared by hideLoading; only the most recent request dialog is
	 * tracked.
	 */
	private TargetSaveProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate (@Nullable Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.frmtargetview);

		// Получаем все инпуты
		mTitle = (TextView) findViewById (R.id.title);
		mTextTitle = (TextView) findViewById (R.id.tvName);
		mTextDescription = (TextView) findViewById (R.id.tvDescription);
		mTextCreated = (TextView) findViewById (R.id.textCreated);
		mEditName = (EditText) findViewById (R.id.etName);
		mEditDescription = (EditText) findViewById (R.id.etDescription);
		mLvHistory = (ListView) findViewById (R.id.lvHistory);
		mLlColorBlock = (LinearLayout) findViewById (R.id.llColorBlock);
		mLlColorList = (LinearLayout) findViewById (R.id.llColorList);
		mLlActions = (LinearLayout) findViewById (R.id.llActions);
		mLlPreventFocus = (LinearLayout) findViewById (R.id.llPreventFocus);
		mAction1 = (Button) findViewById (R.id.action1);
		mAction2 = (Button) findViewById (R.id.action2);
		mAction3 = (Button) findViewById (R.id.action3);
		mAction4 = (Button) findViewById (R.id.action4);
		mAction5 = (Button) findViewById (R.id.action5);
		mAction6 = (Button) findViewById (R.id.action6);
		mAction7 = (Button) findViewById (R.id.action7);
		mAction8 = (Button) findViewById (R.id.action8);
		mBtnSave = (Button) findViewById (R.id.save);
		mBtnEdit = (Button) findViewById (R.id.edit);
		mBtnCancel = (Button) findViewById (R.id.cancel);
		mCbColorNo = (CheckBox) findViewById (R.id.cbColorNo);

		// The no-color box has color id 0 and text color black, which matches the default
		// mTargetColorId of 0.
		mCbColorNo.setOnCheckedChangeListener (this);
		mCbColorNo.setTag (R.id.TAG_COLOR_ID, 0);
		mCbColorNo.setTag (R.id.TAG_COLOR_VALUE, Color.BLACK);

		mTfbStatus = (TargetFilterButton) findViewById (R.id.tfbStatus);
		mTfbAgent = (TargetFilterButton) findViewById (R.id.tfbAgent);
		mTfbDateTime = (TargetFilterButton) findViewById (R.id.tfbDateTime);
		mTfbTag = (TargetFilterButton) findViewById (R.id.tfbTag);

		mTfbAgent.setOnClickListener (this);
		mTfbDateTime.setOnClickListener (this);
		mTfbTag.setOnClickListener (this);

		// DBTarget serves every local query below and supplies the local agent id used for the
		// owner and assignee checks.
		mDbTarget = DBTarget.getInstance (this);

		tabHost = (TabHost) findViewById (R.id.tabHost);
		tabHost.setup ();

		// The first tab holds the info view and the second the history; initNewTarget disables the
		// history tab indicator for new targets and initTarget enables it again.
		TabHost.TabSpec spec = tabHost.newTabSpec ("tag1");
		spec.setContent (R.id.tab1);
		spec.setIndicator (createIndicator ("Информация"));
		tabHost.addTab (spec);

		spec = tabHost.newTabSpec ("tag2");
		spec.setContent (R.id.tab2);
		spec.setIndicator (createIndicator ("История"));
		tabHost.addTab (spec);

		tabHost.setCurrentTab (0);

		// A missing or unreadable target_id extra leaves the id at 0, which initTarget treats as a
		// new target.
		Intent intent = getIntent ();
		if (intent != null)
		{
			try
			{
				mTargetId = intent.getLongExtra ("target_id", 0);
			}
			catch (Exception e)
			{
				e.printStackTrace ();
				mTargetId = 0;
			}
		}

		// Each color row gives an id, a name and a color string. The string goes to
		// Color.parseColor, so it must be in a form that method accepts, or onCreate throws.
		Cursor cursor = mDbTarget.rawQuery (
				"SELECT target_color_id, `name`, `color` " + //
						"FROM target_color " + //
						"ORDER BY target_color_id");

		int cbSize = getResources ().getDimensionPixelSize (R.dimen.cbSize);
		cbStrokeWidth = getResources ().getDimensionPixelOffset (
				R.dimen.cbStroke);

		// Generated swatches copy the margins of the no-color checkbox from the layout, so all
		// boxes line up in one row.
		LinearLayout.LayoutParams lpCb1 =
				(LinearLayout.LayoutParams) mCbColorNo.getLayoutParams ();
		mColorCheckBoxes.add (mCbColorNo);
		while (cursor.moveToNext ())
		{
			CheckBox mColorCheckBox =
					(CheckBox) View.inflate (this, R.layout.cb_colorized, null);

			applyColor (mColorCheckBox, cursor.getString (2));

			// Added before its layout params are read, because addView with a width and height
			// attaches the LinearLayout.LayoutParams that are adjusted next.
			mLlColorList.addView (mColorCheckBox, cbSize, cbSize);

			LinearLayout.LayoutParams lpCb2 =
					(LinearLayout.LayoutParams) mColorCheckBox.getLayoutParams ();

			lpCb2.rightMargin = lpCb1.rightMargin;
			lpCb2.topMargin = lpCb1.topMargin;
			lpCb2.bottomMargin = lpCb1.bottomMargin;
			lpCb2.leftMargin = lpCb1.leftMargin;

			mColorCheckBox.setChecked (false);
			// Both tags are read back in onCheckedChanged and setColor, so every checkbox in
			// mColorCheckBoxes must carry an Integer under each key.
			mColorCheckBox.setTag (R.id.TAG_COLOR_ID, cursor.getInt (0));
			mColorCheckBox.setTag (R.id.TAG_COLOR_VALUE, Color.parseColor (cursor.getString (2)));
			mColorCheckBox.setOnCheckedChangeListener (this);

			mColorCheckBoxes.add (mColorCheckBox);
		}
		cursor.close ();

		// Runs only after all color checkboxes exist, since setColor needs them to mark the
		// target's color.
		initTarget ();
	}

	/**
	 * Builds a swatch background with three entries: checked, then active, both using the checked
	 * layer drawable, and a fallback using the normal drawable. A fresh LayerDrawable is fetched
	 * for each entry, and its inner gradient layer is filled and stroked with the given color.
	 */
	private void applyColor (CheckBox cb, String color)
	{
		StateListDrawable states = new StateListDrawable ();

		LayerDrawable d =
				(LayerDrawable) getResources ().getDrawable (
						R.drawable.cb_colorized_checked).mutate ();
		GradientDrawable gd = (GradientDrawable) d.findDrawableByLayerId (R.id.bg2);

		gd.setColor (Color.parseColor (color));
		gd.setStroke (cbStrokeWidth, Color.parseColor (color));

		states.addState (new int[] {
				android.R.attr.state_checked
		}, d);

		d = (LayerDrawable) getResources ().getDrawable (R.drawable.cb_colorized_checked).mutate ();
		gd = (GradientDrawable) d.findDrawableByLayerId (R.id.bg2);
		gd.setColor (Color.parseColor (color));
		gd.setStroke (cbStrokeWidth, Color.parseColor (color));

		states.addState (new int[] {
				android.R.attr.state_active
		}, d);

		d = (LayerDrawable) getResources ().getDrawable (
				R.drawable.cb_colorized_normal).mutate ();
		gd = (GradientDrawable) d.findDrawableByLayerId (R.id.bg1);
		gd.setColor (Color.parseColor (color));
		gd.setStroke (cbStrokeWidth, Color.parseColor (color));

		// An empty state set matches any state. StateListDrawable picks the first matching entry,
		// so this fallback has to be added last.
		states.addState (new int[ 0], d);

		cb.setBackgroundDrawable (states);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();

		// Matches the addListener call in initTarget, which uses the same target id and class
		// name.
		TargetChangeNotificator.removeListener (mTargetId, getClass ().getName ());
	}

	/**
	 * Reloads the whole screen from the database. It is called on create, on cancel, after a
	 * successful request and on change notification. It first hides every button and locks the
	 * form, then either switches to new-target mode or loads the row; if the row is missing, the
	 * activity closes.
	 */
	private void initTarget ()
	{
		// Скрываем все кнопки действий
		hideAllButtons ();

		// Изначально выключю все изменения
		disableChanges ();

		// По умолчанию показываем состояние
		mTfbStatus.setVisibility (View.VISIBLE);

		// Отключаю прослушку на изменения названия
		mEditName.removeTextChangedListener (mTextWatcherName);

		// Drops the agent, date, tag and color choices, so a cancel or reload discards unsaved
		// picks; initViews sets them again from the row.
		mTfbDateTime.setTag (null);
		mTfbAgent.setTag (null);
		mTfbTag.setTag (null);
		mTargetColorId = 0;

		if (mTargetId <= 0)
		{
			// Разрешаю изменения и режим добавления
			enableChanges ();
			// Пробуем инициализировать новый таргет
			initNewTarget ();
		}
		else
		{
			Cursor cursor =
					mDbTarget.rawQuery (
							"SELECT t.*, " +
									"IFNULL(ts.`name`, '') AS target_status, " +
									"IFNULL(a.`name`, '') AS agent_name, " +
									"IFNULL(tt.`name`, '') AS target_tag " +
									"FROM `target` t " +
									"LEFT JOIN target_status ts ON ts.target_status_id = t.target_status_id " +
									"LEFT JOIN target_tag tt ON tt.target_tag_id = t.target_tag_id " +
									"LEFT JOIN agent a ON a.agent_id = t.agent_id " +
									"WHERE t.target_id = ?", //
							new String[] {
									mTargetId + ""
							});

			// No row for this id: the activity finishes and no change listener is registered.
			if (cursor.getCount () == 0)
			{
				cursor.close ();

				finish ();
				return;
			}

			// Сразу же рабочей делаем вкладку истории
			tabHost.getTabWidget ().getChildTabViewAt (1).setEnabled (true);

			// Перехожу к первому объекту
			cursor.moveToFirst ();

			// Это владелец
			int ownerId = cursor.getInt (cursor.getColumnIndex ("owner_id"));
			// Это исполнитель
			int agentId = cursor.getInt (cursor.getColumnIndex ("agent_id"));

			// Получаем индекс изменения
			modifiedIndex =
					cursor.getInt (cursor.getColumnIndex ("modified_index"));

			// Инициализирую ID цвета
			mTargetColorId =
					cursor.getInt (cursor.getColumnIndex ("target_color_id"));

			initViews (cursor);

			// Доступные действия исполнителя
			if (agentId == mDbTarget.getAgentId ())
			{
				initAgentTarget (cursor);
			}

			// Доступные действия владельца
			if (ownerId == mDbTarget.getAgentId ())
			{
				initOwnTarget (cursor);
			}

			// Инициализирую историю изменения
			initHistory (cursor.getInt (cursor.getColumnIndex ("target_id")));

			cursor.close ();

			// Прослушка на изменение
			TargetChangeNotificator.addListener (mTargetId, getClass ().getName (), mOnTargetChangeListener);
		}

	}

	/**
	 * Creates the adapter on the first call only. Every call then replaces its list with this
	 * target's history rows, oldest first by date_added.
	 */
	private void initHistory (int targetId)
	{
		if (mHistoryAdapter == null)
		{
			mLvHistory.setClickable (false);
			mHistoryAdapter = new HistoryAdapter ();
			mLvHistory.setAdapter (mHistoryAdapter);
		}

		// Rows with no matching agent get a placeholder name from IFNULL, so mUserName is not null
		// for history rows.
		Cursor cursor =
				mDbTarget
						.rawQuery (
								"SELECT th.*, " + //
										"IFNULL(ts.name, '') AS target_status, " + //
										"IFNULL(a.`name`, '<Неопределено>') AS agent_name " + //
										"FROM target_history th " + //
										"LEFT JOIN target_status ts ON " + //
										"ts.target_status_id = th.target_status_id " + //
										"LEFT JOIN `agent` a ON a.agent_id = th.agent_id " + //
										"WHERE th.target_id = ? " + //
										"ORDER BY th.date_added ASC", //
								new String[] {
										targetId + ""
								});
		HistoryItem item;
		ArrayList<HistoryItem> histories = new ArrayList<HistoryItem> ();
		while (cursor.moveToNext ())
		{
			item = new HistoryItem ();
			item.mTargetHistoryId =
					cursor.getLong (cursor.getColumnIndex ("target_history_id"));
			item.mTargetStatusId =
					cursor.getInt (cursor.getColumnIndex ("target_status_id"));
			item.mTargetStatusName =
					cursor.getString (cursor.getColumnIndex ("target_status"));
			item.mComment =
					cursor.getString (cursor.getColumnIndex ("comment"));
			item.mUserName =
					cursor.getString (cursor.getColumnIndex ("agent_name"));
			item.mDateAdded =
					TargetHelper.parseDateTime (cursor.getString (cursor.getColumnIndex ("date_added")));
			histories.add (item);
		}
		cursor.close ();

		mHistoryAdapter.swap (histories);
	}

	/**
	 * The edit button and the owner actions appear only while TargetHelper.isEditable accepts the
	 * current status id.
	 */
	private void initOwnTarget (Cursor cursor)
	{
		if (TargetHelper.isEditable (
				cursor.getInt (cursor.getColumnIndex ("target_status_id"))))
		{
			mBtnEdit.setVisibility (View.VISIBLE);
			initOwnButtons (cursor);
		}

	}

	/**
	 * The assignee gets actions only when TargetHelper.isEditable accepts the status, and never
	 * gets the edit button.
	 */
	private void initAgentTarget (Cursor cursor)
	{
		if (TargetHelper.isEditable (
				cursor.getInt (cursor.getColumnIndex ("target_status_id"))))
		{
			initAgentButtons (cursor);
		}
	}

	/**
	 * Reveals the assignee actions for the current status id; statuses 4 and 7, and any id not
	 * listed, reveal none. For example, status 2 shows action3, action5 and action8.
	 * hideAllButtons ran first, so only the listed buttons end up visible.
	 */
	private void initAgentButtons (Cursor cursor)
	{
		switch (cursor.getInt (cursor.getColumnIndex ("target_status_id")))
		{
			case TargetHelper.STATUS_SKIP:
				mAction2.setVisibility (View.VISIBLE);
				mAction3.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_NEW:
				mAction2.setVisibility (View.VISIBLE);
				mAction3.setVisibility (View.VISIBLE);
				mAction8.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_IN_WORK:
				mAction3.setVisibility (View.VISIBLE);
				mAction5.setVisibility (View.VISIBLE);
				mAction8.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_PAUSED:
				mAction2.setVisibility (View.VISIBLE);
				mAction5.setVisibility (View.VISIBLE);
				mAction8.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_READY:
				mAction2.setVisibility (View.VISIBLE);
				mAction3.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_FORWARD:
				mAction2.setVisibility (View.VISIBLE);
				mAction3.setVisibility (View.VISIBLE);
				mAction8.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_CANCELED:
				break;

			case TargetHelper.STATUS_COMPLETE:
				break;
		}
	}

	/**
	 * Reveals the owner actions for the current status id; for example, status 5 shows action4,
	 * action6 and action7. An id not listed shows none.
	 */
	private void initOwnButtons (Cursor cursor)
	{
		// Список доступных действий
		switch (cursor.getInt (cursor.getColumnIndex ("target_status_id")))
		{

			case TargetHelper.STATUS_SKIP:
				mAction1.setVisibility (View.VISIBLE);
				mAction4.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_NEW:
				mAction4.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_IN_WORK:
				mAction4.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_PAUSED:
				mAction4.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_READY:
				mAction4.setVisibility (View.VISIBLE);
				mAction6.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_FORWARD:
				mAction4.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_CANCELED:
				mAction1.setVisibility (View.VISIBLE);
				mAction7.setVisibility (View.VISIBLE);
				break;

			case TargetHelper.STATUS_COMPLETE:
				mAction1.setVisibility (View.VISIBLE);
				mAction4.setVisibility (View.VISIBLE);
				break;
		}

	}

	private void setTargetName (String name)
	{
		mEditName.setText (name);
		mTextTitle.setText (name);
	}

	private void setTargetDescription (String description)
	{
		mEditDescription.setText (description);
		mTextDescription.setText (description);
	}

	/**
	 * Fills the views from a row of the initTarget query, which adds the joined target_status,
	 * agent_name and target_tag columns to the target's own columns.
	 */
	private void initViews (Cursor cursor)
	{
		mTitle.setText (cursor.getString (cursor.getColumnIndex ("name")));

		setTargetName (cursor.getString (cursor.getColumnIndex ("name")));
		setTargetDescription (cursor.getString (cursor.getColumnIndex ("description")));
		// Checking a box here triggers onCheckedChanged, which also sets the title color and
		// mTargetColorId.
		setColor (cursor.getInt (cursor.getColumnIndex ("target_color_id")));

		// Состояние
		mTfbStatus.setText (cursor.getString (cursor.getColumnIndex ("target_status")));

		// Иконка состояния
		int drawableId =
				TargetHelper.getStatusDrawableId (cursor.getInt (cursor.getColumnIndex ("target_status_id")));
		mTfbStatus.setDrawableIcon (drawableId);

		int agentId = cursor.getInt (cursor.getColumnIndex ("agent_id"));
		String agentName = cursor.getString (cursor.getColumnIndex ("agent_name"));

		// Заполняю исполнителя
		if (agentId == mDbTarget.getAgentId ())
		{
			mTfbAgent.setText ("Поручено Вам");
		}
		else if (agentId > 0)
		{
			mTfbAgent.setText (agentName.isEmpty () ? "<Неопределено>"
					: agentName);
		}
		else
		{
			mTfbAgent.setText ("Выбрать ответственного");
		}
		mTfbAgent.setTag (agentId);

		// Получаем дату исполнения
		String dateTarget =
				cursor.getString (cursor.getColumnIndex ("date_target"));

		// An empty or unparseable date leaves the tag null, as initTarget cleared it, so
		// saveChanges omits date_target.
		if (dateTarget == null || dateTarget.isEmpty ())
		{
			mTfbDateTime.setText ("Дата, Время");
		}
		else
		{
			Date date = TargetHelper.parseDateTime (dateTarget);
			if (date == null)
			{
				mTfbDateTime.setText ("Дата, Время");
			}
			else
			{
				mTfbDateTime.setText (mDateTimeFormat.format (date));
				// The tag is rebuilt through TargetHelper.formatDateTime, so it holds the
				// normalized text rather than the raw column value.
				mTfbDateTime.setTag (TargetHelper.formatDateTime (date));
			}
		}

		// Заполняю тег
		setTag (cursor.getInt (cursor.getColumnIndex ("target_tag_id")),
				cursor.getString (cursor.getColumnIndex ("target_tag")));

		Date date = TargetHelper.parseDateTime (cursor.getString (cursor.getColumnIndex ("date_added")));
		if (date != null)
		{
			mTextCreated.setText ("Дата создания задачи: " +
					mDateTimeFormat.format (date));
		}
		else
			mTextCreated.setText ("");

		// Включаю опять прослушку на изменение названия
		mEditName.addTextChangedListener (mTextWatcherName);
	}

	/**
	 * A tag id with no drawable from TargetHelper counts as no tag: the button shows the default
	 * label and grey icon, its tag becomes 0, and the title loses its icon. Otherwise the tag's
	 * icon is shown on both the button and the title.
	 */
	private void setTag (int targetTagId, String targetTag)
	{
		int drawableId = TargetHelper.getTagDrawableId (targetTagId);
		if (drawableId == 0)
		{
			mTfbTag.setText ("Без метки");
			mTfbTag.setDrawableIcon (R.drawable.icon_tag_grey);
			mTfbTag.setTag (0);
			mTextTitle.setCompoundDrawables (null, null, null, null);
		}
		else
		{
			mTfbTag.setText (targetTag);
			mTfbTag.setDrawableIcon (drawableId);
			mTfbTag.setTag (targetTagId);
			mTextTitle.setCompoundDrawablesWithIntrinsicBounds (
					getResources ().getDrawable (drawableId), null, null, null);
		}
	}

	/**
	 * Checks the first box whose color id matches. The no-color box is first with id 0, so id 0
	 * selects it, and an id with no matching box falls back to it as well.
	 */
	private void setColor (int targetColorId)
	{
		// Проверяю цвет
		for (CheckBox cb : mColorCheckBoxes)
		{
			if (((Integer) cb.getTag (R.id.TAG_COLOR_ID)) == targetColorId)
			{
				cb.setChecked (true);
				return;
			}
		}
		mCbColorNo.setChecked (true);
	}

	/**
	 * Puts the form into new-target mode with empty fields, no color, no status button and the
	 * history tab disabled; initTarget has already cleared the tags and enabled editing.
	 */
	private void initNewTarget ()
	{
		modifiedIndex = 0;
		mTargetColorId = 0;

		// Заголовок для нового объекта
		mTitle.setText ("Новая задача");

		// Отключаю историю
		tabHost.getTabWidget ().getChildTabViewAt (1).setEnabled (false);
		tabHost.setCurrentTab (0);

		setTargetName ("");
		setTargetDescription ("");

		// Скрываем кнопку отмены
		mBtnCancel.setVisibility (View.GONE);

		// Проверяется чекбокс без цвета
		mCbColorNo.setChecked (true);

		// Скрываем по умолчанию кнопку для состояния
		mTfbStatus.setVisibility (View.GONE);

		// Сбрасываю кнопки
		mTfbAgent.setText ("Выбрать ответственного");
		mTfbDateTime.setText ("Дата, Время");
		mTfbTag.setText ("Без метки");
		mTfbTag.setDrawableIcon (R.drawable.icon_tag_grey);
		mTextCreated.setText ("");

		// Пытаюсь получить дату из переданного фильтра, если он был
		Intent intent = getIntent ();
		if (intent != null)
		{
			try
			{
				// When the intent carries a filter bundle with a date, the new target defaults to
				// that day at 09:00. The display pattern contains the literal 09:00 because only
				// the day comes from the filter.
				Bundle bundle = intent.getBundleExtra ("data");

				if (bundle != null)
				{
					TargetFilter filter = new TargetFilter ();
					filter.parseBundle (bundle);
					Date date = filter.getDate ();
					if (date != null)
					{
						SimpleDateFormat format = new SimpleDateFormat (
								"dd.MM.yyyy, 09:00");

						mTfbDateTime.setTag (TargetHelper.formatDate (date) +
								" 09:00:00");
						mTfbDateTime.setText (format.format (date));
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace ();
				// Any failure while reading the bundle keeps the default date text and leaves the
				// activity in new-target mode.
				mTargetId = 0;
			}
		}

		// Ставим фокус на название
		mEditName.requestFocus ();
	}

	/**
	 * Moves focus to a placeholder layout so that no edit field keeps it, then hides the keyboard.
	 */
	private void clearFocus ()
	{
		mLlPreventFocus.requestFocus ();
		hideKeyboard ();
	}

	/**
	 * Read-only mode: labels are shown in place of the edit fields, the color block and tag button
	 * are hidden, and the picker buttons and swatches stop taking clicks.
	 */
	private void disableChanges ()
	{
		mLlColorBlock.setVisibility (View.GONE);

		mEditName.setEnabled (false);
		mEditDescription.setEnabled (false);

		mBtnSave.setVisibility (View.GONE);
		mBtnCancel.setVisibility (View.GONE);

		mBtnEdit.setVisibility (View.GONE);

		mTfbTag.setVisibility (View.GONE);

		mTextTitle.setVisibility (View.VISIBLE);
		mTextDescription.setVisibility (View.VISIBLE);

		mEditName.setVisibility (View.GONE);
		mEditDescription.setVisibility (View.GONE);

		for (CheckBox cb : mColorCheckBoxes)
		{
			cb.setClickable (false);
		}
		mCbColorNo.setClickable (false);

		mTfbAgent.setClickable (false);
		mTfbDateTime.setClickable (false);
		mTfbTag.setClickable (false);
		mTfbStatus.setClickable (false);

	}

	/**
	 * Edit mode, the reverse of disableChanges. It also returns to the info tab, shows save and
	 * cancel, and hides the edit button. The status button's clickable state is left as it is.
	 */
	private void enableChanges ()
	{
		tabHost.setCurrentTab (0);

		mLlColorBlock.setVisibility (View.VISIBLE);

		mEditName.setEnabled (true);
		mEditDescription.setEnabled (true);

		mBtnSave.setVisibility (View.VISIBLE);
		mBtnCancel.setVisibility (View.VISIBLE);

		mBtnEdit.setVisibility (View.GONE);

		mTfbTag.setVisibility (View.VISIBLE);

		mTextTitle.setVisibility (View.GONE);
		mTextDescription.setVisibility (View.GONE);

		mEditName.setVisibility (View.VISIBLE);
		mEditDescription.setVisibility (View.VISIBLE);

		for (CheckBox cb : mColorCheckBoxes)
		{
			cb.setClickable (true);
		}
		mCbColorNo.setClickable (true);

		mTfbAgent.setClickable (true);
		mTfbDateTime.setClickable (true);
		mTfbTag.setClickable (true);
	}

	private void initTextColor (int color)
	{
		mTextTitle.setTextColor (color);
	}

	@Override
	public void onClick (View v)
	{
		switch (v.getId ())
		{

			// All status actions first open the comment dialog; the status is sent only when the
			// dialog is confirmed.
			case R.id.action1:
			case R.id.action2:
			case R.id.action3:
			case R.id.action4:
			case R.id.action5:
			case R.id.action6:
			case R.id.action7:
			case R.id.action8:
				setTargetStatusWithComment (v.getId ());
				break;

			// Переключить в режим редактирования
			case R.id.edit:
				// Hides the status actions while editing. Cancel calls initTarget, which reloads
				// the row and shows them again according to role and status.
				enableChanges ();
				hideActionButtons ();
				break;

			// Сохранение изменений
			case R.id.save:
				// Focus is dropped before the request so the keyboard is hidden while the progress
				// dialog is up.
				clearFocus ();
				saveChanges ();
				break;

			case R.id.cancel:
				initTarget ();
				break;

			case R.id.exit:
				clearFocus ();
				onBackPressed ();
				break;

			case R.id.tfbAgent:
				selectAgent ();
				break;

			case R.id.tfbDateTime:
				selectDateTime ();
				break;

			case R.id.tfbTag:
				selectTag ();
				break;

		}
	}

	/**
	 * Unchecks are ignored. A checked box copies its color value to the title text and its color
	 * id to mTargetColorId, so the last box checked decides what saveChanges sends.
	 */
	@Override
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
	{
		if (!isChecked) return;

		initTextColor ((Integer) buttonView.getTag (R.id.TAG_COLOR_VALUE));

		mTargetColorId = (Integer) buttonView.getTag (R.id.TAG_COLOR_ID);

		// Whichever box is checked, every other box is unchecked, so one color stays selected.
		if (buttonView.getId () == R.id.cbColorNo)
		{
			clearFocus ();
		}

		// Отменяю все остальные
		for (CheckBox cb : mColorCheckBoxes)
		{
			if (isChecked)
			{
				if (!cb.equals (buttonView))
				{
					cb.setChecked (false);
				}
			}
		}

	}

	private void hideKeyboard ()
	{
		InputMethodManager imm =
				(InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

		// With nothing focused, a new View stands in so that the window token call has an object
		// to work on.
		View view = getCurrentFocus ();
		if (view == null)
		{
			view = new View (this);
		}

		imm.hideSoftInputFromWindow (view.getWindowToken (), 0);
	}

	private void hideAllButtons ()
	{
		hideActionButtons ();

		mBtnSave.setVisibility (View.GONE);
		mBtnEdit.setVisibility (View.GONE);
		mBtnCancel.setVisibility (View.GONE);
	}

	private void hideActionButtons ()
	{
		// Скрываю все кнопки
		mAction1.setVisibility (View.GONE);
		mAction2.setVisibility (View.GONE);
		mAction3.setVisibility (View.GONE);
		mAction4.setVisibility (View.GONE);
		mAction5.setVisibility (View.GONE);
		mAction6.setVisibility (View.GONE);
		mAction7.setVisibility (View.GONE);
		mAction8.setVisibility (View.GONE);
	}

	/**
	 * Tab indicators are inflated from tab_button, so the layout's root must be a TextView for
	 * this cast.
	 */
	private View createIndicator (String text)
	{
		TextView tv =
				(TextView) View.inflate (this, R.layout.tab_button, null);
		tv.setText (text);

		return tv;
	}

	/**
	 * Lists every agent by name and preselects the one whose id is in the button tag. An empty
	 * agent table shows no dialog. Picking a row sets both the tag id and the label; Cancel leaves
	 * them unchanged.
	 */
	private void selectAgent ()
	{
		Cursor cursor =
				mDbTarget.rawQuery (
						"SELECT agent_id, `name` " + //
								"FROM `agent` " + //
								"ORDER BY name");

		if (cursor.getCount () == 0)
		{
			cursor.close ();
			return;
		}

		// ID
		final int[] ids = new int[cursor.getCount ()];
		// Названия
		final String[] names = new String[cursor.getCount ()];
		// Позиция выбранного элемента
		int selected = -1;

		int currentId = 0;

		// The tag holds an Integer set by initViews or by this dialog. Any other type falls back
		// to 0, which leaves nothing preselected.
		Object tag = mTfbAgent.getTag ();
		if (tag != null)
		{
			try
			{
				currentId = (Integer) tag;
			}
			catch (Exception e)
			{
				e.printStackTrace ();
				currentId = 0;
			}
		}

		while (cursor.moveToNext ())
		{
			// Cursor positions run from 0 to count minus 1, so they index both arrays directly and
			// line up with the dialog's item positions.
			int position = cursor.getPosition ();
			names[position] = cursor.getString (1);
			ids[position] = cursor.getInt (0);
			if (currentId == ids[position])
			{
				selected = position;
			}
		}
		cursor.close ();

		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setSingleChoiceItems (names,
				selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						mTfbAgent.setTag (ids[which]);
						mTfbAgent.setText (names[which]);

						dialog.dismiss ();
					}
				});
		builder.setCancelable (true);
		builder.setTitle ("Выберите сотрудника");
		builder.setNegativeButton ("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
			}
		});
		builder.show ();
	}

	/**
	 * Opens a 24-hour time picker at the time already chosen, or at 09:00 when the tag holds no
	 * parseable date.
	 */
	private void selectTime ()
	{
		Date date = null;

		Object tag = mTfbDateTime.getTag ();

		boolean isDefaultDate = false;

		if (tag != null)
		{
			date = TargetHelper.parseDateTime ((String) tag);
		}

		if (date == null)
		{
			isDefaultDate = true;
			date = new Date ();
		}

		Calendar calendar = Calendar.getInstance ();
		calendar.setTime (date);

		TimePickerDialog picker = new TimePickerDialog (this,
				mOnTimeSetListener,
				isDefaultDate ? 9 : calendar.get (Calendar.HOUR_OF_DAY),
				isDefaultDate ? 0 : calendar.get (Calendar.MINUTE),
				true);
		picker.show ();
	}

	/**
	 * Opens a date picker at the stored date, or today when none is set; its listener continues
	 * into selectTime.
	 */
	private void selectDateTime ()
	{
		Date date = null;

		Object tag = mTfbDateTime.getTag ();

		if (tag != null)
		{
			date = TargetHelper.parseDateTime ((String) tag);
		}

		if (date == null)
		{
			date = new Date ();
		}

		Calendar calendar = Calendar.getInstance ();
		calendar.setTime (date);

		DatePickerDialog picker = new DatePickerDialog (this, mOnDateSetListener,
				calendar.get (Calendar.YEAR),
				calendar.get (Calendar.MONTH),
				calendar.get (Calendar.DAY_OF_MONTH));
		picker.show ();
	}

	/**
	 * Works like selectAgent, but slot 0 is an added no-tag entry with id 0 and database rows
	 * shift by one. If the current tag id matches the row at cursor position 2, that row is index
	 * 3. selected starts at 0, so an unknown id highlights the no-tag entry.
	 */
	private void selectTag ()
	{
		Cursor cursor =
				mDbTarget.rawQuery (
						"SELECT target_tag_id, `name` " + //
								"FROM `target_tag` " + //
								"ORDER BY target_tag_id");

		if (cursor.getCount () == 0)
		{
			cursor.close ();
			return;
		}

		// ID
		final int[] ids = new int[cursor.getCount () + 1];
		// Названия
		final String[] names = new String[cursor.getCount () + 1];
		// Позиция выбранного элемента
		int selected = 0;

		int currentId = 0;

		Object tag = mTfbTag.getTag ();
		if (tag != null)
		{
			try
			{
				currentId = (Integer) tag;
			}
			catch (Exception e)
			{
				e.printStackTrace ();
				currentId = 0;
			}
		}

		names[0] = "Без метки";
		ids[0] = 0;

		while (cursor.moveToNext ())
		{
			int position = cursor.getPosition () + 1;
			names[position] = cursor.getString (1);
			ids[position] = cursor.getInt (0);
			if (currentId == ids[position])
			{
				selected = position;
			}
		}
		cursor.close ();

		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		// A hand-written ListAdapter so that each choice shows the tag's icon next to its name; it
		// reads the ids and names arrays filled above.
		builder.setSingleChoiceItems (new ListAdapter() {

			@Override
			public boolean hasStableIds ()
			{
				return false;
			}

			@Override
			public View getView (int position, View convertView, ViewGroup parent)
			{
				// Reuses the recycled row when there is one, otherwise inflates the platform
				// single-choice row, which is a CheckedTextView.
				CheckedTextView ctv = (CheckedTextView) (convertView == null ?
						View.inflate (TfrmTargetView.this, android.R.layout.simple_list_item_single_choice,
								null)
						: convertView);

				ctv.setTextColor (Color.BLACK);

				if (position == 0)
				{
					ctv.setCompoundDrawablesWithIntrinsicBounds (
							R.drawable.icon_tag_grey, 0, 0, 0);
				}
				else
				{
					ctv.setCompoundDrawablesWithIntrinsicBounds (
							TargetHelper.getTagDrawableId (ids[position]), 0, 0, 0);
				}
				ctv.setText (getItem (position));

				return ctv;
			}

			@Override
			public int getViewTypeCount ()
			{
				return 1;
			}

			@Override
			public int getItemViewType (int position)
			{
				return 1;
			}

			@Override
			public boolean isEmpty ()
			{
				return false;
			}

			@Override
			public boolean isEnabled (int position)
			{
				return true;
			}

			@Override
			public boolean areAllItemsEnabled ()
			{
				return true;
			}

			@Override
			public void unregisterDataSetObserver (DataSetObserver observer)
			{
			}

			@Override
			public void registerDataSetObserver (DataSetObserver observer)
			{
			}

			@Override
			public long getItemId (int position)
			{
				return position;
			}

			@Override
			public String getItem (int position)
			{
				return names[position];
			}

			@Override
			public int getCount ()
			{
				return names.length;
			}

		}, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						// The tag always receives the chosen id, with 0 for the no-tag entry, and
						// saveChanges sends it as target_tag_id.
						mTfbTag.setTag (ids[which]);
						if (which == 0)
						{
							mTfbTag.setDrawableIcon (R.drawable.icon_tag_grey);
							mTfbTag.setText ("Без метки");
						}
						else
						{
							mTfbTag.setDrawableIcon (TargetHelper.getTagDrawableId (ids[which]));
							mTfbTag.setText (names[which]);
						}

						dialog.dismiss ();
					}
				});
		builder.setCancelable (true);
		builder.setTitle ("Метка задачи");
		builder.setNegativeButton ("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
			}
		});
		builder.show ();
	}

	/**
	 * Opens the comment dialog titled for the chosen action and hands it the action's view id, so
	 * mOnOkPressListener can map that id to a status. An unexpected id falls back to action1 and
	 * its title.
	 */
	private void setTargetStatusWithComment (int viewId)
	{
		TargetCommentDialog dialog = new TargetCommentDialog ();
		dialog.setOnOkPressListener (mOnOkPressListener);

		String title;
		switch (viewId)
		{

			case R.id.action1:
				title = "Возобновить задачу?";
				break;

			case R.id.action2:
				title = "Начать выполнение?";
				break;

			case R.id.action3:
				title = "Отложить задачу?";
				break;

			case R.id.action4:
				title = "Удалить задачу?";
				break;

			case R.id.action5:
				title = "Завершить задачу?";
				break;

			case R.id.action6:
				title = "Отправить на доработку?";
				break;

			case R.id.action7:
				title = "Закрыть задачу?";
				break;

			case R.id.action8:
				title = "Отказаться от задачи?";
				break;

			default:
				viewId = R.id.action1;
				title = "Возобновить задачу?";
		}

		dialog.setViewId (viewId);
		dialog.setTitle (title);

		dialog.show (getFragmentManager (), "CommentDialog");
	}

	// Изменение статуса с комментарием
	private void setTargetStatus (final int targetStatusId, final String comment)
	{

		// The request is built on a new thread started from the dialog's show listener, so the
		// post begins only once the progress dialog is showing.
		showLoading (new DialogInterface.OnShowListener() {
			@Override
			public void onShow (DialogInterface dialog)
			{
				new Thread (new Runnable() {
					@Override
					public void run ()
					{
						TargetApi api =
								TargetApi.getInstance (TfrmTargetView.this);
						JSONObject json = new JSONObject ();

						try
						{
							// Each field is put in its own try block, so a failure on one key does
							// not stop the rest from being sent.
							json.put ("target_status_id", targetStatusId);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							json.put ("comment", comment);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							// modified_index is the value from the last load; after a successful
							// reply, initTarget reads the stored row and refreshes it.
							json.put ("modified_index", modifiedIndex);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							// Status actions are only shown for loaded rows, so target_id here is
							// the id of an existing target.
							json.put ("target_id", mTargetId);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						api.post ("status", json, mOnHttpPostRequestListener);
					}
				}).start ();
			}
		});
	}

	// Отправляет запрос на сохранение изменений
	private void saveChanges ()
	{
		// Collects the form into JSON and posts it to "save". Tag, agent and date are added only
		// when their button tags are set, so a new target with no picks omits them, while a
		// non-positive target_id goes out unchanged.
		showLoading (new DialogInterface.OnShowListener() {
			@Override
			public void onShow (DialogInterface dialog)
			{

				new Thread (new Runnable() {

					@Override
					public void run ()
					{
						TargetApi api =
								TargetApi.getInstance (TfrmTargetView.this);
						JSONObject json = new JSONObject ();

						try
						{
							json.put ("name", mEditName.getText ().toString ());
							json.put ("description",
									mEditDescription.getText ().toString ());
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							Object tag = mTfbTag.getTag ();
							if (tag != null)
							{
								// Button tags are always set from int values, so the Integer cast
								// matches what initViews and the pickers store.
								json.put ("target_tag_id", ((Integer) tag).intValue ());
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							Object tag = mTfbAgent.getTag ();
							if (tag != null)
							{
								json.put ("agent_id", ((Integer) tag).intValue ());
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							Object tag = mTfbDateTime.getTag ();
							if (tag != null)
							{
								json.put ("date_target", tag);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							json.put ("target_color_id", mTargetColorId);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							json.put ("modified_index", modifiedIndex);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						try
						{
							json.put ("target_id", mTargetId);
						}
						catch (JSONException e)
						{
							e.printStackTrace ();
						}

						api.post ("save", json, mOnHttpPostRequestListener);
					}
				}).start ();
			}
		});

	}

	// Отображает сообщение об ошибке
	private void showError (String message)
	{
		// Packs the text into a Message so that mHandler builds the alert on the main thread;
		// parseResponse and the request error callback both use it.
		Message msg = new Message ();
		Bundle bundle = new Bundle ();
		bundle.putString ("message", message);
		msg.what = HANDLE_ERROR;
		msg.setData (bundle);
		mHandler.sendMessage (msg);

	}

	// Парсит ответ сервера
	private void parseResponse (String responseText)
	{
		try
		{
			JSONObject json = new JSONObject (responseText);

			// Есть ошибки
			if (json.has ("errors"))
			{
				JSONArray errors = json.getJSONArray ("errors");
				String errorMessage = "";
				for (int i = 0; i < errors.length (); i++)
				{
					if (!errorMessage.isEmpty ())
					{
						errorMessage += "\n";
					}
					errorMessage += errors.getString (i);
				}

				showError (errorMessage);
			}
			// Получаю новый объект
			else if (json.has ("target_info"))
			{
				JSONObject targetInfo = json.getJSONObject ("target_info");

				// The single object is wrapped in an array because TargetHelper.updateTargets
				// takes a JSONArray.
				JSONArray jsonArray = new JSONArray ();
				jsonArray.put (targetInfo);
				// When user_id is absent, the owner id passed to TargetHelper.updateTargets is 0.
				int ownerId = json.optInt ("user_id", 0);

				TargetHelper.updateTargets (jsonArray, mDbTarget, ownerId);

				// The id is updated before the refresh, so a newly created target reloads as an
				// existing one and registers its change listener.
				mTargetId = targetInfo.getLong ("target_id");

				if (json.has ("target_history"))
				{
					JSONArray targetHistory = json.getJSONArray ("target_history");
					TargetHelper.updateTargetHistories (targetHistory, mDbTarget);
				}

				mHandler.sendEmptyMessage (HANDLE_REFRESH);
			}
			else
			{
				showError ("Неизвестная ошибка!");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace ();
			showError ("Неизвестная ошибка!");
		}
	}

	/**
	 * The dialog cannot be cancelled, and the caller's work starts from its show listener, so each
	 * request runs only after its dialog appears.
	 */
	private void showLoading (DialogInterface.OnShowListener showListener)
	{
		mProgressDialog = new TargetSaveProgressDialog ();
		mProgressDialog.setCancelable (false);
		mProgressDialog.setOnShowListener (showListener);
		mProgressDialog.show (getFragmentManager (), "SaveTarget");
	}

	/**
	 * Dismisses only when the dialog reports isStarted, and drops the reference in every case, so
	 * a later call does nothing.
	 */
	private void hideLoading ()
	{
		if (mProgressDialog != null && mProgressDialog.isStarted ())
		{
			mProgressDialog.dismiss ();
		}

		mProgressDialog = null;
	}

	/**
	 * Backs the history list. The list stays null until the first swap, and getCount treats that
	 * as empty.
	 */
	private class HistoryAdapter extends BaseAdapter
	{

		private ArrayList<HistoryItem> mHistories = null;

		@Override
		public int getCount ()
		{
			return mHistories == null ? 0 : mHistories.size ();
		}

		@Override
		public HistoryItem getItem (int position)
		{
			return mHistories.get (position);
		}

		@Override
		public long getItemId (int position)
		{
			return mHistories.get (position).mTargetStatusId;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			// Holder pattern: a new row gets its holder stored in the view's tag, and recycled
			// rows read it back instead of searching for the child views again.
			HistoryItemViewHolder holder = null;
			if (convertView == null)
			{
				convertView =
						View.inflate (TfrmTargetView.this,
								R.layout.target_history_list_item, null);

				holder = new HistoryItemViewHolder (convertView);
				convertView.setTag (holder);
			}
			else
			{
				holder = (HistoryItemViewHolder) convertView.getTag ();
			}

			holder.init (getItem (position));

			return convertView;
		}

		public void swap (ArrayList<HistoryItem> histories)
		{
			mHistories = histories;
			notifyDataSetChanged ();
		}

	}

	/**
	 * Caches the three views of a history row, found by the platform ids text1, text2 and icon, so
	 * target_history_list_item must use those ids.
	 */
	private static class HistoryItemViewHolder
	{
		private ImageView icon;
		private TextView text1;
		private TextView text2;

		/**
		 * Static, so one formatter is shared by every holder; SimpleDateFormat is not thread-safe,
		 * and here it is only used from getView.
		 */
		private static SimpleDateFormat fmt = new SimpleDateFormat (
				"dd.MM.yyyy HH:mm");

		public HistoryItemViewHolder (View convertView)
		{
			text1 = (TextView) convertView.findViewById (android.R.id.text1);
			text2 = (TextView) convertView.findViewById (android.R.id.text2);
			icon = (ImageView) convertView.findViewById (android.R.id.icon);
		}

		private void init (HistoryItem item)
		{
			// The subtitle is the date, a comma and the user name, or just the name when
			// date_added did not parse.
			String subTitle =
					(item.mDateAdded != null ? fmt.format (item.mDateAdded) +
							", " : "") + item.mUserName;

			String text = item.mComment;

			text2.setText (subTitle);
			text1.setText (text);

			int iconId =
					TargetHelper.getStatusDrawableId (item.mTargetStatusId);

			icon.setImageResource (iconId);
		}
	}

}
