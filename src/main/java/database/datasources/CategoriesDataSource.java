/*
 * Queries the Articles table for its distinct non-empty categories, ordered without regard to
 * case. Each call opens a DataBaseHelper and closes it before returning.
 */
package database.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;

import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoriesDataSource gives the categories of the stored articles.
 */
public class CategoriesDataSource {

    /**
     * @return the distinct non-empty categories of the stored articles, alphabetically
     */
    public static List<String> getAllCategoriesAlphaSort() {
        List<String> categories = new ArrayList<String>();
        DataBaseHelper dbHelper = new DataBaseHelper(ApplicationContext.getContext());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // distinct=true drops repeated values, and "category <> ''" drops NULLs as well as empty
        // strings because a comparison with NULL is never true; NOCASE applies only to the order,
        // so "Energy" and "energy" both stay and sit next to each other.
        Cursor cursor = database.query(true, "Articles", new String[] { "category" }, "category <> ''", null, null, null, "category COLLATE NOCASE", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            categories.add(cursor.getString(0));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        // Closing the helper also closes the database opened above.
        dbHelper.close();
        return categories;
    }
}
