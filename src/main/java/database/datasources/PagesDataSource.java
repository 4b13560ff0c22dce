package database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;

import database.data.Article;
import database.data.Page;
import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

import tools.Enumerators.PageType;

/**
 * Interface between ArticleManager and the DB table Pages.
 *
 */

public class PagesDataSource {

    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private String[] allColumns = { "pageType", "pageName", "pageNumber", "idArticle" };

    /**
     *  Constructor
     */
    public PagesDataSource() {
        // Each instance owns its own helper, and close() closes that helper.
        dbHelper = new DataBaseHelper(ApplicationContext.getContext());
    }

    /**
     * Open the connection to the database.
     * @throws SQLException Models a error in a sql statement
     */
    public void open() throws SQLException {
        // SQLite foreign key enforcement is a per-connection setting, so it is switched on again
        // at every open. A read-only handle skips it.
        database = dbHelper.getWritableDatabase();
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    /**
     * Close the connection to the database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the first row matching article, name and type, or null when none matches. The page
     * number is not part of the filter. A null pageName is bound as the text "null" by
     * String.valueOf.
     */
    public Page getPage(PageType pageType, String pageName, int idArticle){
        Page page = null;
        Cursor cursor = database.query("Pages",
                allColumns, "idArticle = " + idArticle + " AND pageName = ? AND pageType = " + pageType.getValue(), new String[] { String.valueOf(pageName) }, null, null, null);


        // The loop body ends with break, so it reads at most one row.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            page = cursorToPage(cursor);
            break;
        }

        cursor.close();
        return page;
    }

    /**
     * Add an article in the Pages Table.
     * @param pageType Represent the type of the page
     * @param pageName Represent the page name (can be the name of the checkbox)
     * @param pageNumber Represent the page number
     * @param idArticle Value of Id in the Article Table
     */
    public void addPage(PageType pageType, String pageName, int pageNumber, int idArticle){
        // Keeps one row per type, name and article. The existing row is removed first, so the
        // insert effectively moves the article to the new page number.
        Page page = getPage(pageType, pageName, idArticle);
        if(page != null) {
            deletePage(page);
        }

        ContentValues values = new ContentValues();
        values.put("pageType", pageType.getValue());
        values.put("pageName", pageName);
        values.put("pageNumber", pageNumber);
        values.put("idArticle", idArticle);

        database.insert("Pages", null, values);
    }

    /**
     * A null page is ignored. All four columns must match, so only that exact row is deleted.
     */
    public void deletePage(Page page){

        if(page != null) {
            database.delete("Pages", "pageType = " + page.getPageType().getValue() + " AND pageName = ? AND pageNumber = " + page.getPageNumber() + " AND idArticle = " + page.getIdArticle(), new String[] { String.valueOf(page.getPageName()) });
        }
    }

    /**
     * Remove a page from Pages Table.
     * @param pageType Represent the type of the page
     * @param pageName Represent the page name (can be the name of the checkbox)
     * @param pageNumber Represent the page number
     */
    public void removePage(PageType pageType, String pageName, int pageNumber){
        // Deletes this page for every article, not just one.
        database.delete("Pages", "pageType = " + pageType.getValue() + " AND pageName = ? AND pageNumber = " + pageNumber, new String[] { String.valueOf(pageName) });
    }

    /**
     * Deletes every page number for this type and name.
     */
    public void removeAllPages(PageType pageType, String pageName){
        database.delete("Pages", "pageType = " + pageType.getValue() + " AND pageName = ?", new String[] { String.valueOf(pageName) });
    }

    /**
     * Deletes across all page numbers for the given article.
     */
    public void deletePage(PageType pageType, String pageName, int idArticle){
        database.delete("Pages", "pageType = " + pageType.getValue() + " AND pageName = ? AND idArticle = " + idArticle, new String[] { String.valueOf(pageName) });
    }

    /**
     * True when no row exists for this type and name, whatever the page number or article.
     */
    public boolean isPageTypeEmpty(PageType pageType, String pageName){
        long result = DatabaseUtils.queryNumEntries(database, "Pages", "pageType = " + pageType.getValue() + " AND pageName = ?", new String[] { String.valueOf(pageName) });
        return result == 0;
    }

    /**
     * Assign each article with its page and return some articles for the page param.
     * @param pageType Represent the type of the page
     * @param pageName Represent the page name (can be the name of the checkbox)
     * @param pageNumber Represent the page number
     * @return List of Articles which verify theirs pages
     */
    public List<Article> getArticleInPage(PageType pageType, String pageName, int pageNumber){
        // Hidden articles (hide == 1) and ids with no article row are left out. The result keeps
        // the query's row order.
        List<Page> pages = getPages(pageType, pageName, pageNumber);
        List<Article> returnValue = new ArrayList<>();
        for(int i = 0; i < pages.size(); i++){
            Page page = pages.get(i);
            if(page != null) {
                // A separate articles connection is opened and closed for each page.
                ArticlesDataSource articlesDataSource = new ArticlesDataSource();
                articlesDataSource.open();
                Article article = articlesDataSource.getArticleWithId(page.getIdArticle());
                articlesDataSource.close();
                if(article != null && article.getHide() != 1)
                    returnValue.add(article);
            }
        }

        return returnValue;
    }


    /**
     * Return a list of {@link Page} with the idArticle store in all the page.
     * @param idArticle Value of Id in the Article Table
     * @return List of all pages linked to idArticle
     */
    public List<Page> getPages(int idArticle) {
        List<Page> pages = new ArrayList<>();

        Cursor cursor = database.query("Pages",
                allColumns, "idArticle = " + idArticle, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Page page = cursorToPage(cursor);
            pages.add(page);
            cursor.moveToNext();
        }

        cursor.close();

        return pages;
    }

    /**
     * Return a list of {@link Page} a specific page for all the article in.
     * @param pageType Represent the type of the page
     * @param pageName Represent the page name (can be the name of the checkbox)
     * @param pageNumber Represent the page number
     * @return List of all pages
     */
    private List<Page> getPages(PageType pageType, String pageName, int pageNumber) {
        List<Page> pages = new ArrayList<>();

        Cursor cursor = database.query("Pages",
                allColumns, "pageNumber = " + pageNumber + " AND pageName = ? AND pageType = " + pageType.getValue(), new String[] { String.valueOf(pageName) }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Page page = cursorToPage(cursor);
            pages.add(page);
            cursor.moveToNext();
        }

        cursor.close();

        return pages;
    }

    /**
     * Return a combination of a page full information of a specific {@link Cursor} store in parameter.
     * @param cursor Database result
     * @return All information of the page modelled by the cursor
     */
    private Page cursorToPage(Cursor cursor) {
        // The column indexes follow the order of allColumns: type, name, number, article.
        Page page = new Page(PageType.fromInt(getInt(cursor,0)), getString(cursor,1), getInt(cursor,2), getInt(cursor,3));

        return page;
    }

    /**
     * A NULL column or any read failure yields an empty string, never null.
     */
    public String getString(Cursor cursor, int i){
        String returnValue = "";
        try {
            if(cursor.isNull(i)) {
            } else {
                returnValue = cursor.getString(i);
            }
        } catch (Throwable t) {}
        return returnValue;
    }

    /**
     * A NULL column or any read failure yields 0, so a missing idArticle reads as 0.
     */
    public int getInt(Cursor cursor, int i){
        int returnValue = 0;
        try {
            if(cursor.isNull(i)) {
                System.out.println("PROUTE14");
            } else {
                returnValue = cursor.getInt(i);
            }
        } catch (Throwable t) {
            System.out.println("PROUTE13");
        }
        return returnValue;
    }
}
