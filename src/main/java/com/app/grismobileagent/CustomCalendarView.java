/*
 * Shows a month as a 6×7 grid of dates starting on Monday, with previous, next and reset buttons
 * and a title of month name and year. updateCalendar rebuilds the date list from the shared
 * Calendar currentDate and asks the database which days in that range have targets. It hands both
 * to CalendarAdapter and refreshes the grid. Grid taps and the reset button move currentDate and
 * the adapter's selection, redraw, then report the date to an optional OnDateClickListener.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class CustomCalendarView extends LinearLayout implements View.OnClickListener {

    // internal components
    LinearLayout header;
    ImageButton btnPrev;
    ImageButton btnNext;
    ImageButton btnReset;
    TextView txtDisplayDate;
    GridView gridView;

    CalendarAdapter mCalendarAdapter;
    ArrayList<Date> mCells = new ArrayList<>();

    /**
     * Field initializers run after the LinearLayout constructor, so getContext already returns the
     * context here.
     */
    DBTarget mDbTarget = DBTarget.getInstance(getContext());
    /**
     * Six weeks of seven days is enough for any month, whatever weekday it starts on.
     */
    int DAYS_COUNT = 42; // number of cells

    /**
     * Month names are indexed 0 to 11 like Calendar.MONTH; mMonths2 holds the same months in
     * genitive form.
     */
    private static final String[] mMonths = {
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    };
    private static final String[] mMonths2 = {
        "Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"
    };

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting a cell also moves currentDate to it, so tapping a grey day from a
            // neighboring month switches the grid to that month before the listener is told.
            Date d = mCalendarAdapter.getItem(position);
            mCalendarAdapter.setSelectedDate(d);
            currentDate.setTime(d);
            updateCalendar();
            onDateClick(d);
        }
    };

    public interface OnDateClickListener {
        void onDateClick(Date date);
    }
    OnDateClickListener mOnDateClickListener = null;

    // calendar instance to manipulate the current month
    Calendar currentDate;

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // currentDate must be set before initControl, because the adapter keeps this same Calendar
        // to decide which cells belong to the shown month.
        currentDate = Calendar.getInstance();

        initControl(context, attrs);
        updateCalendar();
    }

    private void assignUiElements() {
        header = (LinearLayout)findViewById(R.id.calendar_header);
        btnPrev = (ImageButton)findViewById(R.id.calendar_prev_button);
        btnNext = (ImageButton)findViewById(R.id.calendar_next_button);
        btnReset = (ImageButton)findViewById(R.id.calendar_reset_button);

        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnReset.setOnClickListener(this);

        txtDisplayDate = (TextView)findViewById(R.id.date_display_date);
        gridView = (GridView) findViewById(R.id.calendar_grid);
    }

    private void initControl(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calendar_layout, this);
        assignUiElements();

        // The adapter receives mCells itself, so updateCalendar refills this list and only needs
        // notifyDataSetChanged.
        mCalendarAdapter = new CalendarAdapter(getContext(), currentDate, mCells);
        gridView.setAdapter(mCalendarAdapter);

        gridView.setOnItemClickListener(mOnItemClickListener);
    }

    public void updateCalendar() {
        mCells.clear();

        // fill cells (7 columns X 6 rows), weeks start on Monday
        Calendar calendar = (Calendar)currentDate.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this steps back to the Monday on or
        // before the 1st. If the 1st is a Wednesday (4), it goes (4+5)%7=2 days back; a Sunday (1)
        // goes 6 days back; a Monday stays put.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        // After the loop, d0 is the first cell and d1 is the day after the last cell, 42 days
        // after d0.
        Date d0 = calendar.getTime(), d1 = calendar.getTime();

        while (mCells.size() < DAYS_COUNT) {
            mCells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            d1 = calendar.getTime();
        }

        TargetFilter filter = new TargetFilter();
        Bundle arg = new Bundle();
        arg.putLong("date_from", d0.getTime());
        arg.putLong("date_to", d1.getTime());
        filter.parseBundle(arg);

        ArrayList<String> whereArgs = new ArrayList<String>();
        // WHERE 1 is always true, so the filter's clauses can simply be appended; the filter also
        // fills whereArgs with their parameters.
        String sql = "SELECT DATE(t.date_target) AS date_target FROM `target` t WHERE 1" + filter.getWhereQuery(whereArgs, mDbTarget.getAgentId());
        // Grouping by day yields one row per date that has targets, in the "yyyy-MM-dd" form
        // SQLite's DATE() returns.
        sql += " GROUP BY DATE(t.date_target)";
        Cursor cur = mDbTarget.rawQuery(sql, whereArgs.toArray(new String[]{}));
        HashSet<Date> targetDays = new HashSet<Date>();
        while (cur.moveToNext()) {
            // Midnight is appended so the day string fits a date-time parser; rows it cannot parse
            // are skipped.
            Date d = TargetHelper.parseDateTime(cur.getString(0) + " 00:00:00");
            if (d != null)
                targetDays.add(d);
        }
        cur.close();
        mCalendarAdapter.setEventDays(targetDays);

        mCalendarAdapter.notifyDataSetChanged();

        String txt = getMonth(currentDate.get(Calendar.MONTH)) + ' ' + currentDate.get(Calendar.YEAR);
        txtDisplayDate.setText(txt);
    }

    public static String getMonth(int monthId) {
        // A monthId outside 0..11 throws ArrayIndexOutOfBoundsException.
        return mMonths[monthId];
    }
    public static String getMonth2(int monthId) {
        return mMonths2[monthId];
    }

    @Override
    public void onClick(View v) {
        if (v == btnPrev) {
            // Calendar.add clamps the day to the new month's length, e.g. 31 March minus one month
            // gives 28 or 29 February.
            currentDate.add(Calendar.MONTH, -1);
        }
        else if (v == btnNext) {
            currentDate.add(Calendar.MONTH, +1);
        }
        else if (v == btnReset) {
            // Reset shows today's month, selects today and reports it, like tapping today's cell.
            Date d = new Date();
            currentDate.setTime(d);
            mCalendarAdapter.setSelectedDate(d);
            onDateClick(d);
        }

        // The calendar is redrawn for every click, including clicks from views other than the
        // three buttons.
        updateCalendar();
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        mOnDateClickListener = listener;
    }

    private void onDateClick(Date d) {
        if (mOnDateClickListener != null)
            mOnDateClickListener.onDateClick(d);
    }
}
