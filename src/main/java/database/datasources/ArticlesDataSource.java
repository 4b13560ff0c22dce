package database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import background.ApplicationContext;
import background.SettingsManager;

import database.data.Article;
import database.data.Issue;
import database.data.Page;
import database.data.References;
import database.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tools.Enumerators.AppType;
import tools.Enumerators.PageType;

/**
 * ArticlesDataSource allows developer to manage database
 */
public class ArticlesDataSource {
    // Database fields
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    /**
     * The order of these columns is the index order cursorToArticle reads them by. Adding or
     * moving a column means updating both.
     */
    private String[] allColumnsArticle = { "idArticle", "datePublished", "hide", "title", "type", "resume", "text", "category", "region", "favourite", "history", "idIssue"};
    private static final int MAX_FAVOURITE = 50;
    private static final int HISTORY_VISUAL_LENGHT = 50;
    private static final int HISTORY_VIRTUAL_LENGHT = 100;

    /**
     * Constructor
     */
    public ArticlesDataSource() {
        dbHelper = new DataBaseHelper(ApplicationContext.getContext());
    }

    /**
     * Open the article table of database. By default, this method is called
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        if(!database.isReadOnly()) {
            // SQLite leaves foreign key enforcement off for each new connection, so it is switched
            // on at every open. A read-only database skips it.
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    /**
     * Close the article table of database. By default, this method is called
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Create an article from a JSONObject (parsed JSON). If there is a page, it will create the link between article and page. The favourite parameter allows to add the new article on favourite list and the addToHistory parameter do the same thing but
     * for history list.
     * @param article : JSONObject to parse
     * @param page : a page or null to create the link between the new article and the page
     * @param favourite : favourite state for the new article
     * @param addToHistory : update history value for the new article
     * @return the created or updated article
     */
    public Article getArticleFromJSON(JSONObject article, Page page, boolean favourite, boolean addToHistory) {
        // Missing numeric fields become -1 and missing strings become "". The update branch reads
        // both as "keep the stored value".
        int idArticle = article.optInt("id", -1);
        int date = article.optInt("date", -1);
        String text = article.optString("text", "");
        String title = article.optString("title", "");
        String resume = article.optString("resume", "");
        String region = article.optString("region", "");
        String category = article.optString("category", "");
        String type = article.optString("type", "");

        IssuesDataSource is = new IssuesDataSource();
        is.open();
        // getIssueFromJSON deletes an existing issue together with every article stored under it
        // when the JSON carries nbArticles 0, and then returns null. This runs before
        // getArticleWithId, so such an article is looked up after that deletion and is inserted
        // again with idIssue -1.
        Issue issue = is.getIssueFromJSON(article);
        is.close();
        if(issue == null) {
            System.out.println("MERDE");
        }
        int issueId = -1;
        if(issue != null) {
            issueId = issue.getIdIssue();
        }

        JSONObject references = article.optJSONObject("references");
        List<References> articleReferences = new ArrayList<References>();
        if(references != null) {
            // References are read from keys "1", "2", "3" and so on, stopping at the first key
            // that is missing or holds -1. For {"1": 7, "2": 9, "4": 3} only 7 and 9 are kept. An
            // empty or absent object gives no references.
            int i = 1;
            int idRef = references.optInt(Integer.toString(i), -1);
            while(idRef != -1) {
                References r = new References(idArticle, idRef);
                articleReferences.add(r);
                i++;
                idRef = references.optInt(Integer.toString(i), -1);
            }
        }

        if(text != null) {
            text = text.replace("<p>" + "\u00A0" + "</p>", "").replace("<p><b> </b></p>", "").replace("<br><br>\n <br><br", "");
        }
        if(resume != null) {
            resume = resume.replace("<p>" + "\u00A0" + "</p>", "").replace("<p><b> </b></p>", "").replace("<br /><br /></p>", "</p>").replace("<div></div>", "").replace("<b>", "").replace("</b>", "");
        }
        // an article is hidden when its title contains at least 4 of the keywords of its type
        boolean hide = false;
        // Keywords match as substrings anywhere in the title, ignoring case, and each counts once
        // however often it appears. "Full Digital Issue Edition" scores 4 under either type and is
        // hidden, and "fuller" also counts for "full". Articles of other types are never hidden
        // here.
        if(type.equals("LNGBR")) {
            Pattern pattern1 = Pattern.compile(Pattern.quote("lng"), Pattern.CASE_INSENSITIVE);
            Pattern pattern2 = Pattern.compile(Pattern.quote("business"), Pattern.CASE_INSENSITIVE);
            Pattern pattern3 = Pattern.compile(Pattern.quote("review"), Pattern.CASE_INSENSITIVE);
            Pattern pattern4 = Pattern.compile(Pattern.quote("full"), Pattern.CASE_INSENSITIVE);
            Pattern pattern5 = Pattern.compile(Pattern.quote("digital"), Pattern.CASE_INSENSITIVE);
            Pattern pattern6 = Pattern.compile(Pattern.quote("issue"), Pattern.CASE_INSENSITIVE);
            Pattern pattern7 = Pattern.compile(Pattern.quote("edition"), Pattern.CASE_INSENSITIVE);
            int count = 0;
            Matcher matcher1 = pattern1.matcher(title);
            if(matcher1.find()) {
                count++;
            }
            Matcher matcher2 = pattern2.matcher(title);
            if(matcher2.find()) {
                count++;
            }
            Matcher matcher3 = pattern3.matcher(title);
            if(matcher3.find()) {
                count++;
            }
            Matcher matcher4 = pattern4.matcher(title);
            if(matcher4.find()) {
                count++;
            }
            Matcher matcher5 = pattern5.matcher(title);
            if(matcher5.find()) {
                count++;
            }
            Matcher matcher6 = pattern6.matcher(title);
            if(matcher6.find()) {
                count++;
            }
            Matcher matcher7 = pattern7.matcher(title);
            if(matcher7.find()) {
                count++;
            }

            if(count >= 4) {
                hide = true;
            }
        } else if(type.equals("GM")) {
            Pattern pattern1 = Pattern.compile(Pattern.quote("gas"), Pattern.CASE_INSENSITIVE);
            Pattern pattern2 = Pattern.compile(Pattern.quote("matters"), Pattern.CASE_INSENSITIVE);
            Pattern pattern3 = Pattern.compile(Pattern.quote("full"), Pattern.CASE_INSENSITIVE);
            Pattern pattern4 = Pattern.compile(Pattern.quote("digital"), Pattern.CASE_INSENSITIVE);
            Pattern pattern5 = Pattern.compile(Pattern.quote("issue"), Pattern.CASE_INSENSITIVE);
            Pattern pattern6 = Pattern.compile(Pattern.quote("edition"), Pattern.CASE_INSENSITIVE);
            int count = 0;
            Matcher matcher1 = pattern1.matcher(title);
            if(matcher1.find()) {
                count++;
            }
            Matcher matcher2 = pattern2.matcher(title);
            if(matcher2.find()) {
                count++;
            }
            Matcher matcher3 = pattern3.matcher(title);
            if(matcher3.find()) {
                count++;
            }
            Matcher matcher4 = pattern4.matcher(title);
            if(matcher4.find()) {
                count++;
            }
            Matcher matcher5 = pattern5.matcher(title);
            if(matcher5.find()) {
                count++;
            }
            Matcher matcher6 = pattern6.matcher(title);
            if(matcher6.find()) {
                count++;
            }

            if(count >= 4) {
                hide = true;
            }
        }

        // Articles are matched by id. An unknown id is inserted with all fields, and a known one
        // is updated field by field.
        Article a = getArticleWithId(idArticle);
        if(a == null) {
            a = addNewArticle(idArticle, date, title, resume, text, category, region, type, favourite, addToHistory, hide, page, issueId);
        } else {
            ContentValues values = new ContentValues();
            // hide is always rewritten from the current title. The other fields below keep their
            // stored value when the incoming one is empty or -1.
            values.put("hide", hide);
            if(!title.isEmpty()) {
                values.put("title", title);
            }
            if(!type.isEmpty()) {
                values.put("type", type);
            }
            if(date != -1) {
                values.put("datePublished", date);
            }
            if(!category.isEmpty()) {
                values.put("category", category);
            }
            if(!region.isEmpty()) {
                values.put("region", region);
            }
            // In this app type text and resume are kept exclusive. An incoming resume alone clears
            // the stored text, and an incoming text alone clears the stored resume. When both or
            // neither are non-empty, the stored pair is left untouched.
            if(SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT) {
                if(text.isEmpty() && !resume.isEmpty()) {
                    //on a juste un resume, on considère que le text est trop long
                    values.put("text", "");
                    values.put("resume", resume);
                } else if(!text.isEmpty() && resume.isEmpty()) {
                    // on rajoute le text et on vide le resume
                    values.put("text", text);
                    values.put("resume", "");
                }
            } else {
                if(!text.isEmpty()) {
                    values.put("text", text);
                }
                if(!resume.isEmpty()) {
                    values.put("resume", resume);
                }
            }
            if(page != null) {
                PagesDataSource pds = new PagesDataSource();
                pds.open();
                pds.addPage(page.getPageType(), page.getPageName(), page.getPageNumber(), idArticle);
                pds.close();
            }
            // When the JSON has no issue, the stored idIssue is kept.
            if(issueId != -1) {
                values.put("idIssue", issueId);
            }
            // An update can only set favourite, never clear it.
            if(favourite) {
                values.put("favourite", 1);
            }
            database.update("Articles", values, "idArticle = " + idArticle, null);
            if(addToHistory) {
                addToHistory(idArticle);
            }
        }
        ReferencesDataSource rds = new ReferencesDataSource();
        rds.open();
        // References are replaced wholesale for new and existing articles alike. The stored ones
        // are deleted first, so an article whose JSON has no references ends up with none.
        rds.deleteReferenceOfArticle(idArticle);
        rds.addNewReferences(articleReferences);
        rds.close();

        // The latest article id only ever grows, and only articles linked to a page of type
        // PageTypeLatest move it. When the new row could not be read back, a is null and nothing
        // changes.
        if(a != null && page != null && page.getPageType() == PageType.PageTypeLatest && SettingsManager.getInstance().getLatestArticleID() < a.getIdArticle()) {
            SettingsManager.getInstance().setLatestArticleID(a.getIdArticle());
        }

        return a;
    }

    /**
     * Return articles of the given issue id even hidden articles
     * @param idIssue
     * @return list of articles according to the given issue id
     */
    public List<Article> getArticlesOfIssueIncHidden(int idIssue) {
        List<Article> articles = new ArrayList<Article>();

        Cursor cursor = database.query("Articles", allColumnsArticle, "idIssue = " + idIssue, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            articles.add(article);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return articles;
    }

    /**
     * Return the not hidden articles of the given issue id
     * @param idIssue
     * @return list of articles according to the given issue id
     */
    public List<Article> getArticlesOfIssue(int idIssue) {
        List<Article> articles = new ArrayList<Article>();

        Cursor cursor = database.query("Articles", allColumnsArticle, "idIssue = " + idIssue + " AND hide = 0", null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            articles.add(article);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return articles;
    }

    /**
     * Return the article according to the given id
     * @param id : article id
     * @return article according to the given id
     */
    public Article getArticleWithId(int id) {
        Article article = null;
        Cursor cursor = database.query("Articles", allColumnsArticle, "idArticle = " + id, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            article = cursorToArticle(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return article;
    }

    /**
     * Return all articles
     * @return all articles
     */
    private List<Article> getAllArticles(){
        List<Article> articles = new ArrayList<Article>();
        Cursor cursor = database.query("Articles", allColumnsArticle, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            articles.add(article);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return articles;
    }

    /**
     * Get a resume of the given text. Resume goes to at least 255 characters
     * @param text : the text to simplify as resume
     * @return simplified resume of the given text
     */
    private String textToResume(String text) {
        // The resume is cut at the first period only when that period lies at or beyond index 255,
        // otherwise at 255, and never past the end of the text. The period itself is excluded.
        // With a first period at 40, a long text gives 255 characters; with one at 300 it gives
        // 300; a 100-character text is kept whole. "..." is always appended, so an empty text
        // gives "...".
        int indexEndResume = text.indexOf(".");
        if(indexEndResume <= 0) {
            indexEndResume = 255;
        } else {
            if(indexEndResume < 255) {
                indexEndResume = 255;
            }
        }
        if(indexEndResume > text.length()) {
            indexEndResume = text.length();
        }
        return text.substring(0, indexEndResume) + "...";
    }

    /**
     * Premium articles become unlogged articles: favourite and history are cleared and the text is replaced by a resume
     */
    public void convertLoggedToUnlogged () {
        // Every stored article is rewritten, hidden ones included. history -1 takes each one out
        // of the history list.
        List<Article> articles = getAllArticles();
        for(Article article : articles) {
            ContentValues values = new ContentValues();
            values.put("favourite", 0);
            values.put("history", -1);
            if(!article.getText().isEmpty()) {
                values.put("resume", textToResume(article.getText()));
            }
            values.put("text", "");
            database.update("Articles", values, "idArticle = " + article.getIdArticle(), null);
        }
    }

    /**
     * Remove all articles which are neither in history nor in favourites and which are not linked to any page
     */
    public void removeLonelyArticles() {
        // history is -1 outside the history list and favourite is 0 outside the favourites. Of
        // those rows, only articles with no page left are deleted.
        Cursor cursor = database.query("Articles", allColumnsArticle, "history < 0 AND favourite = 0", null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            PagesDataSource pds = new PagesDataSource();
            pds.open();
            List<Page> pages = pds.getPages(article.getIdArticle());
            pds.close();
            if(pages == null || pages.isEmpty()) {
                database.delete("Articles", "idArticle = " + article.getIdArticle(), null);
            }
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
    }

    public void keepOnlyPages(PageType pageType, int[] pageNumbers) {
    }

    /**
     * Get articles from history list and returns them as a list. The history list has a visual size and a virtual size. A user has acces to visual size number of articles. Virtual size number
     * of articles are really present into the history and the oldest is removed from it as soon as the limit is reached. It allows to have a constant number of article on history
     * @return all articles from history into the database as a list
     */
    public List<Article> getVisibleHistory() {
        List<Article> articles = new ArrayList<Article>();
        // Most recent visits come first. Only the visual length of 50 is shown, out of up to 100
        // kept.
        Cursor cursor = database.query("Articles", allColumnsArticle, "history > 0 AND hide = 0", null, null, null, "history DESC", Integer.toString(HISTORY_VISUAL_LENGHT));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            articles.add(article);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return articles;
    }

    /**
     * Returns true if the history table is empty. False otherwise.
     * @return  true if the history table is empty. False otherwise
     */
    public boolean isHistoryEmtpy() {
        long count = DatabaseUtils.queryNumEntries(database, "Articles", "history > 0");
        return count == 0;
    }

    /**
     * Add the given article to the history list. This method has a limit.
     * @param idArticle : the id of the article to add on history
     */
    public void addToHistory(int idArticle) {
        Article a = getArticleWithId(idArticle);
        // The article must already be in the table. A history of -1 marks an article outside the
        // list.
        boolean alreadyInHistory = (a.getHistory() > 0);
        if(!alreadyInHistory) {
            // on recherche le dernier article et on le supprime de l'historique, si on est à la limite virtuelle
            Cursor cursor = database.query("Articles", allColumnsArticle, "history > 0", null, null, null, "history DESC", Integer.toString(HISTORY_VIRTUAL_LENGHT));
            // Rows come newest first and are capped at the virtual length, so when the cap is
            // reached the last row is the oldest entry. It is evicted before the new one is
            // stamped, which keeps at most 100 entries. Hidden articles count towards the cap.
            if(cursor.getCount() >= HISTORY_VIRTUAL_LENGHT) {
                cursor.moveToLast();
                Article olderArticle = cursorToArticle(cursor);
                removeFromHistory(olderArticle.getIdArticle());
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // history holds the time in milliseconds of the last visit. An article already in history
        // is only moved to the top, and nothing is evicted.
        values.put("history", System.currentTimeMillis());
        database.update("Articles", values, "idArticle = " + idArticle, null);
    }

    /**
     * Remove the given article id from the history list.
     * @param idArticle : id of the article to remove
     * @return true is the article was correctly updated, false otherwise
     */
    public boolean removeFromHistory(int idArticle) {
        ContentValues values = new ContentValues();
        values.put("history", -1);
        long id = database.update("Articles", values, "idArticle = " + idArticle, null);
        // update returns the number of rows changed, so false means no article had this id.
        return (id > 0);
    }

    /**
     * Delete history list
     */
    public void clearHistory() {
        ContentValues values = new ContentValues();
        values.put("history", -1);
        database.update("Articles", values, "history > 0", null);
    }

    /**
     * Get articles from favourite list and returns them as a list.
     * @return all articles from favourite table into the database as a list
     */
    public List<Article> getFavouriteArticles() {
        List<Article> articles = new ArrayList<Article>();
        Cursor cursor = database.query("Articles", allColumnsArticle, "favourite = 1 AND hide = 0", null, null, null, "datePublished DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Article article = cursorToArticle(cursor);
            articles.add(article);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return articles;
    }

    /**
     * Returns true if the favourite table is empty. False otherwise.
     * @return  true if the favourite table is empty. False otherwise
     */
    public boolean isFavouriteEmpty() {
        long count = DatabaseUtils.queryNumEntries(database, "Articles", "favourite = 1");
        return count == 0;
    }

    /**
     * As the article left is not delete, only a boolean value is changed. There is a limit of element in database, one limit of
     * favourite elements.
     * @return whether or not we can add a new element into database
     */
    public boolean canAddFavourite() {
        // Hidden favourites count towards the limit here, though getFavouriteArticles leaves them
        // out. addToFavourite does not check this limit, so callers must.
        Cursor cursor = database.query("Articles", allColumnsArticle, "favourite = 1", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count < MAX_FAVOURITE;
    }

    /**
     * Add a line into table Favourite
     * @param idArticle : the article to add on favourite list
     * @return true is the article was correctly updated, false otherwise
     */
    public boolean addToFavourite(int idArticle) {
        ContentValues values = new ContentValues();
        values.put("favourite", 1);
        long id = database.update("Articles", values, "idArticle = " + idArticle, null);
        return (id > 0);
    }

    /**
     * Remove a line into table Favourite
     * @param idArticle : the article to remove from favourite list
     * @return true is the article was correctly updated, false otherwise
     */
    public boolean removeFromFavourite(int idArticle) {
        ContentValues values = new ContentValues();
        values.put("favourite", 0);
        long id = database.update("Articles", values, "idArticle = " + idArticle, null);
        return (id > 0);
    }

    /**
     * Remove all articles from favourite list
     */
    public void removeAllFavourites() {
        ContentValues values = new ContentValues();
        values.put("favourite", 0);
        database.update("Articles", values, "favourite = 1", null);
    }

    public void logArticleCount(){
    }

    /**
     * Add a new article to the database
     * @param idArticle : content values id
     * @param datePublished : content values datePublished
     * @param title : content values title
     * @param resume : content values resume
     * @param text : content values text
     * @param category : content values category
     * @param region : content values region
     * @param type : content values type
     * @param isFavourite : boolean to define if the article is in the favourite table or not
     * @param history : boolean to add the article to history
     * @param hide : boolean to possibly hide the article
     * @param page : a page to for the new article or null
     * @param idIssue : issue id for the new article
     * @return the new article
     */
    private Article addNewArticle(int idArticle, long datePublished, String title, String resume, String text, String category, String region, String type, boolean isFavourite, boolean history, boolean hide, Page page, int idIssue) {
        ContentValues values = new ContentValues();
        values.put("idArticle", idArticle);
        values.put("datePublished", datePublished);
        values.put("title", title);
        values.put("resume", resume);
        values.put("text", text);
        values.put("type", type);
        values.put("category", category);
        values.put("region", region);
        if(hide) {
            values.put("hide", 1);
        } else {
            values.put("hide", 0);
        }
        if(isFavourite) {
            values.put("favourite", 1);
        } else {
            values.put("favourite", 0);
        }

        values.put("history", -1);
        values.put("idIssue", idIssue);

        // The row is inserted before addToHistory, which reads it back through getArticleWithId,
        // and before the returned article is read.
        database.insert("Articles", null, values);
        if(page != null) {
            PagesDataSource pds = new PagesDataSource();
            pds.open();
            pds.addPage(page.getPageType(), page.getPageName(), page.getPageNumber(), idArticle);
            pds.close();
        }
        if(history) {
            addToHistory(idArticle);
        }
        return getArticleWithId(idArticle);
    }

    /**
     * Indexes follow allColumnsArticle, which every query in this class passes as the projection.
     */
    private Article cursorToArticle(Cursor cursor) {
        Article article = new Article();
        article.setIdArticle(getInt(cursor, 0));
        article.setDatePublished(getLong(cursor, 1));
        article.setHide(getInt(cursor, 2));
        article.setTitle(getString(cursor, 3));
        article.setType(getString(cursor, 4));
        article.setResume(getString(cursor, 5));
        article.setText(getString(cursor, 6));
        article.setCategory(getString(cursor, 7));
        article.setRegion(getString(cursor, 8));
        article.setFavourite(getInt(cursor, 9));
        article.setHistory(getLong(cursor, 10));
        article.setIdIssue(getInt(cursor, 11));
        return article;
    }

    /**
     * A NULL column or a failed read yields "" instead of throwing, so callers never get null from
     * here.
     */
    public String getString(Cursor cursor, int pos) {
        String s = "";
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getString(pos);
            } else {
                System.out.println("PROUTE6");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE5");
        }
        return s;
    }

    /**
     * A NULL column or a failed read yields 0 instead of throwing.
     */
    public int getInt(Cursor cursor, int pos) {
        int s = 0;
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getInt(pos);
            } else {
                System.out.println("PROUTE4");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE3");
        }
        return s;
    }

    /**
     * A NULL column or a failed read yields 0 instead of throwing.
     */
    public long getLong(Cursor cursor, int pos) {
        long s = 0;
        try {
            if(!cursor.isNull(pos)) {
                s = cursor.getLong(pos);
            } else {
                System.out.println("PROUTE1");
            }
        } catch (Throwable t) {
            System.out.println("PROUTE2");
        }
        return s;
    }
}
