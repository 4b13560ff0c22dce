/*
 * Reads and writes rows of the Article_References table, each pairing an article id with the id of
 * another article it refers to. A caller must call open() before any query, since database is only
 * assigned there, and close() afterwards. addNewReference looks up the pair before inserting, so
 * adding the same pair again does not insert a second row. isUrlAnArticle builds on getReferences
 * to match a URL against the referenced ids of one article.
 */
package database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;

import database.data.References;
import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ReferencesDataSource {

    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    /**
     * Column order fixes the cursor indexes read in cursorToReferences: index 0 is idArticle,
     * index 1 is idReference.
     */
    private String[] allColumns = { "idArticle", "idReference" };

    public ReferencesDataSource() {
        dbHelper = new DataBaseHelper(ApplicationContext.getContext());
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        if (!database.isReadOnly()) {
            // Foreign key enforcement is per connection in SQLite, so it is switched on at each
            // open; it is skipped when the helper returns a read-only database.
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteReferenceOfArticle(int idArticle){
        // Removes every reference row of the article in one statement; an article with no rows is
        // simply left unchanged.
        database.delete("Article_References", "idArticle = " + idArticle, null);
    }

    public void addNewReferences(List<References> listRef){
        for (References ref: listRef) {
            addNewReference(ref.getIdArticle(), ref.getIdReference());
        }
    }

    /**
     * Returns the stored row if the pair already exists; otherwise it inserts the pair and reads
     * it back, so the result is null only when no matching row exists after the insert.
     */
    public References addNewReference(int referenceIdArticle, int referenceIdReference){
        References ref = getReference(referenceIdArticle, referenceIdReference);
        if(ref == null) {
            ContentValues values = new ContentValues();
            values.put("idArticle", referenceIdArticle);
            values.put("idReference", referenceIdReference);

            database.insert("Article_References", null,
                    values);

            ref = getReference(referenceIdArticle, referenceIdReference);
        }
        return ref;
    }

    public void logCount(){
    }

    /**
     * Returns the first referenced id whose "/id" or "/id/" ends the URL, or null if none does.
     * Example: with references 12 and 7, a URL ending in "/7/" gives 7, while one ending in "/17"
     * does not, because the slash is part of the suffix.
     */
    public Integer isUrlAnArticle(int currentArticle, String url){
        List<References> list = getReferences(currentArticle);
        Integer idArticle = null;
        for (References ref : list){
            int id = ref.getIdReference();
            if(url.endsWith("/" + id) || url.endsWith("/" + id + "/")) {
                idArticle = id;
                break;
            }
        }
        return idArticle;
    }

    /**
     * This method return a list of Reference which refer in a specific article
     * @param idArticle : id int of the article
     * @return List of filled Reference
     */
    public List<References> getReferences(int idArticle) {
        List<References> Refs = new ArrayList<>();

        Cursor cursor = database.query("Article_References",
                allColumns, "idArticle = " + idArticle, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            References bk = cursorToReferences(cursor);
            Refs.add(bk);
            cursor.moveToNext();
        }

        cursor.close();

        return Refs;
    }

    /**
     * This method return a Reference which refer in a specific article
     * @param idArticle : id int of the article
     * @param idReference : id int of the reference in the article
     * @return filled Reference
     */
    private References getReference(int idArticle, int idReference) {
        Cursor cursor = database.query("Article_References",
                allColumns, "idArticle = " + idArticle + " AND idReference = " + idReference, null, null, null, null);

        References bk = null;
        cursor.moveToFirst();
        // The loop keeps overwriting bk, so if the pair appears more than once, the last row read
        // is returned.
        while (!cursor.isAfterLast()) {
            bk = cursorToReferences(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return bk;
    }

    private References cursorToReferences(Cursor cursor) {
        References bk = new References(getInt(cursor,0), getInt(cursor,1));

        return bk;
    }


    /**
     * Returns 0 when the column is null or reading it throws, so an id of 0 can stand for missing
     * data.
     */
    public int getInt(Cursor cursor, int i){
        int returnValue = 0;
        try {
            if(cursor.isNull(i)) {
                System.out.println("PROUTE16");
            } else {
                returnValue = cursor.getInt(i);
            }
        } catch (Throwable t) {
            System.out.println("PROUTE15");
        }
        return returnValue;
    }
}
