/*
 * Shows a client's sales-plan rows from the klient_plan table in a dialog grid. createInstance()
 * checks its inputs and runs the query once through hasRows(), returning null when there is
 * nothing to show; onCreateDialog() then builds an AlertDialog and binds that same cursor to the
 * grid.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class KlientPlanDialog extends DialogFragment {

    private Activity activity;
    private String mTitle = "План продаж";
    private Dialog mDialog = null;
    private String kklient = null;
    private String klientName;
    private Cursor mCursor = null;
    /**
     * Parallel arrays: column from[i] is shown in view to[i] of each row layout.
     */
    private String[] from = new String[] {"title", "plan", "fact", "saldo", "prim"};
    private int[] to = new int[] {R.id.title, R.id.plan, R.id.fact, R.id.saldo, R.id.prim};
    private GridView myGrid;
    private ListAdapter adapter;
    private SQLiteDatabase db;

    public KlientPlanDialog() {

    }

    /**
     * Fields are set directly on the new instance. Returns null for a blank code or name, or when
     * the client has no plan rows, in which case the cursor is closed here.
     */
    public static KlientPlanDialog createInstance(SQLiteDatabase db, String kklient, String klientName) {

        if (kklient == null || kklient.trim().equals("")) return null;
        if (klientName == null || klientName.trim().equals("")) return null;

        KlientPlanDialog dialog = new KlientPlanDialog();
        dialog.kklient = kklient;
        dialog.klientName = klientName;
        dialog.db = db;
        if (!dialog.hasRows()) {
            dialog.mCursor.close();
            return null;
        }
        return dialog;
    }

    /**
     * Queries only once and keeps the cursor for display; id is renamed _id because
     * SimpleCursorAdapter requires that column.
     */
    public boolean hasRows() {
        if (mCursor == null) {
            mCursor = db.rawQuery("select id as _id," +
                    "klientid," +
                    "title," +
                    "`plan`," +
                    "fact," +
                    "saldo," +
                    "prim from klient_plan where klientid=?", new String[]{kklient});
        }
        if (mCursor.getCount() > 0) return true;
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);

        LinearLayout view =
                (LinearLayout) View.inflate(getActivity(), R.layout.klient_plan_dialog, null);

        myGrid = (GridView) view.findViewById(R.id.gridimages);

        TextView tName = (TextView) view.findViewById(R.id.klient_name);
        tName.setText(klientName);

        builder.setView(view);

        builder.setNegativeButton("Закрыть", (dialog, id) -> dialog.cancel());

        mDialog = builder.create();

        // ShowData uses myGrid, so it must come after the layout is inflated.
        ShowData();

        return mDialog;
    }

    private void ShowData() {
        activity = getActivity();

        // The activity takes over the cursor's lifecycle and closes it along with itself.
        activity.startManagingCursor(mCursor);
        adapter = new SimpleCursorAdapter(activity, R.layout.row_klient_plan, mCursor, from, to);
        myGrid.setAdapter(adapter);
    }

}
