/*
 * Lists every region and category page as a row that can be ticked, grouped under "Regions" and
 * "Categories" headers. The caller owns selectedPages and changes it directly. getView recomputes
 * each row's tick from it, so the caller must refresh the list after changing the selection.
 * Headers appear where a row's title differs from the row above it, so pages should arrive with
 * the regions together and the categories together.
 */
package libraries.ListViews.AmazingListView.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinovik.brinovik.R;

import database.data.Page;

import java.util.ArrayList;
import java.util.List;

import libraries.ListViews.AmazingListView.SectionsAndScrollListView;

import tools.Enumerators.PageType;

import ui.CustomView.CellMyFiltersEdit;
import ui.CustomView.SectionView;

/**
 * Every region and category as a CellMyFiltersEdit, in a "Regions" and a "Categories" section; a
 * row is ticked when selectedPages holds a page of the same type and name.
 */
public class CellMyFiltersEditAdapter extends BaseAdapter implements SectionsAndScrollListView.SectionsAdapter {
    public List<Page> selectedPages = new ArrayList<>();
    /**
     * Kept for the caller to compare against selectedPages. Nothing in this adapter reads it.
     */
    public List<Page> originalySelectedPages = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();

    /**
     * Pages are appended to those already held, so calling this twice with the same list
     * duplicates every row.
     */
    public void insertDataInList(List<Page> list) {
        pages.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        // Any page type other than region falls under "Categories".
        return pages.get(position).getPageType() == PageType.PageTypeRegion ? "Regions" : "Categories";
    }

    @Override
    public int getSectionIcon(int position) {
        return pages.get(position).getPageType() == PageType.PageTypeRegion ? R.drawable.tag_region_white : R.drawable.tag_category_white;
    }

    @Override
    public boolean hasMorePages(boolean previous) {
        // The list is loaded in full, so no loading view is ever shown at either end.
        return false;
    }

    @Override
    public void requestMorePages(boolean previous) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellMyFiltersEdit cell = convertView instanceof CellMyFiltersEdit ? (CellMyFiltersEdit) convertView : new CellMyFiltersEdit(parent.getContext());
        Page page = pages.get(position);
        boolean ticked = false;
        // Matching is by type and name, not by object identity, so a Page loaded separately from
        // selectedPages still shows as ticked. The loop scans the whole selection for every row.
        for (Page p : selectedPages) {
            if (p.getPageType() == page.getPageType() && p.getPageName().equals(page.getPageName()))
                ticked = true;
        }
        cell.setup(page, ticked);
        // Example: with regions A and B followed by category C, headers go over rows 0 and 2 only.
        // If a region came after C, a second "Regions" header would appear.
        boolean start = position == 0 || !getSectionTitle(position).equals(getSectionTitle(position - 1));
        View sectionView = cell.findViewById(R.id.sectionView);
        // The header is hidden on rows that do not start a section, because a recycled cell may
        // still show one from an earlier position.
        sectionView.setVisibility(start ? View.VISIBLE : View.GONE);
        if (start)
            SectionView.bind(sectionView, getSectionTitle(position), getSectionIcon(position));
        return cell;
    }
}
