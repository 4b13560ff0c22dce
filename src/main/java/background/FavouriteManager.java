/*
 * Changes an article's favourite flag in the local database first and reports the change only when
 * that succeeds. With a network it is posted straight to the service; without one it goes into the
 * offline queue kept by SettingsManager, which holds at most one entry per article, its latest
 * change. Callers share one lazily created instance, and each call opens and closes its own
 * ArticlesDataSource.
 */
package background;

import database.data.FavouriteOfflineInformation;
import database.datasources.ArticlesDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.JSONRequestor_favouriteOpertion;
import network.utilities.NetworkUtilities;

/**
 * FavouriteManager stores favourite changes in the database and sends them to the service, or queues them
 * while offline (BaseActivity.reachabilityChanged sends the queue when the connection returns).
 */
public class FavouriteManager {
    private static FavouriteManager instance = null;

    public static FavouriteManager getInstance() {
        if (instance == null) {
            instance = new FavouriteManager();
        }
        return instance;
    }

    /**
     * @return false when the favourite limit is reached or the article is not stored
     */
    public boolean addToFavourite(int idArticle) {
        ArticlesDataSource ads = new ArticlesDataSource();
        ads.open();
        // && short-circuits, so addToFavourite is never tried once canAddFavourite reports the
        // limit.
        boolean ok = ads.canAddFavourite() && ads.addToFavourite(idArticle);
        ads.close();
        if (ok) {
            send(idArticle, true);
        }
        return ok;
    }

    public boolean removeFromFavourite(int idArticle) {
        ArticlesDataSource ads = new ArticlesDataSource();
        ads.open();
        boolean ok = ads.removeFromFavourite(idArticle);
        ads.close();
        if (ok) {
            send(idArticle, false);
        }
        return ok;
    }

    private void send(int idArticle, boolean add) {
        List<Integer> ids = Collections.singletonList(idArticle);
        List<Integer> none = new ArrayList<Integer>();
        if (NetworkUtilities.isNetworkAvailable()) {
            // The request takes an added list and a removed list: an add puts the id in the first
            // and leaves the second empty, a remove does the opposite.
            new JSONRequestor_favouriteOpertion().httpPost(add ? ids : none, add ? none : ids);
        } else {
            // only the last change of an article is kept, so the service gets its final state
            List<FavouriteOfflineInformation> queue = SettingsManager.getInstance().getFavouriteOfflineQueue();
            // Walks backwards so removing an entry does not skip the one after it; example: queue
            // [5 add, 7 add, 5 remove] plus a new add for 5 ends as [7 add, 5 add].
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.get(i).idArticle == idArticle) {
                    queue.remove(i);
                }
            }
            // addArticle and removeArticle are always opposite for a queued entry.
            queue.add(new FavouriteOfflineInformation(idArticle, add, !add));
            SettingsManager.getInstance().setFavouriteOfflineQueue(queue);
        }
    }
}
