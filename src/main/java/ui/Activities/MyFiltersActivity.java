/*
 * Lets the user pick which regions and categories make up their saved filters. onCreate copies the
 * stored filters twice, as clones, into the adapter's selected and original lists. It then fills
 * the list with one Page per region followed by one per category, and a tap on a row adds or
 * removes that page in the selected list. Save writes the selected list to SettingsManager and
 * finishes with RESULT_OK. Cancel and back finish without setting a result. The lifecycle
 * callbacks register this activity as the application's current activity and clear that
 * registration only while it still points here.
 */
package ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import background.ApplicationContext;
import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Page;
import database.datasources.CategoriesDataSource;
import database.datasources.RegionsDataSource;

import java.util.ArrayList;
import java.util.List;

import libraries.ListViews.AmazingListView.adapters.CellMyFiltersEditAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import tools.Enumerators.PageType;

import ui.CustomView.CellMyFiltersEdit;
import ui.CustomView.SectionView;
import ui.Fragments.MyFiltersFragment;

public class MyFiltersActivity extends Activity {

    /**
     * Content root found after setContentView; every child view is looked up through it.
     */
    View view = null;

    private MyFiltersFragment myFiltersFragment;
            
    private PullToRefresh_SectionsAndScrollListView listMyFilters;
    /**
     * Holds the displayed pages plus two lists: selectedPages, which the user edits, and
     * originalySelectedPages, a snapshot of the stored filters.
     */
    private CellMyFiltersEditAdapter adapter;
    
    @Override
    protected void onStart() {
        super.onStart();

        // Start a new session with Flurry
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop the session with Flurry
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen so code going through ApplicationContext can reach the activity
        // now in front.
        ApplicationContext.getContext().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the registration only if another activity has not already replaced it.
        if (ApplicationContext.getContext().getCurrentActivity() != null && ApplicationContext.getContext().getCurrentActivity().equals(this)) {
            ApplicationContext.getContext().setCurrentActivity(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ApplicationContext.getContext().getCurrentActivity() != null && ApplicationContext.getContext().getCurrentActivity().equals(this)) {
            ApplicationContext.getContext().setCurrentActivity(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide application title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set content view
        setContentView(R.layout.activity_myfilters_edit);
                    
        // Update view
        view = getWindow().getDecorView().findViewById(android.R.id.content);

        // Setup fonts
        Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        
        // Both headings use the custom font loaded from BaseActivity's assets above.
        TextView title = (TextView) view.findViewById(R.id.title_myfilters);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle_myfilters);
                
        title.setTypeface(font);
        subtitle.setTypeface(font);
               
        // Get button save
        Button buttonSave = (Button) view.findViewById(R.id.button_save);
        buttonSave.setTypeface(font);
        
        // Setup listener
        buttonSave.setOnClickListener(new View.OnClickListener() {            
            // Stores the adapter's current selectedPages list, i.e. the result of all toggles made
            // since onCreate.
            public void onClick(View v) {
                // Update settings
                SettingsManager.getInstance().setMyFilters(adapter.selectedPages);
                
                //Dismiss
                shouldDismiss(false);
            }
        });

        // Get button cancel
        Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setTypeface(font);
        
        // Setup listener
        buttonCancel.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                //Dismiss
                shouldDismiss(true);
            }
        });
        
        // Get list from view
        listMyFilters = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listMyFilters);
        
        // Setup adapter
        adapter = new CellMyFiltersEditAdapter();
        // Both lists are created fresh here, before the row-click handler and the save button can
        // read them.
        adapter.selectedPages = new ArrayList<Page>();
        adapter.originalySelectedPages = new ArrayList<Page>();
        
        // Insert pages
        try {
            // Each stored page is cloned once for each list, so toggles change neither the stored
            // objects nor the original snapshot. If clone fails, the loop stops at that page and
            // both lists keep only the pages copied before it.
            List<Page> originalPages = SettingsManager.getInstance().getMyFilters();
            for (Page p : originalPages) {
                adapter.originalySelectedPages.add(p.clone());
                adapter.selectedPages.add(p.clone());
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        
        listMyFilters.setAdapter(adapter);
        
        //------------------------------
        // SECTIONS
        //------------------------------     
        
        // Section header
        final SectionView sectionHeader = new SectionView(BaseActivity.getInstance());
        
        // Set the sections header from the inherited template
        listMyFilters.setPinnedHeaderView(sectionHeader.findViewById(R.id.ItemHeader_LinearLayout));
        // Puts the list in its DISABLED state rather than letting it start as a pull-to-refresh
        // list.
        listMyFilters.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
        // Register a listener for item clicks in the list
        listMyFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only rows whose class is exactly CellMyFiltersEdit toggle; any other row, or a
            // subclass of that cell, is ignored.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                
                // Is a cell
                if (view.getClass().equals(CellMyFiltersEdit.class)) {
                    CellMyFiltersEdit cell = (CellMyFiltersEdit) view;
                                                           
                    boolean ticked = false;
                    // Matches by page type and name, not by identity, because selected pages are
                    // clones. E.g. a region row "North" matches a selected region page named
                    // "North" but not a category page with that name.
                    for (Page p : adapter.selectedPages) {
                        if (cell.page.getPageType() == p.getPageType() && cell.page.getPageName().equals(p.getPageName())) {
                            ticked = true;
                            adapter.selectedPages.remove(p);
                            // The break right after remove is needed, since continuing a for-each
                            // loop over a list just modified would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                    if (ticked) {
                        cell.highlightTick(false);
                    } else {
                        // Adds the cell's own page object, not a clone, so one list can hold both
                        // clones and row pages.
                        adapter.selectedPages.add(cell.page);
                        cell.highlightTick(true);
                    }
                }
            } 
        });
        
        // Insert regions
        List<Page> pages = new ArrayList<Page>();
        // Regions come first, then categories, each in the order their data source returns;
        // insertDataInList receives them in this order.
        for (String region : RegionsDataSource.getAllRegionsAlphaSort()) {
            Page page = new Page();
            page.setPageType(PageType.PageTypeRegion);
            page.setPageName(region);
            pages.add(page);
        }
        
        // Insert categories
        for (String category : CategoriesDataSource.getAllCategoriesAlphaSort()) {
            Page page = new Page();
            page.setPageType(PageType.PageTypeCategory);
            page.setPageName(category);
            pages.add(page);
        }
        
        // Hands the combined list to the adapter, which decides how rows and sections are laid
        // out.
        adapter.insertDataInList(pages);
    }
    
    /**
     * With didCancel true no result is set, so the calling activity gets Android's default
     * cancelled result. With false it gets RESULT_OK and an Intent whose "name" extra is this
     * class's toString().
     */
    private void shouldDismiss(boolean didCancel) {
        if (!didCancel) {
            // Make an intent to reference the current activity
            Intent resultIntent = new Intent(this, MyFiltersActivity.class);
            // Include data about which class this button came from
            resultIntent.putExtra("name", MyFiltersActivity.class.toString());

            // Set result resultCode and intent
            setResult(RESULT_OK, resultIntent);
        }
                            
        finish();
        // Called after finish() so the screen slides out downward while the one beneath stays
        // still.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Starts as true so the back key counts as handled and does not also run the default
        // finish.
        boolean result = true;

        // If back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Dismiss dialog
            shouldDismiss(true);
        } else {
            // If different key pressed, pass the event through the superclass
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

}
