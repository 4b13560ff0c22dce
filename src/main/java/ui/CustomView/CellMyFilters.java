/*
 * A list cell that inflates its own row layout and binds one Page to it, showing an icon by page
 * type and the page's name.
 */
package ui.CustomView;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import database.data.Page;

import libraries.ListViews.AmazingListView.CellBase;

import tools.Enumerators.PageType;

/**
 * A My Filters row: the filter's category or region icon and its name.
 */
public class CellMyFilters extends CellBase {
    /**
     * Public, so code holding the cell can read which Page the row shows.
     */
    public Page page;

    public CellMyFilters(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.cell_myfilters, this, true);
    }

    /**
     * Category pages get the category icon; every other page type, not only regions, gets the
     * region icon.
     */
    public void setup(Page page) {
        this.page = page;
        ((ImageView) findViewById(R.id.imageview_icon)).setImageResource(page.getPageType() == PageType.PageTypeCategory ? R.drawable.actionbar_icon_category : R.drawable.actionbar_icon_region);
        ((TextView) findViewById(R.id.textview_title)).setText(page.getPageName());
    }
}
