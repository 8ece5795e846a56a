/*
 * Shows targets matching a TargetFilter, joined with their status name, color and agent name, and
 * flags those whose date_target is already past. refreshCursor builds the SQL from the filter and
 * feeds it to TargetCursorAdapter. It runs on every resume, after the filter screen returns OK,
 * and whenever TargetChangeNotificator reports a change. Tapping a row opens TfrmTargetView with
 * its target_id; "add" opens it with the current filter data instead.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TfrmTargetList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TargetFilter mTargetFilter;
    private TextView mTextTitle;
    private ListView mList;
    private TargetCursorAdapter mAdapter;
    private static final int REQUEST_FILTER_CONFIG = 123;
    private DBTarget mDBTarget;
    /**
     * The change callback may arrive off the main thread, so the requery is posted to the UI
     * thread, where the adapter and list view are touched.
     */
    private TargetChangeNotificator.OnTargetChangeListener mOnTargetChangeListener = new TargetChangeNotificator.OnTargetChangeListener() {
        @Override
        public void targetChange(long target_id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCursor();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener with the same ALL_TARGETS key and class name used in onCreate, so it
        // stops receiving changes after the screen is gone.
        TargetChangeNotificator.removeListener(TargetChangeNotificator.ALL_TARGETS, getClass().getName());
        if (mAdapter.mCursor != null) mAdapter.mCursor.close();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmtargetlist);

        mDBTarget = DBTarget.getInstance(this);

        mTargetFilter = new TargetFilter();

        Intent intent = getIntent();
        mTargetFilter.parseIntent(intent);

        mTextTitle = findViewById(R.id.textView1);
        mTextTitle.setText(mTargetFilter.getTitle());

        mList = findViewById(R.id.lvList);
        mAdapter = new TargetCursorAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        TargetChangeNotificator.addListener(TargetChangeNotificator.ALL_TARGETS, getClass().getName(), mOnTargetChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requerying on every resume picks up edits made in TfrmTargetView after returning from
        // it.
        refreshCursor();
    }

    private void refreshCursor() {
        int agentId = mDBTarget.getAgentId();
        ArrayList<String> params = new ArrayList<>();
        // The current time is the first parameter because it binds the "date_target < ?" in the
        // SELECT list, which sets the expired flag. getWhereQuery appends its own parameters after
        // it, in the order of its placeholders.
        params.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // "WHERE 1" is always true, so the query returns every target when the filter adds no
        // conditions. Targets with no agent still appear with a placeholder name, through the LEFT
        // JOIN and IFNULL.
        String sql = "SELECT t.*, IFNULL(ts.name, '') AS target_status, date_target < ? AS `expired`, IFNULL(tc.`color`, '') AS `color`, IFNULL(a.name, '<Неопределено>') AS agent_name " +
                "FROM `target` t " +
                "LEFT JOIN `target_status` ts " +
                "ON ts.target_status_id = t.target_status_id " +
                "LEFT JOIN `target_color` tc " +
                "ON tc.target_color_id = t.target_color_id " +
                "LEFT JOIN `agent` a " +
                "ON a.agent_id = t.agent_id " +
                "WHERE 1" + mTargetFilter.getWhereQuery(params, agentId);

        mAdapter.setQuery(sql, params.toArray(new String[0]));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                onBackPressed();
                break;
            case R.id.add:
                Intent intent = new Intent();
                intent.putExtra("data", mTargetFilter.getData());
                intent.setClass(this, TfrmTargetView.class);
                startActivity(intent);
                break;
            case R.id.filter:
                intent = new Intent();
                intent.putExtra("data", mTargetFilter.getData());
                intent.setClass(this, TfrmTargetFilterConfig.class);
                startActivityForResult(intent, REQUEST_FILTER_CONFIG);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel or back on the filter screen keeps the current filter and list.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_FILTER_CONFIG:
                Bundle bundle = data.getBundleExtra("data");
                mTargetFilter.parseBundle(bundle);
                refreshCursor();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItem moves the adapter's single shared cursor to the row, so target_id must be read
        // before another getItem call.
        Cursor cursor = mAdapter.getItem(position);
        long targetId = cursor.getLong(cursor.getColumnIndex("target_id"));

        Intent intent = new Intent();
        intent.putExtra("target_id", targetId);
        intent.setClass(this, TfrmTargetView.class);

        startActivity(intent);

    }

    /**
     * Backs the list with one Cursor, replaced by each setQuery. Positions map directly to cursor
     * rows, and getItem returns that same cursor after moving it.
     */
    private class TargetCursorAdapter  extends BaseAdapter {

        private Cursor mCursor = null;

        public void setQuery(String query, String[] params) {
            if (mCursor != null) mCursor.close();
            mCursor = mDBTarget.rawQuery(query, params);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first query the list is empty rather than failing.
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public Cursor getItem(int position) {
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            Cursor cursor = getItem(position);
            // Row ids come from the target_id column, not from list positions.
            return cursor.getLong(cursor.getColumnIndex("target_id"));
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                // Recycled rows are reused and only rebound to the new cursor row.
                cv = new TargetListItem(TfrmTargetList.this);
            }

            ((TargetListItem) cv).setTarget(getItem(position));

            return cv;
        }

    }

}
