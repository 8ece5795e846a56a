/*
 * Keeps an in-memory text log, off until setLogState(true), which getLog() returns as one string
 * with a line per entry. Entries are stamped with date and time and, when given, the sender's
 * class name.
 */
package com.app.grismobileagent;

import java.util.ArrayList;

public class MyLog {

    private static ArrayList<String> mData = new ArrayList<>();
    private static boolean mState = false;

    public static void clear() {
        mData.clear();
    }

    public static void add(String line) {
        add(line, null);
    }


    public static void add(String line, Object sender) {
        if (!mState) return;

        // Trimmed in bulk: once the list passes 500 lines, the oldest are dropped until 100
        // remain, so 501 lines shrink to 100 and the new line makes 101.
        if (mData.size() > 500) {
            while (mData.size() > 100) {
                mData.remove(0);
            }
        }

        if (sender != null) {
            String c = sender.getClass().getName();
            line = c + " => " + line;
        }
        // The timestamp goes before the sender prefix, giving "time: Class => text".
        line = Main.getDateTimeYMDHIS() + ": " + line;
        mData.add(line);
    }

    public static String getLog() {
        StringBuilder strBuider = new StringBuilder();
        for (String line : mData) {
            strBuider.append(line + "\n");
        }

        return strBuider.toString();
    }

    public static void setLogState(boolean state) {
        mState = state;
    }

}
