/*
 * Holds the criteria for a list of tasks: a single day, a date range, and agent, owner, status,
 * color and tag id lists. It converts them to and from a Bundle or Intent, a screen title, and an
 * SQL WHERE fragment with bound arguments. Dates travel as epoch milliseconds and id lists as
 * comma-separated strings under the PARAM_ keys. getData writes only the values that are set, and
 * the parse methods fill missing or empty strings with the defaults that clear uses. getWhereQuery
 * appends a condition for each set field and pushes the values into args in the same order as its
 * placeholders.
 */
package com.app.grismobileagent;

import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TargetFilter {
    public static final String PARAM_TIME              = "time";
    public static final String PARAM_DATE_FROM         = "date_from";
    public static final String PARAM_DATE_TO           = "date_to";
    public static final String PARAM_AGENT_ID          = "agent_id";
    public static final String PARAM_OWNER_ID          = "owner_id";
    public static final String PARAM_TARGET_STATUS_ID  = "target_status_id";
    public static final String PARAM_TARGET_COLOR_ID   = "target_color_id";
    public static final String PARAM_TARGET_TAG_ID     = "target_tag_id";

    /**
     * A null date adds no condition for that field.
     */
    private Date   mDate=null;
    private Date   mDateFrom = null;
    private Date   mDateTo = null;
    private String mAgentId = "";
    private String mOwnerId = "";
    /**
     * Starts with the default status list, as clear sets it.
     */
    private String mTargetStatusId = TargetHelper.getDefaultStatusIdList();
    private String mTargetColorId = "";
    private String mTargetTagId = "";

    /**
     * Null dates and empty strings are left out of the Bundle, so a reader sees them as absent and
     * falls back to defaults.
     */
    public Bundle getData(){
        Bundle data = new Bundle();

        if (mDate != null){
            data.putLong(PARAM_TIME, mDate.getTime());
        }

        if (mDateFrom != null){
            data.putLong(PARAM_DATE_FROM, mDateFrom.getTime());
        }

        if (mDateTo != null){
            data.putLong(PARAM_DATE_TO, mDateTo.getTime());
        }

        if (!mAgentId.isEmpty()){
            data.putString(PARAM_AGENT_ID, mAgentId);
        }

        if (!mOwnerId.isEmpty()){
            data.putString(PARAM_OWNER_ID, mOwnerId);
        }

        if (!mTargetStatusId.isEmpty()){
            data.putString(PARAM_TARGET_STATUS_ID, mTargetStatusId);
        }

        if (!mTargetColorId.isEmpty()){
            data.putString(PARAM_TARGET_COLOR_ID, mTargetColorId);
        }

        if (!mTargetTagId.isEmpty()){
            data.putString(PARAM_TARGET_TAG_ID, mTargetTagId);
        }
        return data;
    }

    /**
     * A null Bundle leaves the filter untouched. Otherwise clear runs first, so every field is
     * either read from data or reset.
     */
    public void parseBundle(Bundle data) {
        if (data == null) return;

        clear();

        try {
            long time = data.getLong(PARAM_TIME, 0);
            // A time of 0 or below counts as unset, so a date at or before the epoch is not
            // restored.
            if (time > 0){
                mDate = new Date();
                mDate.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            long time = data.getLong(PARAM_DATE_FROM, 0);
            if (time > 0){
                mDateFrom = new Date();
                mDateFrom.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            long time = data.getLong(PARAM_DATE_TO, 0);
            if (time > 0){
                mDateTo = new Date();
                mDateTo.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // A missing or empty string takes the same default that clear sets.
        mAgentId = getExtra(data, PARAM_AGENT_ID, "");
        mOwnerId = getExtra(data, PARAM_OWNER_ID, "");
        mTargetStatusId = getExtra(data, PARAM_TARGET_STATUS_ID, TargetHelper.getDefaultStatusIdList());
        mTargetColorId = getExtra(data, PARAM_TARGET_COLOR_ID, "");
        mTargetTagId = getExtra(data, PARAM_TARGET_TAG_ID, "");
    }

    public void clear() {
        mDate=null;
        mDateFrom = null;
        mDateTo = null;
        mAgentId = "";
        mOwnerId= "";
        mTargetStatusId = TargetHelper.getDefaultStatusIdList();
        mTargetColorId = "";
        mTargetTagId = "";
    }

    /**
     * Unlike parseBundle, this does not call clear. A date absent from the intent keeps its
     * current value, while every string field is overwritten, falling back to its default.
     */
    public void parseIntent(Intent data) {

        try {
            long time = data.getLongExtra(PARAM_TIME, 0);
            if (time > 0){
                mDate = new Date();
                mDate.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            long time = data.getLongExtra(PARAM_DATE_FROM, 0);
            if (time > 0){
                mDateFrom = new Date();
                mDateFrom.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            long time = data.getLongExtra(PARAM_DATE_TO, 0);
            if (time > 0){
                mDateTo = new Date();
                mDateTo.setTime(time);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        mAgentId = getExtra(data, PARAM_AGENT_ID, "");
        mOwnerId = getExtra(data, PARAM_OWNER_ID, "");
        mTargetStatusId = getExtra(data, PARAM_TARGET_STATUS_ID, TargetHelper.getDefaultStatusIdList());
        mTargetColorId = getExtra(data, PARAM_TARGET_COLOR_ID, "");
        mTargetTagId = getExtra(data, PARAM_TARGET_TAG_ID, "");
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public String getAgentId() {
        return mAgentId;
    }

    public void setAgentId(String agentId) {
        this.mAgentId = agentId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
    }

    public String getTargetStatusId() {
        return mTargetStatusId;
    }

    public void setTargetStatusId(String targetStatusId) {
        this.mTargetStatusId = targetStatusId;
    }

    public String getTargetColorId() {
        return mTargetColorId;
    }

    public void setTargetColorId(String targetColorId) {
        this.mTargetColorId = targetColorId;
    }

    public String getTargetTagId() {
        return mTargetTagId;
    }

    public void setTargetTagId(String targetTagId) {
        this.mTargetTagId = targetTagId;
    }

    /**
     * Returns defaultValue when the extra is missing or empty, or when reading it throws. For
     * example, an absent status extra yields the default status list.
     */
    private static String getExtra(Intent data, String name, String defaultValue) {
        String value = null;
        try {
            value = data.getStringExtra(name);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (value == null || value.isEmpty()) value = defaultValue;
        return value;
    }

    private static String getExtra(Bundle data, String name, String defaultValue) {
        String value = null;
        try {
            value = data.getString(name);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (value == null || value.isEmpty()) value = defaultValue;
        return value;
    }

    /**
     * Letters outside A–Z and a–z are not pattern letters in SimpleDateFormat, so the Cyrillic
     * words are copied as literal text. They are followed by the day, full month name, year and
     * weekday, formatted in the default locale.
     */
    public String getTitle(){
        String title = "Журнал задач";
        if (mDate != null){
            SimpleDateFormat format = new SimpleDateFormat("Журнал задач, dd MMMM yyyy, E");
            title = format.format(mDate);
        }
        return title;
    }

    /**
     * Every condition starts with " AND", so the result is meant to follow an existing condition,
     * and args gets one value per "?" in order. With mAgentId "5, 7", userId 3, no dates, and
     * empty status, color and tag, the result is " AND t.agent_id IN (?,?) AND t.owner_id = ?"
     * with args "5", "7", "3".
     */
    public String getWhereQuery(ArrayList<String> args, int userId) {
        String where = "";

        if (mDate != null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            where += " AND t.date_target >= ? AND t.date_target <= ?";
            // The day becomes its first and last second in yyyy-MM-dd HH:mm:ss text form, bounding
            // the whole day inclusively.
            args.add(format.format(mDate) + " 00:00:00");
            args.add(format.format(mDate) + " 23:59:59");
        }

        if (mDateFrom != null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            where += " AND t.date_target >= ?";
            args.add(format.format(mDateFrom) + " 00:00:00");
        }

        if (mDateTo != null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            where += " AND t.date_target <= ?";
            args.add(format.format(mDateTo) + " 23:59:59");
        }

        // The agent filter takes precedence over the owner filter. With neither set, tasks where
        // the user is either agent or owner are selected.
        if (!mAgentId.isEmpty()){
            // Only an exact match with the user id counts, so a list such as "3,5" takes the other
            // branch and also requires the user to be the owner.
            if (mAgentId.equals("" + userId)){
                where += " AND t.agent_id IN (" + addListArgs(mAgentId, args) + ")";
            } else {
                where += " AND t.agent_id IN (" + addListArgs(mAgentId, args) + ") AND t.owner_id = ?";
                args.add("" + userId);
            }
        } else if (!mOwnerId.isEmpty()){
            where += " AND t.owner_id IN (" + addListArgs(mOwnerId, args) + ")";
        } else {
            where += " AND (t.agent_id = ? OR t.owner_id = ?)";
            args.add("" + userId);
            args.add("" + userId);
        }

        // clear and the parse methods replace an empty value with the default list, so only
        // setTargetStatusId with an empty string skips this condition.
        if (!mTargetStatusId.isEmpty()){
            where += " AND t.target_status_id IN (" + addListArgs(mTargetStatusId, args) + ")";
        }

        if (!mTargetColorId.isEmpty()){
            where += " AND t.target_color_id IN (" + addListArgs(mTargetColorId, args) + ")";
        }

        if (!mTargetTagId.isEmpty()){
            where += " AND t.target_tag_id IN (" + addListArgs(mTargetTagId, args) + ")";
        }

        return where;
    }

    /**
     * Splits on commas, drops items that are blank after trimming, and adds one placeholder and
     * one argument per kept item. For example, " 4, ,9" gives "?,?" and adds "4" and "9".
     */
    private static String addListArgs(String list, ArrayList<String> args) {
        StringBuilder placeholders = new StringBuilder();
        for (String item : list.split(",")) {
            String value = item.trim();
            if (value.isEmpty()) continue;
            if (placeholders.length() > 0) placeholders.append(",");
            placeholders.append("?");
            args.add(value);
        }
        return placeholders.toString();
    }
}
