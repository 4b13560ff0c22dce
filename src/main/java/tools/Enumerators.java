/*
 * Groups the enumerations shared across the app. Only PageType carries explicit integer values,
 * with getValue and fromInt converting between a type and its stored number.
 */
package tools;

/**
 * The app's enumerations.
 */
public class Enumerators {

    public static enum AppType {
        AppTypeGMT, AppTypeGM, AppTypeLNG
    }

    public static enum AppViewMode {
        AppViewModeLatest, AppViewModeMyFilters, AppViewModeFilteredList, AppViewModeLibrary, AppViewModeSearch,
        AppViewModeFavourite, AppViewModeHistory, AppViewModeGlossary, AppViewModeAbout, AppViewModeLogin,
        AppViewModeAccount, AppViewModeArticle, AppViewModeIssue
    }

    public static enum ArticlesSortOrder {
        ArticlesSortOrderASC, ArticlesSortOrderDESC
    }

    public static enum ArticlesSortType {
        ArticlesSortTypeDate, ArticlesSortTypeIssue, ArticlesSortTypeCategory, ArticlesSortTypeRegion,
        ArticlesSortTypeHistory, ArticleSortTypeNone
    }

    public static enum PageType {
        /**
         * Each constant's number is given explicitly rather than taken from ordinal(), so
         * reordering the constants does not change the stored values.
         */
        PageTypeLatest(0), PageTypeCategory(1), PageTypeRegion(2), PageTypeSearch(3), PageTypeNone(4);

        private final int value;

        PageType(int value) {
            this.value = value;
        }

        // Persisted in the Pages table and in Bundles: the values must stay stable.
        public int getValue() {
            return value;
        }

        // Returns null for an unknown value, such as -1 for a missing Bundle argument.
        public static PageType fromInt(int value) {
            // A linear search over the five constants: fromInt(2) returns PageTypeRegion.
            for (PageType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
