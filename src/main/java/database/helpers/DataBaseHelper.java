/*
 * Defines the schema of articles.db at version 1: Articles and Issues keyed by their ids, with
 * Pages and Article_References tied to Articles through cascading foreign keys. An upgrade drops
 * every table and recreates it, so raising DATABASE_VERSION deletes all stored data. Pages has no
 * primary key, so identical rows can coexist.
 */
package database.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DataBaseHelper creates the app database. Articles.idIssue has no foreign key (it may be -1, and an issue is
 * deleted before its articles); pages and references of a deleted article are deleted with it. References may
 * point to articles that are not stored.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "articles.db";
    private static final int DATABASE_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Articles (idArticle INTEGER PRIMARY KEY, datePublished INTEGER, hide INTEGER, title TEXT, type TEXT, resume TEXT, "
                + "text TEXT, category TEXT, region TEXT, favourite INTEGER, history INTEGER, idIssue INTEGER);");
        db.execSQL("CREATE TABLE Issues (idIssue INTEGER PRIMARY KEY, datePublished INTEGER, title TEXT, coverURL TEXT, nbArticles INTEGER);");
        db.execSQL("CREATE TABLE Pages (pageType INTEGER, pageName TEXT, pageNumber INTEGER, "
                + "idArticle INTEGER REFERENCES Articles(idArticle) ON DELETE CASCADE);");
        db.execSQL("CREATE TABLE Article_References (idArticle INTEGER REFERENCES Articles(idArticle) ON DELETE CASCADE, idReference INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropped in reverse order of dependency: the tables that reference Articles go before it.
        db.execSQL("DROP TABLE IF EXISTS Article_References;");
        db.execSQL("DROP TABLE IF EXISTS Pages;");
        db.execSQL("DROP TABLE IF EXISTS Issues;");
        db.execSQL("DROP TABLE IF EXISTS Articles;");
        onCreate(db);
    }
}
