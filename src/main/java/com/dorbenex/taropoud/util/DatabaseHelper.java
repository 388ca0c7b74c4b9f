/*
 * Keeps the fetched places in one SQLite table of id, title, parent and type. insertPosition fills
 * it, and the table is read back as positionModel lists either by type province or by parent id.
 */
package com.dorbenex.taropoud.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbenex.taropoud.models.positionModel;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "positions";

    public DatabaseHelper(Context context) {
        super(context, "taropoud.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (id, type) lets the same id appear under different types, while a second insert
        // of the same pair conflicts.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, title TEXT, parent INTEGER, type TEXT, UNIQUE (id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table together with every stored position.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insertPosition(int id, String title, int parent, String type) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("parent", parent);
        values.put("type", type);
        // CONFLICT_REPLACE deletes the clashing row and inserts the new one, so the replaced row
        // gets a new rowid and moves to the end of the read order.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<positionModel> getProvinces() {
        return getPositions("type = ?", "province");
    }

    public ArrayList<positionModel> getChild(String parentId) {
        // Matches on parent alone, across every type.
        return getPositions("parent = ?", parentId);
    }

    private ArrayList<positionModel> getPositions(String where, String arg) {
        ArrayList<positionModel> list = new ArrayList<>();
        // Only id and title are read, and rows are ordered by rowid, which is insertion order.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "title"}, where, new String[]{arg}, null, null, "rowid");
        while (cursor.moveToNext())
            list.add(new positionModel(cursor.getInt(0), cursor.getString(1)));
        cursor.close();
        return list;
    }
}
