/*
 * Holds one row of the Articles table, one field per column, filled through the setters. The
 * publication date is in seconds while history is in milliseconds, so the two cannot be compared
 * directly.
 */
package database.data;

/**
 * An article as stored in the Articles table.
 */
public class Article {
    private int idArticle;
    private long datePublished;
    /**
     * Stored as the int column value; this class gives it no meaning.
     */
    private int hide;
    private String title;
    private String type;
    private String resume;
    private String text;
    private String category;
    private String region;
    /**
     * Boolean here although the column is an INTEGER; setFavourite does the conversion.
     */
    private boolean favourite;
    private long history;
    /**
     * May be -1, and since the column has no foreign key the issue it names may no longer be
     * stored.
     */
    private int idIssue;

    public int getIdArticle() {
        return idArticle;
    }

    public void setIdArticle(int idArticle) {
        this.idArticle = idArticle;
    }

    /**
     * @return the publication date in seconds
     */
    public long getDatePublished() {
        return datePublished;
    }

    public void setDatePublished(long datePublished) {
        this.datePublished = datePublished;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(int favourite) {
        // Only 1 counts as favourite: 0, -1 or any other number becomes false.
        this.favourite = (favourite == 1);
    }

    /**
     * @return the time in milliseconds of the last visit, or -1 outside the history
     */
    public long getHistory() {
        return history;
    }

    public void setHistory(long history) {
        this.history = history;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }
}
