/*
 * Lets the user edit a target filter and hand it back to the caller. onCreate reads the filter
 * from the "data" bundle and builds checkboxes for the agent/owner choice, one per row of
 * target_status and target_color, and three fixed tags, ticking those whose ids are in the
 * filter's comma-separated lists. Every change goes through onCheckedChanged, the date picker or
 * the employee dialog, which rewrite fields of mTargetFilter and then call refreshView to redraw
 * the date and employee labels. Apply returns mTargetFilter.getData() with RESULT_OK.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class TfrmTargetFilterConfig extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The single filter state edited by every handler; it starts empty and is filled from the
     * incoming bundle in onCreate.
     */
    private TargetFilter mTargetFilter = new TargetFilter();
    private LinearLayout mLlTargetStateList;
    private LinearLayout mLlTargetColorList;
    private TextView mTvDate;
    private TextView mTvEmployees;
    private CheckBox mCbImAgent;
    private CheckBox mCbImOwner;
    private CheckBox mCbTag1;
    private CheckBox mCbTag2;
    private CheckBox mCbTag3;

    private DBTarget mDbTarget;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmtargetfilterconfig);

        mDbTarget = DBTarget.getInstance(this);

        Intent intent = getIntent();

        // A missing intent, a missing extra or a failed read all end in an empty Bundle, so
        // parseBundle always gets a non-null argument.
        Bundle bundle = null;
        try {
            if (intent != null) {
                bundle = intent.getBundleExtra("data");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        mTargetFilter.parseBundle(bundle);

        mLlTargetStateList = findViewById(R.id.llTargetStateList);
        mLlTargetColorList = findViewById(R.id.llTargetColorList);
        mTvDate = findViewById(R.id.tvDate);
        mTvDate.setOnClickListener(this);
        mTvEmployees = findViewById(R.id.tvEmployees);
        mTvEmployees.setOnClickListener(this);
        mCbImAgent = findViewById(R.id.cbImAgent);
        mCbImOwner = findViewById(R.id.cbImOwner);


        // The current agent's id as a string, so it can be compared with the filter's string ids.
        String imAgent = "" + mDbTarget.getAgentId();

        String agentId = mTargetFilter.getAgentId();
        String ownerId = mTargetFilter.getOwnerId();

        if (!agentId.isEmpty()) {
            if (agentId.equals(imAgent)) {
                mCbImAgent.setChecked(true);
            } else {
                mCbImOwner.setChecked(true);
            }
        } else if (!ownerId.isEmpty()) {
            mCbImOwner.setChecked(true);
        }

        // The listeners are attached only after the initial ticks, so restoring state from the
        // filter does not write back into it.
        mCbImAgent.setOnCheckedChangeListener(this);
        mCbImOwner.setOnCheckedChangeListener(this);

        Cursor cursor = mDbTarget.rawQuery("SELECT target_status_id, `name` FROM target_status ORDER BY `target_status_id`");
        // Padding the list as ",,1,3,," lets each id be matched as ",id," even at the ends. Any
        // real match then starts at index 1 or later, so "> 0" means found, and an empty list
        // gives ",,,," with no match (-1).
        String targetStateId = "," + "," + mTargetFilter.getTargetStatusId() + "," + ",";
        while (cursor.moveToNext()) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(cursor.getString(1));
            checkBox.setTag(new String[]{"target_status_id", cursor.getString(0)});
            // setChecked runs before the listener is attached, so the initial state does not
            // trigger toggleTargetStatus.
            checkBox.setChecked(targetStateId.indexOf("," + cursor.getInt(0) + ",") > 0);
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTextColor(Color.BLACK);
            mLlTargetStateList.addView(checkBox, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        cursor.close();

        cursor = mDbTarget.rawQuery("SELECT target_color_id, `name`, `color` FROM target_color ORDER BY `name`");
        String targetColorId = "," + "," + mTargetFilter.getTargetColorId() + "," + ",";
        while (cursor.moveToNext()) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(cursor.getString(1));
            // The tag pairs the column name with the row id. The default branch of
            // onCheckedChanged uses it to tell status boxes from color boxes.
            checkBox.setTag(new String[]{"target_color_id", cursor.getString(0)});
            checkBox.setChecked(targetColorId.indexOf("," + cursor.getInt(0) + ",") > 0);
            checkBox.setOnCheckedChangeListener(this);
            // Each color's name is drawn in the color stored in its row, parsed by
            // Color.parseColor.
            checkBox.setTextColor(Color.parseColor(cursor.getString(2)));
            mLlTargetColorList.addView(checkBox, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        cursor.close();

        String targetTagId = "," + "," + mTargetFilter.getTargetTagId() + "," + ",";

        mCbTag1 = findViewById(R.id.cbTag1);
        // Tags are fixed ids 1, 2 and 3, matched the same way as the padded lists above.
        mCbTag1.setChecked(targetTagId.indexOf(",1,") > 0);
        mCbTag1.setOnCheckedChangeListener(this);
        mCbTag2 = findViewById(R.id.cbTag2);
        mCbTag2.setChecked(targetTagId.indexOf(",2,") > 0);
        mCbTag2.setOnCheckedChangeListener(this);
        mCbTag3 = findViewById(R.id.cbTag3);
        mCbTag3.setChecked(targetTagId.indexOf(",3,") > 0);
        mCbTag3.setOnCheckedChangeListener(this);

        refreshView();
    }

    /**
     * Redraws the labels from mTargetFilter and is called after every change. A null date shows
     * the whole-period text, otherwise dd.MM.yyyy.
     */
    private void refreshView() {
        Date date = mTargetFilter.getDate();
        if (date == null) {
            mTvDate.setText("Весь период");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            mTvDate.setText(sdf.format(date));
        }

        mTvEmployees.setEnabled(mCbImOwner.isChecked());
        String agentId = mTargetFilter.getAgentId();
        // Names are listed only when the agent ids are not just the current agent. The
        // comma-separated ids go straight into the IN clause, and the current agent is excluded by
        // the bound parameter. An empty selection shows the all-employees text.
        if (!agentId.isEmpty() && !agentId.equals("" + mDbTarget.getAgentId())) {
            Cursor cursor = mDbTarget.rawQuery(
                    "SELECT agent_id, `name` FROM `agent` WHERE agent_id IN ("
                            + agentId + ") AND agent_id <> ?", new String[] { "" + mDbTarget.getAgentId() });
            String employeeTitle = "";
            while (cursor.moveToNext()) {
                if (!employeeTitle.isEmpty()) {
                    employeeTitle += ", ";
                }
                employeeTitle += cursor.getString(1);
            }
            cursor.close();
            mTvEmployees.setText(employeeTitle);

        } else {
            mTvEmployees.setText("Все сотрудники");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                onBackPressed();
                break;
            case R.id.apply:
                Intent intent = new Intent();
                intent.putExtra("data", mTargetFilter.getData());
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tvDate:
                // With no date set, the picker opens on today.
                Date date = mTargetFilter.getDate();
                if (date == null) {
                    date = new Date();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.MONTH is 0-based, like the month the picker passes back to onDateSet.
                DatePickerDialog dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                dialog.show();

                break;
            case R.id.tvEmployees:
                final Cursor cursor = mDbTarget.rawQuery("SELECT agent_id, `name` FROM `agent` WHERE agent_id <> ?", new String[] { "" + mDbTarget.getAgentId() });
                // With no other agents there is nothing to pick, so no dialog opens.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    break;
                }
                // The three arrays are indexed by cursor position. checkedValues is shared with
                // the dialog listeners, so ticks made in the dialog are kept until OK reads them.
                final String[] items = new String[cursor.getCount()];
                final int[] entryValues = new int[cursor.getCount()];
                final boolean[] checkedValues = new boolean[cursor.getCount()];
                String selectedIds = "," + "," + mTargetFilter.getAgentId() + "," + ",";
                while (cursor.moveToNext()) {
                    int position = cursor.getPosition();
                    items[position] = cursor.getString(1);
                    entryValues[position] = cursor.getInt(0);
                    checkedValues[position] = selectedIds.indexOf("," + entryValues[position] + ",") > 0;
                }
                cursor.close();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMultiChoiceItems(items, checkedValues, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index, boolean isChecked) {
                        checkedValues[index] = isChecked;
                    }
                });
                builder.setCancelable(true);
                builder.setTitle("Выберите сотрудников");
                // OK rebuilds the agent id list in cursor order, for example "4,9". If nothing is
                // ticked it stores "", which refreshView shows as all employees. Cancel leaves the
                // filter untouched.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String employees = "";
                        for (int i = 0; i < checkedValues.length; i++) {
                            if (checkedValues[i]) {
                                if (!employees.isEmpty()) {
                                    employees += ",";
                                }
                                employees += entryValues[i];
                            }
                        }
                        mTargetFilter.setAgentId(employees);
                        refreshView();
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                break;
        }
    }

    /**
     * Adds or removes one id in the comma-separated status list. If the list already matches the
     * requested state it returns without writing.
     */
    private void toggleTargetStatus(String targetStatusId, boolean isChecked) {
        String targetStateIds = mTargetFilter.getTargetStatusId();
        // Splitting "" gives a single empty element, which the rebuild loop below skips. Example:
        // "2,5" with "3" checked becomes "2,5,3", and "2,5" with "5" unchecked becomes "2".
        ArrayList<String> targetStateIdList = new ArrayList<>(Arrays.asList(targetStateIds.split(",")));
        if (isChecked && !targetStateIdList.contains(targetStatusId)) {
            targetStateIdList.add(targetStatusId);
        } else if (!isChecked && targetStateIdList.contains(targetStatusId)) {
            targetStateIdList.remove(targetStatusId);
        } else {
            return;
        }

        targetStateIds = "";
        for (String targetStateId : targetStateIdList) {
            if (targetStateId.isEmpty()) {
                continue;
            }

            if (!targetStateIds.isEmpty()) {
                targetStateIds += ",";
            }
            targetStateIds += targetStateId;
        }

        mTargetFilter.setTargetStatusId(targetStateIds);
    }

    /**
     * Same add/remove logic as toggleTargetStatus, applied to the color id list.
     */
    private void toggleTargetColor(String targetColorId, boolean isChecked) {
        String targetColorIds = mTargetFilter.getTargetColorId();
        ArrayList<String> targetColorIdList = new ArrayList<>(Arrays.asList(targetColorIds.split(",")));
        if (isChecked && !targetColorIdList.contains(targetColorId)) {
            targetColorIdList.add(targetColorId);
        } else if (!isChecked && targetColorIdList.contains(targetColorId)) {
            targetColorIdList.remove(targetColorId);
        } else {
            return;
        }

        targetColorIds = "";
        for (String targetColor : targetColorIdList) {
            if (targetColor.isEmpty()) {
                continue;
            }

            if (!targetColorIds.isEmpty()) {
                targetColorIds += ",";
            }
            targetColorIds += targetColor;
        }

        mTargetFilter.setTargetColorId(targetColorIds);
    }

    /**
     * Same add/remove logic, applied to the tag id list ("1", "2", "3").
     */
    private void toggleTargetTag(String targetTag, boolean isChecked) {
        String targetTagIds = mTargetFilter.getTargetTagId();
        ArrayList<String> targetTagIdList = new ArrayList<>(Arrays.asList(targetTagIds.split(",")));
        if (isChecked && !targetTagIdList.contains(targetTag)) {
            targetTagIdList.add(targetTag);
        } else if (!isChecked && targetTagIdList.contains(targetTag)) {
            targetTagIdList.remove(targetTag);
        } else {
            return;
        }

        targetTagIds = "";
        for (String targetTagId : targetTagIdList) {
            if (targetTagId.isEmpty()) {
                continue;
            }

            if (!targetTagIds.isEmpty()) {
                targetTagIds += ",";
            }
            targetTagIds += targetTagId;
        }

        mTargetFilter.setTargetTagId(targetTagIds);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mTargetFilter.setDate(calendar.getTime());
        refreshView();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbImAgent:
                // Unticking the owner box fires this method again with cbImOwner false, which
                // clears both agent and owner ids. Only after that does the line below set the
                // agent id to the current agent, so the order matters. CompoundButton fires the
                // listener only on a real change.
                if (isChecked) {
                    mCbImOwner.setChecked(false);
                }
                mTargetFilter.setAgentId(isChecked ? "" + mDbTarget.getAgentId() : "");
                break;
            case R.id.cbImOwner:
                // Unticking owner mode clears any chosen employees as well.
                if (!isChecked) {
                    mTargetFilter.setAgentId("");
                    mTargetFilter.setOwnerId("");
                } else {
                    mTargetFilter.setOwnerId("" + mDbTarget.getAgentId());
                    mCbImAgent.setChecked(false);
                }
                break;

            case R.id.cbTag1:
                toggleTargetTag("1", isChecked);
                break;
            case R.id.cbTag2:
                toggleTargetTag("2", isChecked);
                break;
            case R.id.cbTag3:
                toggleTargetTag("3", isChecked);
                break;
            default:
                // Dynamically built status and color boxes have no fixed id. They are routed by
                // their {column, id} tag, and tags in any other form are ignored.
                Object object = buttonView.getTag();
                if (object != null && object instanceof String[]) {
                    String[] params = (String[])object;
                    if (params.length == 2) {
                        if (params[0].equals("target_status_id")) {
                            toggleTargetStatus(params[1], isChecked);
                        } else if (params[0].equals("target_color_id")) {
                            toggleTargetColor(params[1], isChecked);
                        }
                    }
                }
                break;
        }
        refreshView();
    }

}
