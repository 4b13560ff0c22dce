package database.data;

/**
 * A favourite change made while offline, waiting in the settings queue to be sent.
 */
public class FavouriteOfflineInformation {
    public boolean addArticle;
    public boolean removeArticle;
    public int idArticle;

    public FavouriteOfflineInformation(int idArticle, boolean addArticle, boolean removeArticle) {
        this.idArticle = idArticle;
        this.addArticle = addArticle;
        this.removeArticle = removeArticle;
    }
}
