/*
 * Shows the user's saved filter pages as a list. Rows of PageTypeNone get an "add" cell that takes
 * no data, and every other row gets a filter cell filled from its page. Declaring two view types
 * lets the list recycle each kind of cell only into rows of the same kind.
 */
package libraries.ListViews.AmazingListView.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import database.data.Page;

import java.util.ArrayList;
import java.util.List;

import tools.Enumerators.PageType;

import ui.CustomView.CellMyFilters;
import ui.CustomView.CellMyFiltersAdd;

/**
 * The user's filters: a CellMyFilters per category or region page, and a CellMyFiltersAdd for the
 * closing PageTypeNone sentinel.
 */
public class CellMyFiltersAdapter extends BaseAdapter {
    private final List<Page> pages = new ArrayList<>();

    /**
     * The previous pages are dropped, not merged.
     */
    public void replaceCurrentDataBy(List<Page> list) {
        pages.clear();
        pages.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Page getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id changes whenever the list is replaced.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the add cell. It must stay below getViewTypeCount, which is 2.
        return pages.get(position).getPageType() == PageType.PageTypeNone ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The add cell shows no page data, so a recycled one is returned unchanged.
        if (getItemViewType(position) == 1)
            return convertView instanceof CellMyFiltersAdd ? convertView : new CellMyFiltersAdd(parent.getContext());
        CellMyFilters cell = convertView instanceof CellMyFilters ? (CellMyFilters) convertView : new CellMyFilters(parent.getContext());
        cell.setup(pages.get(position));
        return cell;
    }
}
