/*
 * Identifies a list by its type and name; rows of the Pages table also carry the page number and
 * the article on that page. equals and hashCode look only at type and name, so pages of one list
 * with different numbers or articles count as equal and collapse into one in a HashSet.
 */
package database.data;

import tools.Enumerators.PageType;

/**
 * A page of a list (latest, category, region, search) and, in the Pages table, an article on it. Pages are
 * equal when their type and name are.
 */
public class Page implements Cloneable {
    private PageType pageType;
    private String pageName;
    private int pageNumber;
    /**
     * -1 means no article; every constructor except the four-argument one leaves it there.
     */
    private int idArticle = -1;

    public Page() {
    }

    public Page(PageType pageType, String pageName) {
        this.pageType = pageType;
        this.pageName = pageName;
    }

    public Page(PageType pageType, String pageName, int pageNumber) {
        this(pageType, pageName);
        this.pageNumber = pageNumber;
    }

    public Page(PageType pageType, String pageName, int pageNumber, int idArticle) {
        this(pageType, pageName, pageNumber);
        this.idArticle = idArticle;
    }

    public PageType getPageType() {
        return pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getIdArticle() {
        return idArticle;
    }

    @Override
    public Page clone() throws CloneNotSupportedException {
        // Field-by-field copy sharing the same PageType and name references; since Page implements
        // Cloneable, the declared exception is never thrown.
        return (Page) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Page)) {
            return false;
        }
        Page p = (Page) o;
        // Types are compared by reference, names by content, with a null name matching only null.
        return pageType == p.pageType && (pageName == null ? p.pageName == null : pageName.equals(p.pageName));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal type and name always give equal hashes, and null parts
        // count as 0.
        return (pageType == null ? 0 : pageType.hashCode()) * 31 + (pageName == null ? 0 : pageName.hashCode());
    }
}
