/*
 * Models one questionnaire-style task result and its editable form on an Android device. A Task is
 * built from a template row in `task` by addTask, or from a saved row in `task_result` by getTask;
 * initParams then fills its typed parameters and their options. getViews builds the form, and each
 * widget writes straight into the Task, TaskParam or TaskParamValue fields and sets mHasChanges,
 * so the model is the only state the form and save share. Every widget also registers an
 * OnTaskSaveListener in mListeners. save validates, writes everything in one transaction and fires
 * those listeners so enabled states, dates and the status label follow the new row id.
 */
package com.app.grismobileagent;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The constructor is private, so instances come only from addTask or getTask; a Task with mId of 0
 * has never been inserted into task_result.
 */
public class Task {
    /**
     * State codes stored in the state column; getStatusText shows any positive value as complete,
     * and any value other than -1 or -2 that is zero or below as in progress.
     */
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_IN_PROCESS = 0;
    public static final int STATE_NOT_COMPLETE = -2;
    public static final int STATE_CANCELED = -1;

    /**
     * Row id in task_result. It is 0 until the first save inserts the row; after that save updates
     * instead of inserting, and canEdit and showButtonStep change their answers.
     */
    private long mId = 0;
    /**
     * Set by every widget edit and by setState, cleared only at the end of a successful save;
     * callers read it through hasChanges.
     */
    private boolean mHasChanges = false;
    /**
     * When true, save leaves the template row in `task` available, and canEdit allows editing even
     * before the first save.
     */
    private boolean mMultiple = false;
    /**
     * mIsDel and mIsSend are loaded only by getTask, from the isdel and issend columns; either one
     * makes canEdit false and showButtonStep return 0.
     */
    private boolean mIsDel = false;
    private boolean mIsSend = false;

    /**
     * Persisted by save and loaded by both factories, but not checked by checkRequired in this
     * class.
     */
    private boolean mClient_required = false; // клиент должен быть выбран?
    /**
     * Set by addTask when the template already carries a client code; when true, getClientView
     * shows a plain label instead of a client picker.
     */
    private boolean mClient_already_selected = false; // клиент уже установлен?
    /**
     * A new result starts in progress and keeps this state until setState changes it, which lets
     * it be saved without checkRequired.
     */
    private int mState = STATE_IN_PROCESS;
    private String mTask_id = "";
    private String mTask_title = "";
    private String mClient_cod = "";
    private String mClient_name = "";
    private String mTitle = "";
    private String mDescription = "";
    private String mDoc_date = "";
    private String mDate_min = "";
    private String mDate_max = "";
    private String mDate_start = "";
    private String mDate_finish = "";
    private String mComment = "";

    private ArrayList<TaskParam> mTaskParams = new ArrayList<>();

    private Task() {
    }

    public long getId() {
        return mId;
    }

    public String getTaskId() {
        return mTask_id;
    }

    public String getTaskTitle() {
        return mTask_title;
    }

    public String getClientCode() {
        return mClient_cod;
    }

    public String getDocDate() {
        return mDoc_date;
    }

    /**
     * Returns the creation date as day.month.year, or an empty string when doc_date is empty or
     * does not parse, as before the first save.
     */
    public String getDocDateFormat() {
        return formatDate(mDoc_date);
    }

    public boolean hasChanges() {
        return mHasChanges;
    }

    /**
     * Decides whether the result may be saved in a final state. A blank or whitespace-only comment
     * makes it return false before anything else. For canceled or not-completed results the
     * comment is the only requirement. Otherwise each required parameter needs a non-blank value,
     * or, for checkbox, radio and select types, at least one option with mSelected set; the loop
     * stops at the first failure. Example: a required radio parameter with no option chosen
     * returns false even when the comment is filled.
     */
    private boolean checkRequired() {
        boolean result = true;

        if (mComment.trim().equals(""))
            return false;

        if (mState == STATE_CANCELED || mState == STATE_NOT_COMPLETE) {
            result = true;

        } else {
            for (TaskParam taskParam : mTaskParams) {
                if (taskParam.mRequired)
                    if (taskParam.mType.equals("checkbox") || taskParam.mType.equals("radio") || taskParam.mType.equals("select")) {
                        boolean selected = false;

                        for (TaskParamValue taskParamValue : taskParam.mTaskParamValues) {
                            if (taskParamValue.mSelected) {
                                selected = true;
                                break;
                            }
                        }

                        if (!selected)
                            result = false;
                    } else {
                        if (taskParam.mValue.trim().equals(""))
                            result = false;
                    }
                if (!result)
                    break;
            }
        }

        return result;
    }


    /**
     * Any state other than in progress must pass checkRequired, otherwise false is returned and
     * nothing is written; an in-progress result is saved without checks. On success the header
     * row, the parameter rows, the listener callbacks and the template flag all run inside one
     * transaction, and the method returns true after clearing mHasChanges.
     */
    public boolean save(SQLiteDatabase db) {
        if (mState != STATE_IN_PROCESS) {
            if (!checkRequired())
                return false;
        }

        // doc_date is stamped only when the row is about to be inserted, so later updates keep the
        // original creation time.
        if (mId == 0)
            mDoc_date = getCurrentDateTime();

        db.beginTransaction();

        // date_finish, unlike doc_date, is refreshed on every save, including saves that keep the
        // result in progress.
        mDate_finish = getCurrentDateTime();
        ContentValues cv = new ContentValues();
        cv.put("task_id", mTask_id);
        cv.put("task_title", mTask_title);
        cv.put("multiple", mMultiple);
        cv.put("client_cod", mClient_cod);
        cv.put("client_required", mClient_required ? 1 : 0);
        cv.put("client_already_selected", mClient_already_selected ? 1 : 0);
        cv.put("state", mState);
        cv.put("title", mTitle);
        cv.put("description", mDescription);
        cv.put("doc_date", mDoc_date);
        cv.put("date_min", mDate_min);
        cv.put("date_max", mDate_max);
        cv.put("date_start", mDate_start);
        cv.put("date_finish", mDate_finish);
        cv.put("comment", mComment);
        // On update, need_send is written only for complete and not-complete states; for other
        // states the column keeps its stored value. On insert, this line and the block below
        // together set need_send to 1 for each of the four defined states.
        if (mState == STATE_COMPLETE || mState == STATE_NOT_COMPLETE)
            cv.put("need_send", 1);

        if (mId == 0) {
            if(mState == STATE_IN_PROCESS || mState == STATE_CANCELED){
                cv.put("need_send", 1);
            }
            // The id returned by insert becomes mId; saveParams keys its rows on mId, so it must
            // run after this assignment.
            mId = db.insert("task_result", null, cv);
        } else {
            db.update("task_result", cv, "id = ?", new String[]{mId + ""});
        }

        // Parameter rows are written after the header so the newly assigned mId is available to
        // them.
        saveParams(db);

        // Listeners run inside the transaction, after mId is set, so canEdit and the status text
        // they read already reflect the saved row; they are the ones registered by the latest
        // getViews build.
        for (OnTaskSaveListener onTaskSaveListener : mListeners)
            onTaskSaveListener.onTaskSave(this);

        // For a one-off task the template row in `task` is flagged isdel = 1, so addTask, which
        // filters on isdel <> 1, will no longer load it.
        if(!mMultiple)
            db.execSQL("UPDATE `task` SET isdel = 1 WHERE task_id = ?", new String[]{mTask_id});

        // Committing only after the header, parameters and template flag are written keeps them
        // together as one atomic change.
        db.setTransactionSuccessful();
        db.endTransaction();
        mHasChanges = false;

        return true;
    }

    /**
     * Replaces every parameter row of this result instead of diffing: rows with this id are
     * deleted from both tables, then one task_result_param row per parameter and one
     * task_result_param_value row per option are inserted, tied together by id and key. initParams
     * reads these same columns back when mId > 0. The shared ContentValues is cleared before each
     * row so no column from the previous row is carried over.
     */
    private void saveParams(SQLiteDatabase db) {
        db.execSQL("DELETE FROM task_result_param WHERE id = " + mId);
        db.execSQL("DELETE FROM task_result_param_value WHERE id = " + mId);

        ContentValues cv = new ContentValues();

        for (TaskParam taskParam : mTaskParams) {
            cv.clear();
            cv.put("id", mId);
            cv.put("sort_order", taskParam.mSortOrder);
            cv.put("key", taskParam.mKey);
            cv.put("type", taskParam.mType);
            cv.put("title", taskParam.mTitle);
            cv.put("required", taskParam.mRequired ? 1 : 0);
            cv.put("value", taskParam.mValue);
            db.insert("task_result_param", null, cv);

            for (TaskParamValue taskParamValue : taskParam.mTaskParamValues) {
                cv.clear();
                cv.put("id", mId);
                cv.put("key", taskParam.mKey);
                cv.put("sort_order", taskParamValue.mSortOrder);
                cv.put("val", taskParamValue.mVal);
                cv.put("title", taskParamValue.mTitle);
                cv.put("selected", taskParamValue.mSelected ? 1 : 0);
                db.insert("task_result_param_value", null, cv);
            }
        }
    }

    /**
     * Editing is allowed only when the result is neither deleted nor sent, and the task is either
     * multiple or already has an id. A new, unsaved, one-off result returns false; getCommentView
     * makes its own exception for that case through showButtonStep.
     */
    public boolean canEdit() {
        if (mIsDel)
            return false;

        if (mIsSend)
            return false;

        if (mMultiple)
            return true;

        if (mId != 0)
            return true;

        return false;
    }

    public int getState() {
        return mState;
    }

    public String getDateStart() {
        return mDate_start;
    }

    public String getDateFinish() {
        return mDate_finish;
    }

    public String getDateFinishFormat() {
        return formatDateTime(mDate_finish);
    }

    public String getComment() {
        // Newlines are turned into spaces, so "line1\nline2" is returned as "line1 line2";
        // mComment itself keeps its line breaks.
        String tmp = mComment;
        while (tmp.indexOf("\n") >= 0) tmp = tmp.replace("\n", " ");
        return tmp;
    }

    public ArrayList<TaskParam> getTaskParams() {
        return mTaskParams;
    }

    /**
     * Only records the new state and marks the task changed; validation against the required
     * fields happens later in save.
     */
    public void setState(int state) {
        mState = state;
        mHasChanges = true;
    }

    /**
     * Returns 0 when deleted or sent, 2 when the task is multiple or already saved with a positive
     * id, and 1 otherwise, which is a new, one-off result. getCommentView treats step 1 as a
     * reason to keep the comment editable before the first save.
     */
    public int showButtonStep() {
        if (mIsDel)
            return 0;

        if (mIsSend)
            return 0;

        if (mMultiple)
            return 2;

        if (mId > 0)
            return 2;

        return 1;
    }

    /**
     * Callback fired by save after the header and parameter rows are written and before the
     * transaction commits.
     */
    public interface OnTaskSaveListener {
        void onTaskSave(Task task);
    }

    /**
     * UI refresh callbacks registered by the view builders; getViews clears it at the start of
     * each build so only the widgets of the current build are updated.
     */
    private ArrayList<OnTaskSaveListener> mListeners = new ArrayList<>();

    public void addOnTaskSaveListener(OnTaskSaveListener onTaskSaveListener) {
        mListeners.add(onTaskSaveListener);
    }

    /**
     * Falls back from the joined client name to the raw client code, and to an empty string when
     * both are missing, so the result can be shown directly in a view.
     */
    public String getClientName() {
        if (mClient_name == null || mClient_name.equals("")) {
            if (mClient_cod == null)
                return "";
            else
                return mClient_cod;
        } else
            return mClient_name;
    }

    /**
     * Static slot for the client selection callback; each selectClient call replaces it with a
     * callback bound to this task and the given EditText, so only the latest request receives a
     * selection.
     */
    public static OnClientSelectListener onClientSelectListener;

    /**
     * Registers the callback first, then starts the Tfrmklient activity with the extras visible =
     * 1 and intoTask = true. When the callback fires it stores the chosen code and name, shows the
     * name through getClientName and marks the task changed; nothing reaches the database until
     * save.
     */
    private void selectClient(final EditText editText) {
        onClientSelectListener = new OnClientSelectListener() {
            @Override
            public void onClientSelect(String clientCode, String clientName) {
                mClient_cod = clientCode;
                mClient_name = clientName;
                editText.setText(getClientName());
                mHasChanges = true;
            }
        };

        Intent intent = new Intent();
        Context context = editText.getContext();
        intent.setClass(context, Tfrmklient.class);
        intent.putExtra("visible", 1);
        intent.putExtra("intoTask", true);
        context.startActivity(intent);
    }

    /**
     * Padding in pixels, read from dimension resources at the start of getViews; any builder used
     * before that would lay out with 0.
     */
    private int mPaddingTop = 0;
    private int mPaddingH = 0;

    /**
     * Builds a section separator: a full-width, 1-pixel-high grey line inside a container padded
     * horizontally, above and below.
     */
    private View getDelimiter(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(mPaddingH, mPaddingTop, mPaddingH, mPaddingH);

        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#aaaaaa"));
        linearLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        return linearLayout;
    }

    /**
     * Builds the header: a small row with the template title and the status, then the title, the
     * description, the creation date and the due date. The creation date line stays hidden while
     * doc_date does not format, and the due date line exists only when date_max formats to a
     * non-empty date. A save listener refreshes the creation date and the status, since the first
     * save sets both doc_date and mId.
     */
    private View getTitleView(final Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, mPaddingTop, 0, 0);

        LinearLayout ll1 = new LinearLayout(context);
        ll1.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(ll1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(context);
        ll1.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(mTask_title);
        textView.setPadding(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.taskPaddingRight), 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setTextColor(Color.parseColor("#777777"));

        final TextView tvTaskStatus = new TextView(context);
        ll1.addView(tvTaskStatus, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTaskStatus.setText(getStatusText());
        tvTaskStatus.setPadding(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.taskPaddingRight), 0);
        tvTaskStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvTaskStatus.setTextColor(Color.parseColor("#178811"));

        textView = new TextView(context);
        linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(mTitle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(Color.BLACK);

        textView = new TextView(context);
        linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(mDescription);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#555555"));


        // Kept final so the save listener below can show or hide this same view after doc_date is
        // set.
        final TextView textViewDocDate = new TextView(context);
        linearLayout.addView(textViewDocDate, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewDocDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textViewDocDate.setTextColor(Color.parseColor("#555555"));
        String date = formatDateTime(mDoc_date);
        if (date.equals("")) {
            textViewDocDate.setVisibility(View.GONE);
        } else {
            textViewDocDate.setText("Дата: " + date);
            textViewDocDate.setVisibility(View.VISIBLE);
        }


        date = formatDate(mDate_max);
        if (!date.equals("")) {
            textView = new TextView(context);
            linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setText("Срок выполнения: " + date);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.parseColor("#D81A2E"));
        }


        // Recomputes the text from the fields at callback time instead of reusing the values
        // captured when the header was built.
        mListeners.add(new OnTaskSaveListener() {
            @Override
            public void onTaskSave(Task task) {
                String date = formatDateTime(mDoc_date);
                if (date.equals("")) {
                    textViewDocDate.setVisibility(View.GONE);
                } else {
                    textViewDocDate.setText("Дата: " + date);
                    textViewDocDate.setVisibility(View.VISIBLE);
                }

                tvTaskStatus.setText(getStatusText());
            }
        });


        return linearLayout;
    }

    /**
     * Builds an HTML snippet for Html.fromHtml; required labels get a red asterisk before the
     * black title, optional ones only the black title.
     */
    private Spanned getRequiredText(String title, boolean required) {
        return required ? Html.fromHtml("<font color='red'>*</font> <font color='black'>" + title + "</font>") : Html.fromHtml("<font color='black'>" + title + "</font>");
    }

    /**
     * Builds the comment section, labelled as required because checkRequired demands a non-blank
     * comment for every final state. The editor is enabled when canEdit is true or showButtonStep
     * is 1, so a new one-off result can still receive a comment; after a save the listener uses
     * canEdit alone.
     */
    private View getCommentView(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);


        linearLayout.addView(getDelimiter(context), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView textView = new TextView(context);
        linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(getRequiredText("Комментарий", true));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);

        final EditText editText = (EditText) View.inflate(context, R.layout.edit_text, null);
        linearLayout.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setText(mComment);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setLines(3);
        editText.setMaxLines(6);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setEnabled(canEdit() || showButtonStep() == 1);
        // Each edit is written straight into mComment; there is no separate apply step, so save
        // stores whatever is currently typed.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mComment = editable.toString();
                mHasChanges = true;
            }
        });


        mListeners.add(new OnTaskSaveListener() {
            @Override
            public void onTaskSave(Task task) {
                editText.setEnabled(task.canEdit());
            }
        });


        return linearLayout;
    }

    /**
     * Builds the client section. With a client already chosen in the template it is a read-only
     * single-line label; otherwise it is a non-focusable EditText that acts as a button opening
     * the client picker.
     */
    private View getClientView(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(getDelimiter(context), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(context);
        linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText("Клиент");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);

        if (mClient_already_selected) {
            textView = new TextView(context);
            linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setTextColor(Color.BLACK);
            textView.setMaxLines(1);
            textView.setLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);
            textView.setPadding(mPaddingH, 0, mPaddingH, 0);
            textView.setText(getClientName());
            textView.setTextColor(Color.BLACK);
        } else {
            final EditText editText = (EditText) View.inflate(context, R.layout.edit_text_client, null);
            linearLayout.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editText.setText(getClientName());
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setEllipsize(TextUtils.TruncateAt.END);
            editText.setSingleLine(true);
            editText.setHorizontallyScrolling(true);
            // Focus is turned off so a tap does not raise the keyboard and is handled by the click
            // listener instead.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // canEdit is checked at click time rather than at build time, so the picker
                    // becomes usable once a save makes editing possible.
                    if (!canEdit())
                        return;
                    selectClient(editText);
                }
            });


            mListeners.add(new OnTaskSaveListener() {
                @Override
                public void onTaskSave(Task task) {
                    editText.setEnabled(task.canEdit());
                }
            });
        }
        return linearLayout;
    }

    /**
     * Appends one section per parameter in the order initParams loaded them, which is sort_order
     * and then title.
     */
    private void addParamViews(LinearLayout linearLayout, Context context) {
        View view;
        for (TaskParam taskParam : mTaskParams) {
            view = taskParam.getView(context);
            if (view != null)
                linearLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds the whole form in a fixed order: header, client, parameters, then comment. Call it on
     * the UI thread with a context whose resources provide the task padding dimensions.
     */
    public View getViews(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Clearing first drops callbacks that still reference widgets from an earlier build;
        // otherwise every save would also update detached views and the list would keep growing.
        mListeners.clear();

        // Padding has to be set before the builders below call getDelimiter and the client label,
        // which read these fields.
        mPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.taskPaddingTop);
        mPaddingH = context.getResources().getDimensionPixelOffset(R.dimen.taskPaddingH);

        linearLayout.addView(getTitleView(context));

        linearLayout.addView(getClientView(context));

        addParamViews(linearLayout, context);

        linearLayout.addView(getCommentView(context));

        return linearLayout;
    }

    /**
     * Produces one string per non-photo parameter, each a title and its value separated by a
     * newline, and appends the comment, flattened to one line, as the last entry.
     */
    public ArrayList<String> getPrintText() {
        ArrayList<String> textList = new ArrayList<>();

        String text;
        for (TaskParam taskParam : mTaskParams) {
            text = taskParam.getText();
            if (text != null)
                textList.add(text);
        }

        textList.add("Коментарий" + "\n" + getComment());

        return textList;
    }

    /**
     * Loads parameters and their options into mTaskParams from one of two sources. A saved result
     * (mId > 0) reads task_result_param and task_result_param_value with stored values and
     * selections; a new result reads the template tables task_param and task_param_value,
     * supplying an empty value and unselected options. Both orders sort by sort_order, then title.
     */
    private void initParams(SQLiteDatabase db) {
        int sortOrder = 0;
        String key = "";
        String type = "";
        String title = "";
        boolean required = false;
        String value = "";
        String sql_taskParam = "";
        String sql_taskParamValue = "";

        String[] param;

        if (mId > 0) { // если анкета уже сохранена
            sql_taskParam = "SELECT sort_order, `key`, `type`, `title`, `required`, `value` FROM task_result_param WHERE id = " + mId + " ORDER BY sort_order ASC, `title` ASC";

            sql_taskParamValue = "SELECT sort_order, `val`, `title`, `selected` FROM task_result_param_value WHERE id = " + mId + " AND `key` = ? ORDER BY sort_order ASC, `title` ASC";
            // The argument array is reused across parameters: slot 0 holds the current key and is
            // filled in the loop below, while for templates slot 1 carries task_id.
            param = new String[]{""};
        } else {
            // если анкета новая
            sql_taskParam = "SELECT sort_order, `key`, `type`, `title`, `required`, '' AS `value` FROM task_param WHERE task_id = ? ORDER BY sort_order ASC, `title` ASC";
            sql_taskParamValue = "SELECT sort_order, `val`, `title`, 0 AS `selected` FROM task_param_value WHERE `key` = ? AND task_id = ? ORDER BY sort_order ASC, `title` ASC";
            param = new String[]{"", mTask_id};
        }

        String valTaskParamValue = "";
        String titleTaskParamValue = "";

        // получим параметры анкеты

        Cursor cTaskParam = db.rawQuery(sql_taskParam, mId > 0 ? null : new String[]{mTask_id});
        // The saved-result query has no placeholders and gets null arguments, while the template
        // query is given task_id.
        if (cTaskParam == null)
            return;
        while (cTaskParam.moveToNext()) {

            sortOrder = cTaskParam.getInt(0);
            key = cTaskParam.getString(1);
            type = cTaskParam.getString(2);
            title = cTaskParam.getString(3);
            required = cTaskParam.getInt(4) > 0;
            value = cTaskParam.getString(5);


            // Rows without a key or with an empty title are skipped entirely; a missing type
            // defaults to text and a missing value to empty, so later code can call equals on
            // both.
            if (key == null || title == null || title.equals(""))
                continue;
            if (type == null) type = "text";
            if (value == null) value = "";

            ArrayList<TaskParamValue> taskParamValues = new ArrayList<>();


            // Only choice types load options; every other type keeps an empty option list.
            if (type.equals("select") || type.equals("checkbox") || type.equals("radio")) {

                param[0] = key;
                Cursor cTaskParamValue = db.rawQuery(sql_taskParamValue, param);
                // If the option cursor is null the whole parameter is skipped, not only its
                // options.
                if (cTaskParamValue == null)
                    continue;
                while (cTaskParamValue.moveToNext()) {
                    valTaskParamValue = cTaskParamValue.getString(1);
                    titleTaskParamValue = cTaskParamValue.getString(2);
                    // Options whose stored value or title is null or empty are dropped, so every
                    // kept option has something to save and to show.
                    if (valTaskParamValue == null || valTaskParamValue.equals("") ||
                            titleTaskParamValue == null || titleTaskParamValue.equals(""))
                        continue;

                    TaskParamValue taskParamValue = new TaskParamValue();

                    taskParamValue.mSortOrder = cTaskParamValue.getInt(0);
                    taskParamValue.mVal = valTaskParamValue;
                    taskParamValue.mTitle = titleTaskParamValue;
                    // For a template the query returns 0 in this column, so every option starts
                    // unselected.
                    taskParamValue.mSelected = cTaskParamValue.getInt(3) > 0;

                    taskParamValues.add(taskParamValue);

                }
                cTaskParamValue.close();
            }

            // The option list built above becomes this parameter's own list, which the widgets and
            // saveParams later use.
            TaskParam taskParam = new TaskParam(taskParamValues);
            taskParam.mKey = key;
            taskParam.mSortOrder = sortOrder;
            taskParam.mType = type;
            taskParam.mTitle = title;
            taskParam.mRequired = required;
            taskParam.mValue = value;

            mTaskParams.add(taskParam);
        }

        cTaskParam.close();
    }


    /**
     * Inner (non-static) class, so its widgets update the enclosing Task's mHasChanges and
     * mListeners and consult its canEdit.
     */
    public class TaskParam {
        private int mSortOrder = 0;
        private String mKey = "";
        private String mType = "";
        private String mTitle = "";
        private String mValue = "";
        private boolean mRequired = false;
        /**
         * Options for checkbox, radio and select types, in load order; the select widget relies on
         * this order to map spinner positions back to options.
         */
        private ArrayList<TaskParamValue> mTaskParamValues = new ArrayList<>();

        private TaskParam(ArrayList<TaskParamValue> taskParamValues) {
            mTaskParamValues = taskParamValues;
        }

        /**
         * Builds the section for one parameter: a delimiter, the label with its required marker,
         * and an editor chosen by mType. Each editor writes into mValue or into the options'
         * mSelected, sets mHasChanges, starts enabled according to canEdit and registers a save
         * listener that re-applies canEdit.
         */
        private View getView(Context context) {
            // Photo parameters get an empty placeholder view without label or delimiter.
            if (mType.equals("photo"))
                return new View(context); // фото не отображается


            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(getDelimiter(context), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView textView = new TextView(context);
            linearLayout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setText(getRequiredText(mTitle, mRequired));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);


            View v;

            if (mType.equals("multiline")) {
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text, null);
                editText.setText(mValue);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setLines(3);
                editText.setMaxLines(6);
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                editText.setEnabled(canEdit());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        mValue = editable.toString();
                        mHasChanges = true;
                    }
                });
                v = editText;


                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("number")) {
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text, null);
                editText.setText(mValue);
                // The decimal numeric keyboard only limits input; the value is still stored as the
                // typed text.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setLines(1);
                editText.setMaxLines(1);
                editText.setEnabled(canEdit());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        mValue = editable.toString();
                        mHasChanges = true;
                    }
                });
                v = editText;


                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("date")) {
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text_date, null);
                v = editText;
                // The field shows the formatted date while mValue keeps the stored year-month-day
                // form.
                editText.setText(formatDate(mValue));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setEllipsize(TextUtils.TruncateAt.END);
                editText.setSingleLine(true);
                editText.setHorizontallyScrolling(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canEdit())
                            return;

                        // The picker starts from the stored date, or from now when it does not
                        // parse or lies within 10000 ms of the epoch.
                        Calendar calendar = parseDate(mValue);
                        if (calendar == null || calendar.getTime().getTime() < 10000)
                            calendar = Calendar.getInstance();

                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DATE);

                        (new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Stored unpadded as year-month-day with the zero-based picker
                                // month shifted by one, so month index 0 is written as 1;
                                // parseDate still reads it because SimpleDateFormat accepts fewer
                                // digits when parsing numeric fields.
                                mValue = year + "-" + (month + 1) + "-" + day; // месяц начинается с нуля
                                editText.setText(formatDate(mValue));
                                mHasChanges = true;
                            }
                        }, year, month, day)).show();
                    }
                });

                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("time")) {
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text_time, null);
                v = editText;
                editText.setText(formatTime(mValue));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setEllipsize(TextUtils.TruncateAt.END);
                editText.setSingleLine(true);
                editText.setHorizontallyScrolling(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canEdit())
                            return;

                        // parseTime places the time on the epoch day in the default zone, so
                        // adding the zone offset gives milliseconds since local midnight; stored
                        // times under 10 seconds fall back to the current time.
                        Calendar calendar = parseTime(mValue);
                        if (calendar == null || calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) < 10000)
                            calendar = Calendar.getInstance();

                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);

                        (new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // Hour and minute are zero-padded and seconds fixed at 00, so hour
                                // 9 and minute 5 become "09:05:00", the form parseTime expects.
                                mValue = "" + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":00";
                                editText.setText(formatTime(mValue));
                                mHasChanges = true;
                            }
                        }, hour, minute, true)).show();
                    }
                });

                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("datetime")) {
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text_datetime, null);
                v = editText;
                editText.setText(formatDateTime(mValue));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setEllipsize(TextUtils.TruncateAt.END);
                editText.setSingleLine(true);
                editText.setHorizontallyScrolling(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canEdit())
                            return;

                        // Picking happens in two dialogs: the date dialog opens the time dialog,
                        // and only the time callback writes mValue, so dismissing the time dialog
                        // leaves the stored value unchanged.
                        Calendar calendar = parseDateTime(mValue);
                        if (calendar == null || calendar.getTime().getTime() < 10000)
                            calendar = Calendar.getInstance();

                        final int year = calendar.get(Calendar.YEAR);
                        final int month = calendar.get(Calendar.MONTH);
                        final int day = calendar.get(Calendar.DATE);

                        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minute = calendar.get(Calendar.MINUTE);

                        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // The date part is held until the time is chosen, with the same
                                // unpadded month shift as the date type.
                                final String tmpValue = year + "-" + (month + 1) + "-" + day;

                                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        // Joins the date part and the padded time, e.g. a chosen
                                        // hour 9 and minute 5 append " 09:05:00", matching the
                                        // pattern parseDateTime tries first.
                                        mValue = tmpValue + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":00";
                                        editText.setText(formatDateTime(mValue));
                                        mHasChanges = true;
                                    }
                                }, hour, minute, true).show();
                            }
                        }, year, month, day).show();
                    }
                });

                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("checkbox")) {
                LinearLayout linearLayoutTmp = new LinearLayout(context);
                v = linearLayoutTmp;
                linearLayoutTmp.setOrientation(LinearLayout.VERTICAL);

                // Each checkbox toggles its own option independently, so any number of options may
                // be selected.
                for (final TaskParamValue taskParamValue : mTaskParamValues) {
                    final CheckBox checkBox = new CheckBox(context);
                    linearLayoutTmp.addView(checkBox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    checkBox.setChecked(taskParamValue.mSelected);
                    checkBox.setText(taskParamValue.mTitle);
                    checkBox.setEnabled(canEdit());
                    checkBox.setTextColor(Color.BLACK);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            taskParamValue.mSelected = b;
                            mHasChanges = true;
                        }
                    });


                    mListeners.add(new OnTaskSaveListener() {
                        @Override
                        public void onTaskSave(Task task) {
                            checkBox.setEnabled(task.canEdit());
                        }
                    });


                }

            } else if (mType.equals("radio")) {
                RadioGroup radioGroupTmp = new RadioGroup(context);
                v = radioGroupTmp;
                radioGroupTmp.setOrientation(RadioGroup.VERTICAL);

                for (final TaskParamValue taskParamValue : mTaskParamValues) {
                    final RadioButton radioButton = new RadioButton(context);
                    radioGroupTmp.addView(radioButton, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    radioButton.setChecked(taskParamValue.mSelected);
                    radioButton.setText(taskParamValue.mTitle);
                    radioButton.setTextColor(Color.BLACK);
                    radioButton.setEnabled(canEdit());
                    radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Unchecked events are ignored; the newly checked button clears all
                            // options and then marks its own, keeping at most one option selected
                            // in the model.
                            if (!b)
                                return;

                            for (TaskParamValue otherValue : mTaskParamValues)
                                otherValue.mSelected = false;

                            taskParamValue.mSelected = b;
                            mHasChanges = true;
                        }
                    });


                    mListeners.add(new OnTaskSaveListener() {
                        @Override
                        public void onTaskSave(Task task) {
                            radioButton.setEnabled(task.canEdit());
                        }
                    });


                }


            } else if (mType.equals("select")) {
                final Spinner spinner = new Spinner(context);
                v = spinner;

                // Index 0 holds a placeholder prompt and options are shifted by one; selected ends
                // as the position of the last selected option, or 0 when none is. Example: options
                // A and B with B selected give an array of placeholder, A, B and selected 2.
                int selected = 0;
                int i = 1;
                String[] arr = new String[mTaskParamValues.size() + 1];
                arr[0] = "--Выберите значение--";
                for (TaskParamValue taskParamValue : mTaskParamValues) {
                    if (taskParamValue.mSelected)
                        selected = i;
                    arr[i++] = taskParamValue.mTitle;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arr);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(selected);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the placeholder leaves the model unchanged, so an earlier
                        // selection stays stored.
                        if (position == 0)
                            return;
                        for (TaskParamValue taskParamValue : mTaskParamValues)
                            taskParamValue.mSelected = false;
                        // Spinner position minus one is the option index, e.g. position 2 marks
                        // the second option.
                        mTaskParamValues.get(position - 1).mSelected = true;
                        mHasChanges = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        spinner.setEnabled(task.canEdit());
                    }
                });


            } else if (mType.equals("photo")) {
                v = new View(context); // фото не отображается
            } else {

                // Any other type, including text, gets a single-line text editor bound to mValue.
                final EditText editText = (EditText) View.inflate(context, R.layout.edit_text, null);
                editText.setText(mValue);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setLines(1);
                editText.setMaxLines(1);
                editText.setEnabled(canEdit());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        mValue = editable.toString();
                        mHasChanges = true;
                    }
                });
                v = editText;


                mListeners.add(new OnTaskSaveListener() {
                    @Override
                    public void onTaskSave(Task task) {
                        editText.setEnabled(task.canEdit());
                    }
                });


            }

            linearLayout.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            return linearLayout;
        }

        /**
         * Returns null for photo parameters so getPrintText skips them; otherwise the title, a
         * newline and the formatted value.
         */
        private String getText() {
            if (mType.equals("photo"))
                return null;

            String text = mTitle + "\n";

            if (mType.equals("multiline")) {
                text += mValue;
            } else if (mType.equals("number")) {
                text += mValue;
            } else if (mType.equals("date")) {
                text += formatDate(mValue);
            } else if (mType.equals("time")) {
                text += formatTime(mValue);
            } else if (mType.equals("datetime")) {
                text += formatDateTime(mValue);

            } else if (mType.equals("checkbox")) {
                // Selected checkbox titles are joined with newlines, with no leading separator
                // before the first.
                String delimiter = "";
                for (TaskParamValue taskParamValue : mTaskParamValues)
                    if (taskParamValue.mSelected) {
                        text += delimiter + taskParamValue.mTitle;
                        delimiter = "\n";
                    }
            } else if (mType.equals("radio")) {
                // Every selected option's title is appended without a separator; the radio and
                // select widgets keep at most one selected.
                for (TaskParamValue taskParamValue : mTaskParamValues)
                    if (taskParamValue.mSelected) {
                        text += taskParamValue.mTitle;
                    }
            } else if (mType.equals("select")) {
                for (TaskParamValue taskParamValue : mTaskParamValues)
                    if (taskParamValue.mSelected) {
                        text += taskParamValue.mTitle;
                    }
            } else {
                text += mValue;
            }
            return text;
        }

        public String getType() {
            return mType;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Newlines in the value are replaced by spaces, as getComment does for the comment.
         */
        public String getValue() {
            String tmp = mValue;
            while (tmp.indexOf("\n") >= 0) tmp = tmp.replace("\n", " ");
            return tmp;
        }

        public ArrayList<TaskParamValue> getTaskParamValues() {
            return mTaskParamValues;
        }
    }

    /**
     * One choice option: mVal is the stored value, mTitle the label shown, and mSelected the only
     * field the widgets change.
     */
    public class TaskParamValue {
        private int mSortOrder = 0;
        private String mVal = "";
        private String mTitle = "";
        private boolean mSelected = false;

        private TaskParamValue() {
        }

        public boolean isSelected() {
            return mSelected;
        }

        public String getValue() {
            return mVal;
        }
    }

    /**
     * Starts a new result from the template row with this id, skipping rows flagged isdel = 1; the
     * LEFT JOIN supplies the client name when the code matches a klient row. mId stays 0, so the
     * first save inserts a new task_result row. Returns null when no matching row exists.
     */
    public static Task addTask(long taskId, SQLiteDatabase db) {
        Task task = null;
        Cursor c = db.rawQuery("SELECT `task`.*, klient.klient_name AS client_name FROM `task` LEFT JOIN klient ON klient.countid = `task`.client_cod WHERE `task`.id = " + taskId + " AND `task`.isdel <> 1", null);
        if (c != null) {
            if (c.moveToFirst()) {
                task = new Task();
                task.mTask_id = c.getString(c.getColumnIndex("task_id"));
                task.mTask_title = c.getString(c.getColumnIndex("task_title"));
                task.mMultiple = c.getInt(c.getColumnIndex("multiple")) > 0;
                task.mClient_cod = c.getString(c.getColumnIndex("client_cod"));
                task.mClient_name = c.getString(c.getColumnIndex("client_name"));
                task.mClient_required = c.getInt(c.getColumnIndex("client_required")) > 0;
                task.mTitle = c.getString(c.getColumnIndex("title"));
                task.mDescription = c.getString(c.getColumnIndex("description"));
                task.mDate_min = c.getString(c.getColumnIndex("date_min"));
                task.mDate_max = c.getString(c.getColumnIndex("date_max"));
                // date_start records when the form was opened; it is never changed again by this
                // class.
                task.mDate_start = getCurrentDateTime();
                if(!task.mClient_cod.equals(""))
                    task.mClient_already_selected = true;
                task.initParams(db);
            }
            c.close();
        }
        return task;
    }


    /**
     * Reloads a saved result with its state, flags, dates, comment and parameters; the LEFT JOIN
     * adds the client name. Returns null when the id has no row.
     */
    public static Task getTask(long id, SQLiteDatabase db) {
        Task task = null;
        Cursor c = db.rawQuery("SELECT `task_result`.*, klient.klient_name AS client_name FROM `task_result` LEFT JOIN klient ON klient.countid = `task_result`.client_cod WHERE `task_result`.id = " + id, null);
        if (c != null) {
            if (c.moveToFirst()) {
                task = new Task();
                task.mId = c.getLong(c.getColumnIndex("id"));
                task.mTask_id = c.getString(c.getColumnIndex("task_id"));
                task.mTask_title = c.getString(c.getColumnIndex("task_title"));
                task.mMultiple = c.getInt(c.getColumnIndex("multiple")) > 0;
                task.mClient_cod = c.getString(c.getColumnIndex("client_cod"));
                task.mClient_name = c.getString(c.getColumnIndex("client_name"));
                task.mClient_required = c.getInt(c.getColumnIndex("client_required")) > 0;
                task.mClient_already_selected = c.getInt(c.getColumnIndex("client_already_selected")) > 0;
                task.mIsSend = c.getInt(c.getColumnIndex("issend")) > 0;
                task.mState = c.getInt(c.getColumnIndex("state"));
                task.mTitle = c.getString(c.getColumnIndex("title"));
                task.mDescription = c.getString(c.getColumnIndex("description"));
                task.mDoc_date = c.getString(c.getColumnIndex("doc_date"));
                task.mDate_min = c.getString(c.getColumnIndex("date_min"));
                task.mDate_max = c.getString(c.getColumnIndex("date_max"));
                task.mDate_start = c.getString(c.getColumnIndex("date_start"));
                task.mDate_finish = c.getString(c.getColumnIndex("date_finish"));
                task.mComment = c.getString(c.getColumnIndex("comment"));
                task.mIsDel = c.getInt(c.getColumnIndex("isdel")) > 0;

                task.initParams(db);
            }
            c.close();
        }
        return task;
    }

    private Spanned getStatusText() {
        return getStatusText(mId, mState, mIsSend, mIsDel);
    }

    /**
     * Builds the status label from the row fields: a fixed label for ids at or below zero;
     * otherwise a coloured state phrase followed by sent and deleted suffixes. Html.fromHtml turns
     * the markup into a styled Spanned.
     */
    public static Spanned getStatusText(long id, int state, boolean issend, boolean isdel) {
        String sText = "";

        if (id <= 0) {
            sText = "Новая анкета";

        } else {

            if (state > 0) {
                sText += "Анкета " + "<font color='#178811'><b>завершена</b></font>";
            } else if (state == STATE_CANCELED) {
                sText += "Анкета " + "<font color='red'>отклонена</font>";
            }else if (state == STATE_NOT_COMPLETE) {
                sText += "Анкета " + "<font color='red'><b>не выполнена</b></font>";
            }else {
                sText += "Анкета " + "<font color='#777777'><b>в работе</b></font>";
            }

            if (issend) {
                sText += ", <b>отправлена</b>";
            }

            if (isdel) {
                sText += ", <font color='red'><b>удалена<b></font>";
            }
        }

        return Html.fromHtml(sText);
    }

    /**
     * Tries the date-only pattern first. SimpleDateFormat.parse reads from the start of the text
     * and may leave the rest unread, so a full date-time string also parses here with its time
     * part ignored. Returns null when both patterns fail, after printing the stack traces.
     */
    public static Calendar parseDate(String sDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            calendar.setTime(sdf.parse(sDate));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                calendar.setTime(sdf.parse(sDate));
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return null;
            }
        }
        return calendar;
    }

    /**
     * Tries the full date-time pattern first and falls back to date-only, which yields midnight of
     * that day; returns null when both fail.
     */
    public static Calendar parseDateTime(String sDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            calendar.setTime(sdf.parse(sDate));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                calendar.setTime(sdf.parse(sDate));
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return null;
            }
        }
        return calendar;
    }

    /**
     * Parses time-only text, so the date fields take the epoch day in the default time zone;
     * returns null on any failure.
     */
    public static Calendar parseTime(String sDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf;
        try {
            sdf = new SimpleDateFormat("HH:mm:ss");
            calendar.setTime(sdf.parse(sDate));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return calendar;
    }

    /**
     * Returns day.month.year, or an empty string for null, unparseable input and results within
     * 100000 ms of the epoch.
     */
    private static String formatDate(String sDate) {
        Calendar calendar = parseDate(sDate);

        if (calendar == null || calendar.getTime().getTime() < 100000)
            return "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            return sdf.format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Same rules as formatDate, with hours, minutes and seconds added to the output.
     */
    private static String formatDateTime(String sDate) {
        Calendar calendar = parseDateTime(sDate);

        if (calendar == null || calendar.getTime().getTime() < 100000)
            return "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            return sdf.format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Adds the zone offset so the threshold applies to milliseconds since local midnight; below
     * it, or on a parse failure, the result is an empty string.
     */
    private static String formatTime(String sDate) {
        Calendar calendar = parseTime(sDate);

        if (calendar == null || calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) < 100000)
            return "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            return sdf.format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Local time in the same pattern parseDateTime tries first, so stored stamps read back without
     * the fallback.
     */
    private static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
}
