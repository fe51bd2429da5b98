/*
 * Stand-in for LitePal's LitePalSupport (org.litepal, which no registry serves): the base class
 * of the app's database models. See org.litepal.LitePal for how a model maps to its table.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

public class LitePalSupport {

    /**
     * Inserts this object as a new row, or updates its row when it was saved before (its id
     * is set and the row exists). A new row's id is written back into the model's id field.
     * Returns false when the database refuses the row (e.g. a UNIQUE column clash).
     */
    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase(getClass());
        String table = LitePal.tableName(getClass());
        long id = LitePal.getId(this);
        ContentValues values = LitePal.toValues(this);
        if (id > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
            return true;
        }
        long newId = db.insert(table, null, values);
        if (newId == -1) {
            return false;
        }
        LitePal.setId(this, newId);
        return true;
    }

    /**
     * Writes every column of this object into the row with the given id; returns the number of
     * rows changed (0 or 1).
     */
    public int update(long id) {
        SQLiteDatabase db = LitePal.getDatabase(getClass());
        return db.update(LitePal.tableName(getClass()), LitePal.toValues(this), "id = ?", new String[]{String.valueOf(id)});
    }
}
