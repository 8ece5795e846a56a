/*
 * Shows the task filter screen: a calendar, fixed counter buttons for task statuses, completed,
 * unread and today, and expandable groups of buttons built from the database. initButtons runs a
 * series of count queries through mDbTarget, sets the fixed buttons' counts and visibility, then
 * rebuilds the groups in mLlGroups. Every button click, and every calendar date click, opens
 * TfrmTargetList with one extra that names the filter. The activity registers with
 * TargetChangeNotificator in onCreate and unregisters in onDestroy, and each change notice
 * refreshes the calendar and reruns initButtons on the UI thread.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity itself handles calendar date clicks, plain button clicks and add-new clicks, so one
 * onClick serves both the layout buttons and the buttons built at run time.
 */
public class TfrmTargetFilter extends Activity implements CustomCalendarView.OnDateClickListener, View.OnClickListener, TargetFilterButton.OnAddNewClickListener {

    /**
     * Set in onCreate before initButtons first runs, and used for every count query there.
     */
    private DBTarget mDbTarget;
    private CustomCalendarView mCustomCalendarView;
    /**
     * Buttons taken from the layout; initButtons resets their counts and visibility each time it
     * runs.
     */
    private TargetFilterButton mTfbToday, mTfbWait, mTfbInWork, mTfbPause, mTfbForward, mTfbComplete, mTfbNotRead;
    /**
     * Container that initButtons empties and refills with Group views on every run.
     */
    private LinearLayout mLlGroups;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those calls find nothing.
        setContentView(R.layout.frmtargetfilter);
        mCustomCalendarView = findViewById(R.id.calendarView);
        mLlGroups = findViewById(R.id.llGroups);
        mTfbToday = findViewById(R.id.tfbToday);
        mTfbToday.setClickable(true);
        mTfbWait = findViewById(R.id.tfbWait);
        mTfbWait.setClickable(true);
        mTfbNotRead = findViewById(R.id.tfbNotRead);
        mTfbNotRead.setClickable(true);
        mTfbInWork = findViewById(R.id.tfbInWork);
        mTfbInWork.setClickable(true);
        mTfbPause = findViewById(R.id.tfbPause);
        mTfbPause.setClickable(true);
        mTfbForward = findViewById(R.id.tfbForward);
        mTfbForward.setClickable(true);
        mTfbComplete = findViewById(R.id.tfbComplete);
        mTfbComplete.setClickable(true);

        // Non-ASCII letters and punctuation in the pattern are not pattern letters, so they are
        // copied as literal text; the month abbreviation and weekday use the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("Сегодня: dd MMM, E");
        String tfbTitle = sdf.format(new Date());
        mTfbToday.setText(tfbTitle);

        // Only tfbToday also gets the add-new listener among the layout buttons; the other fixed
        // buttons get only the click listener.
        mTfbToday.setOnClickListener(this);
        mTfbToday.setOnAddNewClickListener(this);
        mTfbWait.setOnClickListener(this);
        mTfbNotRead.setOnClickListener(this);
        mTfbInWork.setOnClickListener(this);
        mTfbPause.setOnClickListener(this);
        mTfbForward.setOnClickListener(this);
        mTfbComplete.setOnClickListener(this);
        mCustomCalendarView.setOnDateClickListener(this);

        // Must come before initButtons, which reads the agent id and runs its queries through this
        // object.
        mDbTarget = DBTarget.getInstance(this);

        initButtons();

        // The key pair (ALL_TARGETS, class name) must match the one passed to removeListener in
        // onDestroy, or the listener stays registered after the activity is gone.
        TargetChangeNotificator.addListener(TargetChangeNotificator.ALL_TARGETS, getClass().getName(), mOnTargetChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TargetChangeNotificator.removeListener(TargetChangeNotificator.ALL_TARGETS, getClass().getName());
    }

    @Override
    public void onDateClick(Date date) {
        Intent intent = new Intent();
        intent.setClass(this, TfrmTargetList.class);
        intent.putExtra("time", date.getTime());
        startActivity(intent);
    }

    /**
     * Runs its queries in a fixed order: counts per status for tasks assigned to this agent,
     * completed, unread, today, then the assigned-by-me, color and tag groups. It is called from
     * onCreate and again on every change notice, so each part first resets what it shows.
     */
    private void initButtons() {

        // Every query binds this id as a string parameter.
        int agentId = mDbTarget.getAgentId();

        // This list is joined into the SQL text of each IN clause rather than bound, so it must
        // already be a valid comma-separated id list.
        String statusIdList = TargetHelper.getDefaultStatusIdList();

        //Задачи назначенные мне

        Cursor ownerTargetCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "target_status_id, " +
                        "COUNT(target_id) AS total " +
                        "FROM `target` " +
                        "WHERE " +
                        "target_status_id IN (" + statusIdList + ") " +
                        "AND agent_id = ? " +
                        "GROUP BY target_status_id",
                new String[] {
                        agentId + ""
                });

        // The query returns rows only for statuses that have tasks, so all four buttons are hidden
        // first. If the rows are (2, 4) and (6, 1), InWork shows 4, Forward shows 1, and Wait and
        // Pause stay hidden.
        mTfbWait.setVisibility(View.GONE);
        mTfbInWork.setVisibility(View.GONE);
        mTfbPause.setVisibility(View.GONE);
        mTfbForward.setVisibility(View.GONE);

        while (ownerTargetCursor.moveToNext()) {

            // Column 1 is the count and column 0 the status id, following the SELECT order.
            int totalCount = ownerTargetCursor.getInt(1);
            if(totalCount<=0) continue;

            int statusGroupId = ownerTargetCursor.getInt(0);

            // A status id from the list with no case here is counted by the query but shown on no
            // button.
            switch (statusGroupId) {
                case TargetHelper.STATUS_NEW:
                    mTfbWait.setVisibility(View.VISIBLE);
                    mTfbWait.setCount(totalCount);
                    break;
                case TargetHelper.STATUS_IN_WORK:
                    mTfbInWork.setVisibility(View.VISIBLE);
                    mTfbInWork.setCount(totalCount);
                    break;
                case TargetHelper.STATUS_PAUSED:
                    mTfbPause.setVisibility(View.VISIBLE);
                    mTfbPause.setCount(totalCount);
                    break;
                case TargetHelper.STATUS_FORWARD:
                    mTfbForward.setVisibility(View.VISIBLE);
                    mTfbForward.setCount(totalCount);
                    break;
            }
        }
        ownerTargetCursor.close();

        //Завершенные

        Cursor completeCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "COUNT(target_id) AS total " +
                        "FROM `target` " +
                        "WHERE " +
                        "target_status_id = 5 " +
                        "AND owner_id = ?",
                new String[]{agentId + ""});

        // Completed tasks are matched on status 5 and owner_id, not on agent_id as in the query
        // above.
        mTfbComplete.setVisibility(View.GONE);
        // COUNT yields one row even when nothing matches, so the button stays hidden on a count of
        // 0.
        if (completeCursor.moveToFirst()) {

            int totalCount = completeCursor.getInt(0);
            if (totalCount > 0) {
                mTfbComplete.setVisibility(View.VISIBLE);
                mTfbComplete.setCount(totalCount);
            }
        }
        completeCursor.close();

        //Непрочитанные

        Cursor notReadCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "COUNT(DISTINCT tn.target_id) AS total " +
                        "FROM `target_notification` tn " +
                        "INNER JOIN `target` t ON t.target_id = tn.target_id " +
                        "WHERE " +
                        "t.owner_id = ? " +
                        "OR t.agent_id = ?",
                new String[]{agentId + "", agentId + ""});

        // DISTINCT counts each task once, so a task with three notification rows adds 1; a task
        // counts if this agent is its owner or its agent.
        mTfbNotRead.setVisibility(View.GONE);
        if (notReadCursor.moveToFirst()) {

            int totalCount = notReadCursor.getInt(0);
            if (totalCount > 0) {
                mTfbNotRead.setVisibility(View.VISIBLE);
                mTfbNotRead.setCount(totalCount);
            }
        }
        notReadCursor.close();

        //Сегодня

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The bounds are strings compared with date_target as text, so only rows stored in the
        // same "yyyy-MM-dd HH:mm:ss" form fall correctly between "D 00:00:00" and "D 23:59:59" for
        // today's date D.
        String date = sdf.format(new Date());

        String timeStart = date + " 00:00:00";
        String timeEnd = date + " 23:59:59";

        // This count has no owner or agent condition, so it covers every task dated today.
        Cursor todayCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "COUNT(target_id) AS total " +
                        "FROM `target` " +
                        "WHERE date_target >= ? AND date_target <= ?",
                new String[] {
                        timeStart,
                        timeEnd
                });

        // Unlike the other counts, the Today button is never hidden and shows 0 when nothing
        // matches.
        todayCursor.moveToFirst();
        int totalToday = todayCursor.getInt(0);
        mTfbToday.setCount(totalToday);
        todayCursor.close();

        //Поручено мной

        Cursor agentCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "t.agent_id, " +
                        "a.name AS agent_name, " +
                        "COUNT(t.target_id) AS total " +
                        "FROM `target` t " +
                        "LEFT JOIN agent a ON a.agent_id = t.agent_id " +
                        "WHERE " +
                        "t.owner_id = ? AND t.agent_id <> ? " +
                        "AND t.target_status_id IN (" + statusIdList + ") " +
                        "GROUP BY t.agent_id",
                new String[]{agentId + "", agentId + ""});

        // Records whether a group has already been added, so only the first group shown stays
        // expanded and later ones start collapsed.
        boolean isGroupShowed = false;

        // Without this, each rerun after a change notice would append a second copy of every
        // group.
        mLlGroups.removeAllViews();
        // A group is built only when the query returned rows, so an empty section adds no header.
        if (agentCursor.getCount() > 0) {

            Group groupAgent = new Group("Поручено мной", 1);
            while (agentCursor.moveToNext()) {

                // The id is read as a string because it becomes the value of an intent extra.
                String agentIdLoop = agentCursor.getString(0);
                String agentName = agentCursor.getString(1);
                int totalCount = agentCursor.getInt(2);

                // The LEFT JOIN gives a null name when no agent row matches, so the button then
                // shows the raw agent id.
                if (agentName == null || agentName.isEmpty()) {
                    agentName = agentIdLoop;
                }

                TargetFilterButton tfb = new TargetFilterButton(this);
                tfb.setCount(totalCount);
                tfb.setText(agentName);
                tfb.setDrawableIcon(R.drawable.icon_task_person_blue);
                tfb.setOnClickListener(this);
                // onClick's default branch turns this key/value pair into an intent extra, e.g.
                // {"agent_id", "17"} opens the list with agent_id = "17".
                tfb.setTag(new String[]{"agent_id", agentIdLoop});
                tfb.setOnAddNewClickListener(this);
                tfb.setClickable(true);

                groupAgent.add(tfb);
            }

            // getView adds the buttons collected so far to its layout, so it must run after the
            // loop has filled the group.
            mLlGroups.addView(groupAgent.getView());
            isGroupShowed = true;
        }

        agentCursor.close();

        //Цвета

        Cursor colorCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "t.target_color_id, " +
                        "tc.`name`, " +
                        "tc.`color`, " +
                        "COUNT(t.target_id) AS total " +
                        "FROM `target` t " +
                        "INNER JOIN target_color tc ON tc.target_color_id = t.target_color_id " +
                        "WHERE (t.owner_id = ? OR t.agent_id = ?) " +
                        "AND t.target_status_id IN (" + statusIdList + ") " +
                        "GROUP BY t.target_color_id",
                new String[]{agentId + "", agentId + ""});

        // Groups by color, counting tasks this agent owns or is assigned, limited to the default
        // status list.
        if (colorCursor.getCount() > 0) {


            Group groupColor = new Group("Цвета", 1);
            while (colorCursor.moveToNext()) {

                String colorIdLoop = colorCursor.getString(0);
                String name = colorCursor.getString(1);
                String color = colorCursor.getString(2);
                int totalCount = colorCursor.getInt(3);

                TargetFilterButton tfb = new TargetFilterButton(this);
                tfb.setCount(totalCount);
                tfb.setText(name);
                tfb.setTextColor(color);
                tfb.setDrawableIcon(null);
                tfb.setOnClickListener(this);
                tfb.setTag(new String[]{"target_color_id", colorIdLoop});
                tfb.setOnAddNewClickListener(this);
                tfb.setClickable(true);

                groupColor.add(tfb);
            }

            mLlGroups.addView(groupColor.getView());
            // Collapsed only when an earlier group is already shown; the flag is then set so the
            // tag group also starts collapsed.
            if(isGroupShowed){
                groupColor.collapse();
            }
            isGroupShowed = true;
        }
        colorCursor.close();

        //Метки

        Cursor tagCursor = mDbTarget.rawQuery("" +
                        "SELECT " +
                        "t.target_tag_id, " +
                        "tt.`name`, " +
                        "COUNT(t.target_id) AS total " +
                        "FROM `target` t " +
                        "INNER JOIN target_tag tt ON tt.target_tag_id = t.target_tag_id " +
                        "WHERE (t.owner_id = ? OR t.agent_id = ?) " +
                        "AND t.target_status_id IN (" + statusIdList + ") " +
                        "GROUP BY t.target_tag_id",
                new String[]{agentId + "", agentId + ""});

        if (tagCursor.getCount() > 0) {

            Group group = new Group("Метки", 1);
            while (tagCursor.moveToNext()) {

                String idLoop = tagCursor.getString(0);
                String name = tagCursor.getString(1);
                int totalCount = tagCursor.getInt(2);
                // Tags with no drawable (id 0) are skipped. The group is still added because the
                // check above counts cursor rows, not buttons.
                int iconId = TargetHelper.getTagDrawableId(tagCursor.getInt(0));
                if(iconId == 0) continue;

                TargetFilterButton tfb = new TargetFilterButton(this);
                tfb.setCount(totalCount);
                tfb.setText(name);
                tfb.setDrawableIcon(iconId);
                tfb.setOnClickListener(this);
                tfb.setTag(new String[]{"target_tag_id", idLoop});
                tfb.setOnAddNewClickListener(this);
                tfb.setClickable(true);

                group.add(tfb);

            }

            mLlGroups.addView(group.getView());
            // Tags are the last section, so the flag does not need updating afterwards.
            if(isGroupShowed){
                group.collapse();
            }
        }
        tagCursor.close();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.add:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetView.class);
                startActivity(intent);
                break;
            }
            case R.id.tfbToday:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("time", new Date().getTime());
                startActivity(intent);
                break;
            }
            case R.id.tfbWait:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("target_status_id", "1");
                startActivity(intent);
                break;
            }
            case R.id.tfbInWork:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("target_status_id", "2");
                startActivity(intent);
                break;
            }
            case R.id.tfbPause:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("target_status_id", "3");
                startActivity(intent);
                break;
            }
            case R.id.tfbForward:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("target_status_id", "6");
                startActivity(intent);
                break;
            }
            case R.id.tfbComplete:
            {
                Intent intent = new Intent();
                intent.setClass(this, TfrmTargetList.class);
                intent.putExtra("target_status_id", "5");
                startActivity(intent);
                break;
            }
            case R.id.exit:
            {
                onBackPressed();
                break;
            }
            default:{

                // Only the run-time buttons carry a tag here; an untagged view with an unmatched
                // id does nothing.
                Object tag = view.getTag();
                if(tag == null) return;

                if(tag instanceof String[]) {

                    String[] tagArray = (String[]) tag;
                    // The array is read as {extra name, extra value}; other lengths are ignored.
                    if (tagArray.length == 2) {

                        Intent intent = new Intent();
                        intent.setClass(this, TfrmTargetList.class);
                        intent.putExtra(tagArray[0], tagArray[1]);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onAddNewClick(View clickedButton) {
    }

    /**
     * The changed task id is ignored; any change rebuilds the whole screen.
     */
    private TargetChangeNotificator.OnTargetChangeListener mOnTargetChangeListener = new TargetChangeNotificator.OnTargetChangeListener() {
        @Override
        public void targetChange(long id) {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
            // view updates below always happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCustomCalendarView.updateCalendar();
                    initButtons();
                }
            });
        }
    };

    /**
     * Holds its buttons as list items until getView places them under a header that toggles the
     * item list with a height animation. Only one animation runs at a time.
     */
    private class Group extends ArrayList<TargetFilterButton> implements View.OnClickListener, Animation.AnimationListener {

        private String mName;
        /**
         * Stored and returned by getGroupId; every group built here passes 1.
         */
        private long mGroupId;
        /**
         * Starts true to match the expanded icon that getView sets.
         */
        private boolean mExpanded = true;
        private View mIconView;
        private LinearLayout mLlItems;
        /**
         * Non-null while an animation runs; expand and collapse return early until onAnimationEnd
         * clears it.
         */
        private Animation mAnimation = null;

        public Group(String name, long groupId){

            mName = name;
            mGroupId = groupId;
        }

        public String getGroupName(){
            return mName;
        }

        public long getGroupId(){
            return mGroupId;
        }

        /**
         * Inflates a new view on each call and reassigns mIconView and mLlItems, so expand and
         * collapse act on the most recent view and need getView to have run first.
         */
        public View getView(){

            View view = View.inflate(TfrmTargetFilter.this, R.layout.target_filter_expandable_view, null);

            TextView tvText = view.findViewById(R.id.text);
            tvText.setText(mName);

            mIconView = view.findViewById(R.id.icon);
            mIconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_expanded));

            mLlItems = view.findViewById(R.id.llItems);

            RelativeLayout rlTrigger = view.findViewById(R.id.rlTrigger);
            // A tap anywhere on the header row calls this group's onClick, which toggles by
            // mExpanded.
            rlTrigger.setOnClickListener(this);

            for (TargetFilterButton targetFilterButton : this){
                mLlItems.addView(targetFilterButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            return view;
        }

        @Override
        public void onClick(View view) {

            if(mExpanded){
                collapse();
            }else{
                expand();
            }
        }

        public void expand(){

            if(mAnimation != null) return;

            mIconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_expanded));
            mExpanded = true;

            mLlItems.measure(View.MeasureSpec.makeMeasureSpec(((View) mLlItems.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The measured full height is the height the animation grows to.
            final int targetHeight = mLlItems.getMeasuredHeight();

            // The list starts at 1 pixel and is made visible, since collapse left it GONE with its
            // last height.
            mLlItems.getLayoutParams().height = 1;
            mLlItems.setVisibility(View.VISIBLE);

            mAnimation = new Animation(){
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // At the end the height goes back to WRAP_CONTENT so later changes are not
                    // clipped; with targetHeight 300, halfway gives 150.
                    mLlItems.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
                    mLlItems.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            mAnimation.setAnimationListener(this);

            // Duration is the height in dp taken as milliseconds: 300 px at density 2 gives 150
            // ms.
            mAnimation.setDuration((int) (targetHeight / mLlItems.getContext().getResources().getDisplayMetrics().density));
            mLlItems.startAnimation(mAnimation);
        }

        public void collapse(){

            if(mAnimation != null) return;

            mIconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_collapsed));
            mExpanded = false;

            // Shrinks from the last measured height of the item list.
            final int initialHeight = mLlItems.getMeasuredHeight();

            mAnimation = new Animation(){
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // On the last frame the list is hidden rather than set to height 0; expand
                    // resets the height before showing it again.
                    if(interpolatedTime == 1){
                        mLlItems.setVisibility(View.GONE);
                    }else{
                        mLlItems.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        mLlItems.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            mAnimation.setAnimationListener(this);

            mAnimation.setDuration((int) (initialHeight / mLlItems.getContext().getResources().getDisplayMetrics().density));
            mLlItems.startAnimation(mAnimation);
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Clearing this lets the next header tap start a new animation.
            mAnimation = null;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
 }
