/*
 * Static query helper that returns a cursor over every currency row, with rows flagged ismain
 * first and the rest ordered by name; the caller owns and closes the cursor.
 */
package com.app.grismobileagent.repositories;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CurrencyRepository {

    private CurrencyRepository() {

    }

    public static Cursor getAllCurrencies(SQLiteDatabase database) {

        String sql = "SELECT * FROM currencies ORDER BY ismain DESC, name ASC";
        return database.rawQuery(sql, null);
    }
}
