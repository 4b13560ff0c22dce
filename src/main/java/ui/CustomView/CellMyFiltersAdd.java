/*
 * A fixed row that only inflates its layout into itself; it binds no data, so any instance fits
 * its list position.
 */
package ui.CustomView;

import android.content.Context;
import android.view.LayoutInflater;

import com.brinovik.brinovik.R;

import libraries.ListViews.AmazingListView.CellBase;

/**
 * The last My Filters row, which opens the filter editor.
 */
public class CellMyFiltersAdd extends CellBase {

    public CellMyFiltersAdd(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.cell_myfilters_add, this, true);
    }
}
