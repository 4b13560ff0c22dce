/*
 * Shows the user's saved filters as a pull-to-refresh list ending in an "add" cell, and opens
 * either the edit screen or a filtered article list when a cell is tapped. refreshData compares
 * the filters held by SettingsManager with the copy in currentMyFilters, matching on page type and
 * name. Removed pages are dropped from the activity and their stored pages deleted, added pages
 * are registered with the activity, and a Flurry event records the change. If anything differs and
 * the adapter exists, jsonRequestor_setMyFilters posts. Pulling to refresh posts
 * jsonRequestor_getMyFilters instead, whose callbacks end the refresh and re-run refreshData when
 * a change is reported.
 */
package ui.Fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Page;
import database.datasources.PagesDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libraries.ListViews.AmazingListView.adapters.CellMyFiltersAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import network.JSONRequestor_getMyFilters;
import network.JSONRequestor_setMyFilters;
import network.utilities.NetworkUtilities;

import tools.Enumerators.AppViewMode;
import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;
import ui.Activities.MyFiltersActivity;
import ui.CustomView.CellMyFilters;
import ui.CustomView.CellMyFiltersAdd;
import ui.Dialogs.CustomDialog;

public class MyFiltersFragment extends BaseFragment implements JSONRequestor_getMyFilters.JSONListener_getMyFilters {
	
	private View 										view;
	private PullToRefresh_SectionsAndScrollListView 	listMyFilters;
	private CellMyFiltersAdapter 						adapter = null;
	private JSONRequestor_getMyFilters 					jsonRequestor_getMyFilters = null;
	private JSONRequestor_setMyFilters 					jsonRequestor_setMyFilters = null;
	/**
	 * Last filter list seen by refreshData; it starts empty, so the first call treats every saved
	 * filter as added and registers each with the activity.
	 */
	private List<Page> 									currentMyFilters = new ArrayList<Page>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Init variables
		jsonRequestor_getMyFilters = new JSONRequestor_getMyFilters();
		// Only the get requestor reports back to this fragment; the set requestor's result is not
		// handled here.
		jsonRequestor_getMyFilters.setListener(this);
		jsonRequestor_setMyFilters = new JSONRequestor_setMyFilters();
		
		//
		// VIEW CREATION
		//
		view = inflater.inflate(R.layout.fragment_myfilters, container, false);
		
		// Title font
		TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        // The same typeface is applied to the title and the back button.
        Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(font);
		
		// buttonBack is inherited from BaseFragment and is assigned only here, which is why
		// viewWillAppear null-checks it.
		buttonBack = (Button) view.findViewById(R.id.button_back);
		buttonBack.setTypeface(font);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go back into the stack
				if (BaseActivity.getInstance().canGoBack()) {
					BaseActivity.getInstance().goBack();
				}
			}
		});

		ImageButton buttonEdit = (ImageButton) view.findViewById(R.id.navigationbar_button_edit);
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditActivity();
			}
		});
		
		// List
		listMyFilters = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listMyFilters);
		// adapter stays null until this point, and while it is null refreshData skips both the
		// list update and the set request.
		adapter = new CellMyFiltersAdapter();
		listMyFilters.setAdapter(adapter);
		
		//
		// EVENTS
		//
		
		// Pull to refresh
		listMyFilters.setRefreshListener(new PullToRefresh_SectionsAndScrollListView.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefresh_SectionsAndScrollListView listView) {
				if (NetworkUtilities.isNetworkAvailable()) {
					// The outcome arrives through getMyFiltersSucceed, getMyFiltersFailed or
					// sessionExpired, and each of them calls finishRefreshing.
					jsonRequestor_getMyFilters.httpPost();
				} else {
					// When offline, the alert is shown and the spinner is stopped after a 500 ms
					// delay rather than at once.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							NetworkUtilities.isNetworkAvailableAlert();
							listMyFilters.finishRefreshing();
						}
					}, 500);
				}
			}
		});
		
		// Clic on items
		listMyFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Cells are told apart by exact class, so a subclass of either cell would match
				// neither branch.
				if (view.getClass() == CellMyFiltersAdd.class) {
					// Add a filter...
					showEditActivity();
					
				} else if (view.getClass() == CellMyFilters.class) {
					// Existing filter
					Page page = ((CellMyFilters)view).page;
					
					// Check if there is no article in db and no internet
					if (!NetworkUtilities.isNetworkAvailable()) {
						PagesDataSource datasource = new PagesDataSource();
						datasource.open();
						boolean isPageEmpty = datasource.isPageTypeEmpty(page.getPageType(), page.getPageName());
						datasource.close();
						if (isPageEmpty) {
							NetworkUtilities.isNetworkAvailableAlert();
							return;
						}
					}
					
					// Flurry
					Map<String, String> myFiltersFlurry = new HashMap<String, String>();
					myFiltersFlurry.put("Filter", page.getPageName());
					myFiltersFlurry.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
					FlurryAgent.logEvent("My Filters - Open Filter", myFiltersFlurry);
					
					// See details of filter
					BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeFilteredList, page.getPageType().getValue(), page.getPageName(), true, true);
				}
			}
		});
		
		return view;
	}

	/**
	 * Nested loops compare both lists in each direction. Example: current [A, B] and new [B, C]
	 * give A removed (dropped from the activity and its stored pages deleted) and C added; the
	 * sizes are equal, but the membership change still sets networkRequestNecessary.
	 */
	public void refreshData() {
		// Get the new list of filters
		boolean networkRequestNecessary = false;
		List<Page> newMyFilters = SettingsManager.getInstance().getMyFilters();
		// A size change alone is enough to require the request, before any membership check.
		if (newMyFilters.size() != currentMyFilters.size()) {
			networkRequestNecessary = true;
		}
		
		// Diff between current and the new one
		String newPagesAdded = ""; // Flurry
		String newPagesRemoved = ""; // Flurry
		// Old ones no longer in the new list
		for (Page currentPage : currentMyFilters) {
			boolean pageFound = false;
			for (Page newPage : newMyFilters) {
				// Two pages match when their page types are the same enum constant and their names
				// are equal.
				if (currentPage.getPageType() == newPage.getPageType() && currentPage.getPageName().equals(newPage.getPageName())) {
					pageFound = true;
					break;
				}
			}
			if (!pageFound) {
				// Flurry
				if (newPagesRemoved.length() == 0) {
					newPagesRemoved = currentPage.getPageName();
				} else {
					newPagesRemoved += ", " + currentPage.getPageName();
				}
				
				networkRequestNecessary = true;
				BaseActivity.getInstance().removeFilteredList(currentPage);
				PagesDataSource dataSource = new PagesDataSource();
				dataSource.open();
				// Deletes every stored page for this type and name, so an offline tap on a
				// re-added filter sees an empty page.
				dataSource.removeAllPages(currentPage.getPageType(), currentPage.getPageName()); // Empty db for this page
				dataSource.close();
			}
		}
		// New ones
		for (Page newPage : newMyFilters) {
			boolean pageFound = false;
			for (Page currentPage : currentMyFilters) {
				if (currentPage.getPageType() == newPage.getPageType() && currentPage.getPageName().equals(newPage.getPageName())) {
					pageFound = true;
					break;
				}
			}
			if (!pageFound) {
				// Flurry
				if (newPagesAdded.length() == 0) {
					newPagesAdded = newPage.getPageName();
				} else {
					newPagesAdded += ", " + newPage.getPageName();
				}
				
				networkRequestNecessary = true;
				BaseActivity.getInstance().addFilteredList(newPage);
			}
		}
		
		// Something changed
		if (newPagesRemoved.length() > 0 || newPagesAdded.length() > 0) {
			// Flurry
			if (newPagesRemoved.length() == 0) {
				// An empty side is logged as "/" so that both Flurry parameters always hold text.
				newPagesRemoved = "/";
			}
			if (newPagesAdded.length() == 0) {
				newPagesAdded = "/";
			}
			Map<String, String> saveFlurry = new HashMap<String, String>();
			saveFlurry.put("Added", newPagesAdded);
			saveFlurry.put("Removed", newPagesRemoved);
			saveFlurry.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
			FlurryAgent.logEvent("My Filters - Changed", saveFlurry);
		}
		
		// Replaced even when adapter is null, so these add and remove actions are not repeated on
		// the next call.
		currentMyFilters = newMyFilters;
		if (adapter != null) {
			BaseActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-reads the filters and appends a PageTypeNone page named "add", so the add
					// cell is always the last row.
					List<Page> newList = SettingsManager.getInstance().getMyFilters();
					newList.add(new Page(PageType.PageTypeNone, "add")); // Add the "fake" add
					adapter.replaceCurrentDataBy(newList);
				}
			});
			
			// Reached only while the adapter exists; otherwise a change is recorded in
			// currentMyFilters without posting.
			if (networkRequestNecessary) {
				// Update items if necessary
				jsonRequestor_setMyFilters.httpPost();
			}
		}
	}

	@Override
	public void viewWillAppear() {
		refreshData();
		
		// Set the right pull to refresh state, for login/not logged in
		if (listMyFilters != null) {
			// Pull to refresh is enabled only for a logged-in user and disabled otherwise.
			if (SettingsManager.getInstance().getLogged()) {
				listMyFilters.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.PULLDOWN);
			} else {
				listMyFilters.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
			}
		}
		
		// Back button
		if (buttonBack != null) {
			// Go back into the stack
			if (BaseActivity.getInstance().canGoBack()) {
				// The back button is shown only when the activity can go back.
				buttonBack.setVisibility(View.VISIBLE);
			} else {
				buttonBack.setVisibility(View.GONE);
			}
		}
	}

	private void showEditActivity() {
		Intent i = new Intent(BaseActivity.getInstance(), MyFiltersActivity.class);
		// Starts MyFiltersActivity from the activity with request code 1, sliding it up while the
		// current screen stays.
		BaseActivity.getInstance().startActivityForResult(i, 1);
		BaseActivity.getInstance().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	}

	// JSON callbacks :
	
	@Override
	public void getMyFiltersSucceed(boolean changeHappened) {
		listMyFilters.finishRefreshing();
		
		// Only a reported change re-runs refreshData, which diffs against currentMyFilters again.
		if (changeHappened) {
			refreshData();
		}
	}

	@Override
	public void getMyFiltersFailed() {
		// The spinner is stopped before the error dialog is shown.
		listMyFilters.finishRefreshing();
		
		// Erreur de connexion au serveur
		CustomDialog.getInstance().showUnexpectedError();
	}

	@Override
	public void sessionExpired() {
		listMyFilters.finishRefreshing();
		
		BaseActivity.getInstance().sessionExpired();
	}
}
