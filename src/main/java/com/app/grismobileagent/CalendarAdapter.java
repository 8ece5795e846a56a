/*
 * Supplies one view per date for the month grid. Each cell shows its day number, with grey text
 * when the date falls outside the displayed month. Its background depends on whether the day has
 * events, is selected, or is today. The host view passes in the list of dates and a Calendar for
 * the displayed month. setEventDays and setSelectedDate change what the next redraw shows, and
 * getView hands drawing to a per-view holder that reads the adapter's shared calendars.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class CalendarAdapter extends ArrayAdapter<Date> {

    // days with events
    private HashSet<String> mEventDays = new HashSet<>();

    // for view inflation
    private LayoutInflater inflater;

    public CalendarAdapter(Context context, Calendar calendarCurrentMonth, ArrayList<Date> monthCells) {
        super(context, R.layout.custom_calendar_day, monthCells);

        // Kept by reference, so when the caller moves this Calendar to another month, the next
        // redraw colors cells against that month without a setter.
        this.mCalendarCurrentMonth = calendarCurrentMonth;
        // Field initializers run before the constructor body, so this Calendar already exists
        // although it is declared further down; the selection starts at the current moment.
        mCalendarSelected.setTime(new Date());
        inflater = LayoutInflater.from(context);
    }

    static private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Replaces the whole set: null leaves it empty, and two Dates on the same day collapse into
     * one key, e.g. 10:00 and 18:30 of one day both become the same string.
     */
    public void setEventDays(HashSet<Date> eventDays) {
        mEventDays.clear();
        if (eventDays != null) {
            for (Date date : eventDays) {
                String x = fmt.format(date);
                if (!mEventDays.contains(x))
                    mEventDays.add(x);
            }
        }
    }

    public void setSelectedDate(Date date) {
        mCalendarSelected.setTime(date);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDate and mCalendar are reused across calls, so each call overwrites them before the
        // holder reads mCalendar.
        mDate = getItem(position);
        mCalendar.setTime(mDate);

        // Today is re-read for every cell, so after midnight the highlight moves to the new day on
        // the next redraw.
        Date today = new Date();
        mCalendarToday.setTime(today);
        CalendarItemViewHolder inst = null;
        // A recycled view keeps its holder in the tag, which avoids a new inflate and view lookup
        // per cell.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_calendar_day, parent, false);
            inst = new CalendarItemViewHolder(convertView);
            convertView.setTag(inst);
        } else {
            inst = (CalendarItemViewHolder) convertView.getTag();
        }

        inst.init(mCalendar);
        return convertView;
    }

    private Calendar mCalendarCurrentMonth;
    private Calendar mCalendarToday = Calendar.getInstance();
    private Calendar mCalendarSelected = Calendar.getInstance();
    private Date mDate;
    private Calendar mCalendar = Calendar.getInstance();

    private static final int outOfMonthColor = Color.parseColor("#555555");

    private class CalendarItemViewHolder {

        private View mView;
        private TextView mText;

        public CalendarItemViewHolder(View v) {
            mView = v;
            mText = (TextView) mView.findViewById(R.id.text);
        }

        public void init(Calendar calendar) {
            // Matches below compare the day of the year together with the year, so the same date
            // in another year never matches.
            int displayYearDay = calendar.get(Calendar.DAY_OF_YEAR);
            int displayMonth = calendar.get(Calendar.MONTH);
            int displayYear = calendar.get(Calendar.YEAR);

            int mText_bg = R.drawable.calendar_date;

            // reset
            mText.setTypeface(null, Typeface.NORMAL);
            // Color and text are set on every bind because a recycled view still carries the color
            // and number of the date it showed before.
            mText.setTextColor(Color.WHITE);
            mText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

            // Month and year are both compared, so the same month of another year counts as
            // outside.
            boolean isCurrentMonth =
                    (displayMonth == mCalendarCurrentMonth.get(Calendar.MONTH) &&
                            displayYear == mCalendarCurrentMonth.get(Calendar.YEAR));

            // out of current month day
            if (!isCurrentMonth) {
                mText.setTextColor(outOfMonthColor);
            }

            String x = fmt.format(calendar.getTime());
            boolean hasEvents = mEventDays.contains(x);
            if (hasEvents) {
                mText_bg = R.drawable.calendar_date_i;
            }
            // selected day that is also today
            if ( displayYearDay == mCalendarSelected.get(Calendar.DAY_OF_YEAR) &&
                    displayYear == mCalendarSelected.get(Calendar.YEAR) &&
                    displayYearDay == mCalendarToday.get(Calendar.DAY_OF_YEAR) &&
                    displayYear == mCalendarToday.get(Calendar.YEAR)) {
                // The checks run from most to least specific: a day that is both selected and
                // today takes this look, otherwise selected, otherwise today. In each case, events
                // pick the variant ending in _i; for example, today selected with events gives
                // calendar_date_current_active_i.
                mText_bg = hasEvents ? R.drawable.calendar_date_current_active_i : R.drawable.calendar_date_current_active;
            }
            // selected day
            else if ( displayYearDay == mCalendarSelected.get(Calendar.DAY_OF_YEAR) &&
                    displayYear == mCalendarSelected.get(Calendar.YEAR)) {
                mText_bg = hasEvents ? R.drawable.calendar_date_active_i : R.drawable.calendar_date_active;
            }
            // current day
            else if ( displayYearDay == mCalendarToday.get(Calendar.DAY_OF_YEAR) &&
                    displayYear == mCalendarToday.get(Calendar.YEAR)) {
                mText_bg = hasEvents ? R.drawable.calendar_date_current_i : R.drawable.calendar_date_current;
            }

            // The background is applied once, after all rules, so the rule chosen by the branches
            // above is the only one shown.
            mText.setBackgroundResource(mText_bg);

        }
    }
}
