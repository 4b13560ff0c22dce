/*
 * An editor row that binds a Page and a selection flag. highlightTick can be called again to
 * change only the tick without binding the page again.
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
 * A row of the filter editor: icon, name and a tick showing whether the filter is selected.
 */
public class CellMyFiltersEdit extends CellBase {
    /**
     * Public, so code holding the row can read which Page it shows.
     */
    public Page page;

    public CellMyFiltersEdit(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.cell_myfilters_edit, this, true);
    }

    /**
     * Any page type other than category shows the region icon.
     */
    public void setup(Page page, boolean ticked) {
        this.page = page;
        ((ImageView) findViewById(R.id.imageview_icon)).setImageResource(page.getPageType() == PageType.PageTypeCategory ? R.drawable.actionbar_icon_category : R.drawable.actionbar_icon_region);
        ((TextView) findViewById(R.id.textview_title)).setText(page.getPageName());
        highlightTick(ticked);
    }

    /**
     * Changes only the tick image; the page, icon and name stay as setup left them, so toggling a
     * selection needs no rebind.
     */
    public void highlightTick(boolean ticked) {
        ((ImageView) findViewById(R.id.imageview_tick)).setImageResource(ticked ? R.drawable.myfilters_tick_yes : R.drawable.myfilters_tick_no);
    }
}
