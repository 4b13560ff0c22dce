/*
 * Holds one row of the Issues table, with the date in seconds and helpers converting it to a Date
 * and a year. Two public flags travel with the object but have no column in the table.
 */
package database.data;

import java.util.Calendar;
import java.util.Date;

/**
 * An issue of the magazine as stored in the Issues table.
 */
public class Issue {
    /**
     * Neither flag is a column of Issues, so both start false for every issue read from the
     * database.
     */
    public boolean isNew = false;
    public boolean hasBeenUpdated = false;
    private int idIssue;
    private long datePublished;
    private String title;
    private String coverURL;
    private int nbArticles;

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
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

    public Date getDatePublishedDate() {
        // Seconds to the milliseconds Date expects: 86400 becomes 86,400,000, one day after the
        // epoch.
        return new Date(datePublished * 1000L);
    }

    public int getPublishedYear() {
        // The year follows the device's default time zone, so an issue dated just after midnight
        // UTC on 1 January reports the previous year west of UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDatePublishedDate());
        return calendar.get(Calendar.YEAR);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public int getNbArticles() {
        return nbArticles;
    }

    public void setNbArticles(int nbArticles) {
        this.nbArticles = nbArticles;
    }
}
