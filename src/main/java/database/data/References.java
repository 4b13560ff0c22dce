/*
 * Immutable pair matching one row of Article_References; idReference has no foreign key, so the
 * article it names may be missing from Articles.
 */
package database.data;

/**
 * A link from an article to another article it refers to (which may not be stored).
 */
public class References {
    private int idArticle;
    private int idReference;

    public References(int idArticle, int idReference) {
        this.idArticle = idArticle;
        this.idReference = idReference;
    }

    public int getIdArticle() {
        return idArticle;
    }

    public int getIdReference() {
        return idReference;
    }
}
