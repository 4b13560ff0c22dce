/*
 * Lists each region used by stored articles once, sorted without regard to case, using a fresh
 * DataBaseHelper that is closed before the list is returned.
 */
package database.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;

import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * RegionsDataSource gives the regions of the stored articles.
 */
public class RegionsDataSource {

    /**
     * @return the distinct non-empty regions of the stored articles, alphabetically
     */
    public static List<String> getAllRegionsAlphaSort() {
        List<String> regions = new ArrayList<String>();
        DataBaseHelper dbHelper = new DataBaseHelper(ApplicationContext.getContext());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Rows with a NULL region fail "region <> ''" just as empty ones do; DISTINCT compares
        // case-sensitively, so values differing only in case each appear once, next to each other.
        Cursor cursor = database.query(true, "Articles", new String[] { "region" }, "region <> ''", null, null, null, "region COLLATE NOCASE", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            regions.add(cursor.getString(0));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        // Closes the readable database along with the helper.
        dbHelper.close();
        return regions;
    }
}
