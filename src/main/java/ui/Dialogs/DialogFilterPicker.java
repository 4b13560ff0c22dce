/*
 * Shows a dialog listing every region and then every category, each ticked when the current
 * filters hold a page of the same type and name. Taps toggle ticks in a local selection. Cancel
 * closes without reporting anything. Set compares the ticks with the current filters and hands the
 * delegate the pages to add and the pages to remove. All the state of one dialog lives in
 * showDialog's locals captured by its listeners, so the shared instance carries nothing between
 * dialogs.
 */
package ui.Dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import database.data.Page;
import database.datasources.CategoriesDataSource;
import database.datasources.RegionsDataSource;

import java.util.ArrayList;
import java.util.List;

import tools.Enumerators.PageType;

/**
 * Dialog (layout dialog_filter_picker) listing the regions then the categories, each ticked when it
 * is one of the current filters. Set reports the ticks added and removed to the delegate.
 */
public class DialogFilterPicker {

    /**
     * Created on the first getInstance call and then reused; the object itself holds no state.
     */
    private static DialogFilterPicker instance;

    public static DialogFilterPicker getInstance() {
        if (instance == null) {
            instance = new DialogFilterPicker();
        }
        return instance;
    }

    public void showDialog(final List<Page> currentFilters, final DialogFilterPickerDelegate delegate) {
        final Dialog dialog = CustomDialog.createDialog(R.layout.dialog_filter_picker);
        ((TextView) dialog.findViewById(R.id.TextView_filterpicker_title)).setText("Filters");

        // Regions come first, then categories, each in its data source's alphabetical order. A
        // region and a category with the same name stay separate entries, because find also
        // compares the type.
        final List<Page> pages = new ArrayList<Page>();
        for (String region : RegionsDataSource.getAllRegionsAlphaSort()) {
            pages.add(new Page(PageType.PageTypeRegion, region));
        }
        for (String category : CategoriesDataSource.getAllCategoriesAlphaSort()) {
            pages.add(new Page(PageType.PageTypeCategory, category));
        }
        // Holds objects taken from pages itself, so contains and remove below match the very
        // instances the adapter shows.
        final List<Page> selected = new ArrayList<Page>();
        for (Page page : pages) {
            if (find(currentFilters, page) != null) {
                selected.add(page);
            }
        }

        ListView list = (ListView) dialog.findViewById(R.id.listArticles);
        final ArrayAdapter<Page> adapter = new ArrayAdapter<Page>(dialog.getContext(), R.layout.cell_filter, pages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every view, including the tick, is set on each call, because a recycled cell
                // still shows the previous row's values.
                View cell = convertView != null ? convertView : View.inflate(getContext(), R.layout.cell_filter, null);
                Page page = getItem(position);
                ((ImageView) cell.findViewById(R.id.ImageView_FilterIcon)).setImageResource(
                        page.getPageType() == PageType.PageTypeRegion ? R.drawable.tag_region_colour : R.drawable.tag_category_colour);
                ((TextView) cell.findViewById(R.id.TextView_FilterName)).setText(page.getPageName());
                cell.findViewById(R.id.cell_filter_tick).setVisibility(selected.contains(page) ? View.VISIBLE : View.INVISIBLE);
                return cell;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Page page = pages.get(position);
                // remove returns false when the page was not ticked, so one tap toggles: a ticked
                // page is unticked and any other page is ticked.
                if (!selected.remove(page)) {
                    selected.add(page);
                }
                // Redraws the rows so the changed tick shows.
                adapter.notifyDataSetChanged();
            }
        });

        dialog.findViewById(R.id.FilterPickerDialog_Button_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.FilterPickerDialog_Button_Set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Page> added = new ArrayList<Page>();
                List<Page> removed = new ArrayList<Page>();
                // A ticked page with no match in currentFilters is new, and it is reported as the
                // dialog's own Page object.
                for (Page page : selected) {
                    if (find(currentFilters, page) == null) {
                        added.add(page);
                    }
                }
                // Removed entries are the matching objects from currentFilters, not the dialog's
                // copies. Example: with filters [region Asia], unticking Asia and ticking category
                // LNG gives added [category LNG] and removed [the filters' own Asia object]. A
                // filter matching no listed region or category is never reported.
                for (Page page : pages) {
                    Page current = find(currentFilters, page);
                    if (current != null && !selected.contains(page)) {
                        removed.add(current);
                    }
                }
                // The dialog closes before the delegate runs, and only Set ever calls the
                // delegate.
                dialog.dismiss();
                delegate.filtersChanged(added, removed);
            }
        });

        dialog.show();
    }

    /** The page of the list with the same type and name, or null. */
    private static Page find(List<Page> list, Page page) {
        // A linear scan that returns the first match, so when the list has duplicates only the
        // first one is ever found.
        for (Page p : list) {
            if (p.getPageType() == page.getPageType() && p.getPageName().equals(page.getPageName())) {
                return p;
            }
        }
        return null;
    }

    public interface DialogFilterPickerDelegate {
        void filtersChanged(List<Page> filtersAdded, List<Page> filtersRemoved);
    }
}
