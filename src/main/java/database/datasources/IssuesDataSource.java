/*
 * Stores issue rows in the "Issues" SQLite table and turns the issue fields carried on an article
 * JSON object into an Issue, inserting, updating or deleting the stored row as needed. Callers
 * must call open() before any query and close() afterwards. getIssueFromJSON reads the JSON,
 * getIssue compares it with the row found by getIssueWithId, and cursorToIssue maps rows through
 * the NULL-tolerant getters at the end. An nbArticles of zero means the issue is dropped, and
 * returned issues carry isNew and hasBeenUpdated flags describing what the call did.
 */
package database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;

import database.data.Issue;
import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IssuesDataSource {
    // Database fields
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    /**
     * Column order must match the indexes 0 to 4 read in cursorToIssue.
     */
    private String[] allColumnsIssue = { "idIssue", "datePublished", "title", "coverURL", "nbArticles" };

    public IssuesDataSource() {
        dbHelper = new DataBaseHelper(ApplicationContext.getContext());
    }

    /**
     * Turns on foreign key enforcement for the opened connection, since SQLite leaves it off by
     * default; this is skipped when the database comes back read-only.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        if(!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    public void close() {
        dbHelper.close();
    }

    public List<Issue> getAllIssues(){
        List<Issue> issues = new ArrayList<Issue>();
        Cursor cursor = database.query("Issues", allColumnsIssue, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Issue issue = cursorToIssue(cursor);
            issues.add(issue);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return issues;
    }

    /**
     * Returns null when the object has no issueId, or when getIssue drops the issue. Missing
     * fields default to -1, "" and 0, so an article without nbArticles makes an existing issue and
     * its articles be deleted.
     */
    public Issue getIssueFromJSON(JSONObject article) {
        Issue issue;
        int issueId = article.optInt("issueId", -1);
        if(issueId == -1) {
            issue = null;
        } else {
            // Read with optInt and widened to long; -1 when absent, which getIssue ignores because
            // it only writes dates above zero.
            long issueDate = article.optInt("issueDate", -1);
            String issueTitle = article.optString("issueTitle", "");
            String issueCover = article.optString("issueCover", "");
            if(issueCover.length() == 0) {
                System.out.println("Medra");
            }
            int nbArticles = article.optInt("nbArticles", 0);
            // Spaces in the cover URL are percent-encoded, e.g. "a b.jpg" becomes "a%20b.jpg"; no
            // other character is changed.
            issueCover = issueCover.replace(" ", "%20");
            issue = getIssue(issueId, issueDate, issueTitle, issueCover, nbArticles);
        }
        return issue;
    }

    /**
     * The issue id is concatenated into both where clauses; every article whose idIssue matches is
     * removed along with the issue row.
     */
    public void deleteIssueAndAssociatedArticles(int idIssue) {
        database.delete("Issues", "idIssue = " + idIssue, null);
        database.delete("Articles", "idIssue = " + idIssue, null);
    }

    /**
     * Returns null when no row matches; if several rows matched, the last one read would win.
     */
    public Issue getIssueWithId(int id) {
        Issue issue = null;
        Cursor cursor = database.query("Issues", allColumnsIssue, "idIssue = " + id, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            issue = cursorToIssue(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return issue;
    }

    /**
     * Handles three cases: no stored row, a stored row with nbArticles 0, and a stored row to
     * refresh.
     */
    private Issue getIssue(int idIssue, long datePublished, String title, String coverURL, int nbArticles) {
        Issue issue = getIssueWithId(idIssue);
        if(issue == null) {
            // An unknown issue announced with zero articles is neither stored nor returned.
            if(nbArticles == 0) {
                issue = null;
            } else {
                ContentValues values = new ContentValues();
                values.put("idIssue", idIssue);
                values.put("datePublished", datePublished);
                values.put("title", title);
                values.put("coverURL", coverURL);
                values.put("nbArticles", nbArticles);
                database.insert("Issues", null, values);
                // Re-read after the insert so the returned object holds the stored values.
                issue = getIssueWithId(idIssue);
                issue.isNew = true;
                issue.hasBeenUpdated = false;
            }
        } else if(nbArticles == 0) {
            deleteIssueAndAssociatedArticles(idIssue);
            issue = null;
        } else {
            // issue not null, check if infos are up to date, else update infos
            ContentValues values = new ContentValues();
            boolean hasBeenUpdated = false;
            // Each field is written only when the incoming value is usable and differs, e.g.
            // stored title "A" with incoming "" stays "A", while incoming "B" updates it and sets
            // hasBeenUpdated.
            if(datePublished > 0 && (issue.getDatePublished() != datePublished)) {
                values.put("datePublished", datePublished);
                hasBeenUpdated = true;
            }
            if(title != null && title.length() > 0 && (issue.getTitle() == null || !issue.getTitle().equals(title))) {
                values.put("title", title);
                hasBeenUpdated = true;
            }
            // Unlike the title, the cover is changed only when the stored cover is non-null.
            if(coverURL != null && coverURL.length() > 0 && (issue.getCoverURL() != null) && !issue.getCoverURL().equals(coverURL)) {
                values.put("coverURL", coverURL);
                hasBeenUpdated = true;
            }
            if(nbArticles >= 0 && (issue.getNbArticles() != nbArticles)) {
                values.put("nbArticles", nbArticles);
                hasBeenUpdated = true;
            }
            if(hasBeenUpdated) {
                database.update("Issues", values, "idIssue = " + idIssue, null);
                issue = getIssueWithId(idIssue);
                issue.isNew = false;
                issue.hasBeenUpdated = true;
            } else {
                issue.isNew = false;
                issue.hasBeenUpdated = false;
            }
        }
        return issue;
    }

    /**
     * NULL columns become "", 0 or 0L through the getters below.
     */
    private Issue cursorToIssue(Cursor cursor) {
        Issue issue = new Issue();
        issue.setIdIssue(getInt(cursor, 0));
        issue.setDatePublished(getLong(cursor, 1));
        issue.setTitle(getString(cursor, 2));
        issue.setCoverURL(getString(cursor, 3));
        issue.setNbArticles(getInt(cursor, 4));
        return issue;
    }

    /**
     * Returns "" both for a NULL column and when reading throws, printing a marker to standard
     * output in either case.
     */
    public String getString(Cursor cursor, int pos) {
        String s = "";
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getString(pos);
            } else {
                System.out.println("PROUTE12");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE11");
        }
        return s;
    }

    public int getInt(Cursor cursor, int pos) {
        int s = 0;
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getInt(pos);
            } else {
                System.out.println("PROUTE10");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE9");
        }
        return s;
    }

    public long getLong(Cursor cursor, int pos) {
        long s = 0;
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getLong(pos);
            } else {
                System.out.println("PROUTE8");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE7");
        }
        return s;
    }
}
