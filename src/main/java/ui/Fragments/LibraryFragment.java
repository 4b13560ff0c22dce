/*
 * Runs the library screen: it groups the stored issues by publication year, shows a row of year
 * tokens, a cover flow of the selected year's covers and the article list of the centred issue.
 * viewWillAppear calls reloadData, which rebuilds issuesByYear from IssuesDataSource and rebuilds
 * the tokens when their years differ. It then calls changeYear(currentYear, true) and moves the
 * cover flow back to currentIssue. changeYear compares each issue's stored article count with its
 * expected count; when any fall short it requests those issues from the server, and
 * getIssuesSucceed reloads with that year. The refresh button asks for all issue information, and
 * a successful reply with changes resets to the last-twelve-months bucket. currentYear and
 * currentIssue are shared by the listeners, the token delegate and the network callbacks.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.SettingsManager;

import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.datasources.ArticlesDataSource;
import database.datasources.IssuesDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import network.JSONRequestor_getAllIssuesInformation;
import network.JSONRequestor_getIssues;
import network.utilities.NetworkUtilities;

import pl.polidea.coverflow.CoverFlow;
import pl.polidea.coverflow.ResourceImageAdapter;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.Helpers;

import ui.Activities.BaseActivity;
import ui.CustomView.BounceHorizontalScrollView;
import ui.CustomView.CellArticle;
import ui.CustomView.TokenYearView;
import ui.Dialogs.CustomDialog;
import ui.Dialogs.CustomProgressDialog;

/**
 * Acts as the year-token delegate and as the listener of both requestors, so token taps and server
 * replies all come back to this instance and its shared year and issue state.
 */
@SuppressWarnings("deprecation")
public class LibraryFragment extends BaseFragment implements TokenYearView.TokenYearViewDelegate, JSONRequestor_getIssues.JSONListener_getIssues, JSONRequestor_getAllIssuesInformation.JSONListener_getAllIssuesInformation {
	
	private LinearLayout layoutYearTokens = null;
	private BounceHorizontalScrollView layoutYearTokensParent = null;
	private CoverFlow coverflow = null;
	private PullToRefresh_SectionsAndScrollListView listArticles = null;
	private TextView textViewIssueTitle = null;

	private ResourceImageAdapter coverImageAdapter = null;
	private CellArticleAdapter adapter = null;
	private View view = null;

	private JSONRequestor_getIssues jsonRequestor_getIssues = null;
	private JSONRequestor_getAllIssuesInformation jsonRequestor_getAllIssuesInformation = null;

	/**
	 * Holds -1 until a year has been chosen, and 9999 for the bucket of issues published in the
	 * last twelve months.
	 */
	private int currentYear = -1;
	/**
	 * Holds the id of the issue centred in the cover flow, or -1 when there is none.
	 */
	private int currentIssue = -1;
	/**
	 * Holds pairs of (year, issues). After reloadData the pairs are sorted by year in descending
	 * order, and each list is sorted newest first.
	 */
	private List<Pair<Integer, List<Issue>>> issuesByYear = new ArrayList<Pair<Integer,List<Issue>>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept so that reloadData does nothing if it is called before the layout
		// exists.
		view = inflater.inflate(R.layout.fragment_library, container, false);
		
		// Instantiate the requestors
		jsonRequestor_getIssues = new JSONRequestor_getIssues();
		// Both requestors report to this fragment, which routes their results into reloadData or
		// the error dialog.
		jsonRequestor_getIssues.setListener(this);
		jsonRequestor_getAllIssuesInformation = new JSONRequestor_getAllIssuesInformation();
		jsonRequestor_getAllIssuesInformation.setListener(this);
		
		TextView navigationBarTitle = (TextView)view.findViewById(R.id.navigationbar_title);
		// One font is loaded from assets and shared by the title and the back button.
		Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
		navigationBarTitle.setTypeface(fontNavigationBar);
		
		buttonBack = (Button)view.findViewById(R.id.button_back);
		buttonBack.setTypeface(fontNavigationBar);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Pop from fragment stack and set view
				if (BaseActivity.getInstance().canGoBack()) {
					BaseActivity.getInstance().goBack();
				}
			}
		});
		
		ImageButton buttonRefresh = (ImageButton)view.findViewById(R.id.navigationbar_button_refresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request goes out only when the network check passes; both
				// getAllIssuesInformation callbacks dismiss the progress dialog shown here.
				if (NetworkUtilities.isNetworkAvailableAlert()) {
					CustomProgressDialog.getInstance().showInfiniteProgressDialog();
					
					//Get all the issues from the server
					jsonRequestor_getAllIssuesInformation.httpPost();
				}
			}
		});

		layoutYearTokens = (LinearLayout)view.findViewById(R.id.layout_token);
		layoutYearTokensParent = (BounceHorizontalScrollView)view.findViewById(R.id.layout_token_parent);
		// The token row stays hidden until reloadData finds at least one year to show.
		layoutYearTokensParent.setVisibility(View.GONE);

		textViewIssueTitle = (TextView)view.findViewById(R.id.library_issue_title);
		Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
		textViewIssueTitle.setTypeface(font);
		textViewIssueTitle.setText("");
		
		listArticles = (PullToRefresh_SectionsAndScrollListView)view.findViewById(R.id.listArticles);
		adapter = new CellArticleAdapter();
		// Articles are sorted by date ascending with the header hidden. Pull-to-refresh is
		// disabled, because refreshing goes through the navigation bar button.
		adapter.hideHeader = true;
		adapter.setSortOrder(ArticlesSortOrder.ArticlesSortOrderASC);
		adapter.setSortType(ArticlesSortType.ArticlesSortTypeDate);
		listArticles.setAdapter(adapter);
		listArticles.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
		listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Only CellArticle rows react to taps; other row views in the list are ignored.
				if (view.getClass().equals(CellArticle.class)) {
					cellIsTouched((CellArticle)view);
				}
			}
		});

		coverflow = (CoverFlow)view.findViewById(R.id.coverflowReflect);
		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View  view, int position, long id) {
				// The position indexes the same list that changeYear used to fill the cover
				// adapter, so cover i is issues.get(i).
				List<Issue> issues = getYear(currentYear);
				Issue touchedIssue = issues.get(position);
				// Only a tap on the already-centred cover opens the issue; tapping any other cover
				// does nothing here.
				if (touchedIssue.getIdIssue()==currentIssue) {
					//Open the selected issue
					BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeIssue, currentIssue, null, true, true);
				}
			}
		});
		coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// Selections made while userIsTouching is true are skipped, so the articles are
				// queried only when the cover flow is not being touched.
				if (coverflow.userIsTouching==false) {
					List<Issue> issues = getYear(currentYear);

					// When there is no bucket, or the position lies past the end of the list, the
					// title is cleared and no issue counts as current.
					if (issues==null || (issues.size()-1)<position) {
						textViewIssueTitle.setText("");
						currentIssue = -1;
					} else {
						Issue issue = issues.get(position);
						currentIssue = issue.getIdIssue();
						textViewIssueTitle.setText(issue.getTitle());

						//Retrieve the articles
						if (adapter != null && issue != null) {
							// Any expanded article is collapsed, because the list content is about
							// to change.
							adapter.setIdArticleExpanded(-1);
							ArticlesDataSource articleManager = new ArticlesDataSource();
							articleManager.open();
							// Fetches the issue's articles from the database; changeYear counts
							// with getArticlesOfIssueIncHidden instead.
							List<Article> articles = articleManager.getArticlesOfIssue(issue.getIdIssue()); 
							articleManager.close();

							//Show the articles
							adapter.replaceCurrentDataBy(articles);
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }
		});
		
		// Resetting the year makes the next viewWillAppear start from the last-twelve-months
		// bucket.
		currentYear = -1;
		
		return view;
	}
	
	@Override
	public void viewWillAppear() {
		if (adapter != null) {
			
			//If it is the first time used show latest year
			if (currentYear<0) {
				// 9999 is the key of the last-twelve-months bucket, which sorts first in the
				// descending year order.
				currentYear = 9999;
			}
			
			//set the current data to what the user has previously selected
			reloadData();
			
			//Check if the button back should be hidden of really needed
			if (buttonBack!=null) {
				if (BaseActivity.getInstance().canGoBack()) {
					buttonBack.setVisibility(View.VISIBLE);
				} else {
					buttonBack.setVisibility(View.GONE);
				}
			}
		}
	}
	
	//Helper method which gets the issues of the current year
	public List<Issue> getYear(int year) {
		// Scans the buckets in order and returns null when none matches.
		List<Issue> issues = null;
		for (int i = 0; i < issuesByYear.size(); i++) {
			if (issuesByYear.get(i).first==currentYear) {
				issues = issuesByYear.get(i).second;
				break;
			}
		}
		return issues;
	}

	//Method called when a cell is touched
	public void cellIsTouched(CellArticle cell) {
		ArticlesDataSource articleManager = new ArticlesDataSource();
		articleManager.open();
		// The article is added to history before it is either opened or expanded.
		articleManager.addToHistory(cell.idArticle);
		articleManager.close();

		// Logged-in users open the article screen. Everyone else toggles inline expansion, and at
		// most one cell is expanded at a time.
		if (SettingsManager.getInstance().getLogged()) {
			BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, cell.idArticle, null, true, true);
		} else {
			// Tapping the cell that is already expanded collapses it and clears the expanded id.
			if (adapter.getIdArticleExpanded()!=-1 && adapter.getIdArticleExpanded()==cell.idArticle) {
				cell.expandCell(false);
				adapter.setIdArticleExpanded(-1);
			} else {
				if (adapter.getIdArticleExpanded()!=-1) {
					int idToCollapse = adapter.getIdArticleExpanded();
					adapter.setIdArticleExpanded(-1);
					// The previously expanded cell is found through its tag, the article id. It
					// may no longer be on screen, hence the null check.
					CellArticle cellToCollapse = (CellArticle)listArticles.findViewWithTag(idToCollapse);
					if (cellToCollapse != null) {
						cellToCollapse.expandCell(false);
					}
				}
				cell.expandCell(true);
				adapter.setIdArticleExpanded(cell.idArticle);
			}
		}
	}
	
	//Switch to the given year; returns false if the year can't be shown yet
	public boolean changeYear(int newYear, boolean force) {
		// Asking for the current year without force returns true and does no work.
		if (currentYear!=newYear || force==true) {
			//Check if all the articles for each issue are downloaded
			List<Issue> issues = null;
			for (int i = 0; i < issuesByYear.size(); i++) {
				if (issuesByYear.get(i).first==newYear) {
					issues = issuesByYear.get(i).second;
					break;
				}
			}

			// A year that has no bucket is refused; tokenTouched then keeps the highlight on the
			// current year.
			if (issues==null) {
				return false;
			}

			List<Integer> idIssuesToRetrieve = new ArrayList<Integer>();
			ArticlesDataSource datasource = new ArticlesDataSource();
			datasource.open();
			for (Issue issue : issues) {
				// Hidden articles count too. For example, an issue expecting 12 articles with 10
				// stored is queued for download.
				List<Article> articles = datasource.getArticlesOfIssueIncHidden(issue.getIdIssue());
				if (articles.size()<issue.getNbArticles()) {
					idIssuesToRetrieve.add(issue.getIdIssue());
				}
			}
			datasource.close();

			if (idIssuesToRetrieve.size()>0) {
				
				//Retrieve the issues with missing articles from the server
				if (NetworkUtilities.isNetworkAvailableAlert()) {
					CustomProgressDialog.getInstance().showInfiniteProgressDialog();
					
					//Request the missing issues
					jsonRequestor_getIssues.httpPost(idIssuesToRetrieve, newYear);
					return false;
				} else {
					return false;
				}
			} else {
				// Every issue is complete, so the year switches at once and the covers are
				// rebuilt.
				currentYear = newYear;
				
				String[] urls = new String[issues.size()];
				Integer [] placeholders = new Integer[issues.size()];
				
				int counter = 0;
				for (Issue issue : issues) {
					// The GM app type always uses one placeholder. Other app types use one
					// placeholder for issues published before 2009 and another from 2009 on.
					if (SettingsManager.getInstance().getAppType()==AppType.AppTypeGM) {
						placeholders[counter] = R.drawable.cover_gm;
					} else if (issue.getPublishedYear()<2009) {
						placeholders[counter] = R.drawable.cover_lngfocus;
					} else {
						placeholders[counter] = R.drawable.cover_lngbr;
					}
					urls[counter] = issue.getCoverURL();

					counter++;
				}
				
				// A new adapter is built on every switch from parallel arrays, so index i is both
				// the cover position and issues.get(i).
				coverImageAdapter = new ResourceImageAdapter(BaseActivity.getInstance());
				coverImageAdapter.setResources(urls, placeholders);
				coverflow.setAdapter(coverImageAdapter);
				return true;
			}
		}
		
		return true;
	}
	
	/**
	 * Rebuilds the year buckets and tokens from the database, then reapplies the current year and
	 * issue. Callers set currentYear and currentIssue beforehand to choose what is shown.
	 */
	private void reloadData() {
		if (view !=null) {
			// Retrieve all the issues in the app
			IssuesDataSource issuesDatasource = new IssuesDataSource();
			issuesDatasource.open();
			List<Issue> issues = issuesDatasource.getAllIssues();
			issuesDatasource.close();

			// Initialize all the data
			issuesByYear = new ArrayList<Pair<Integer,List<Issue>>>();
			List<Issue> last12Months = new ArrayList<Issue>();
			// The cutoff is one year ago in milliseconds. getDatePublished is in seconds and is
			// multiplied by 1000L in long arithmetic: 1,400,000,000 s becomes 1,400,000,000,000 ms
			// without int overflow.
			long todayLastYear = Helpers.getTodayLastYear().getTime();
			int latestYear = 0;
			
			// Process the issues
			for (Issue issue : issues) {
				int publishedYear = issue.getPublishedYear();
				
				//Store the latest year
				if (publishedYear>latestYear) {
					// The latest year is recorded before the GM filter, so it is the maximum over
					// every stored issue.
					latestYear = publishedYear;
				}
				
				//The GM app only shows issues from 2004 onwards
				if (SettingsManager.getInstance().getAppType()==AppType.AppTypeGM && publishedYear<2004) {
					continue;
				}

				//Add to issues of last 12 month
				if (issue.getDatePublished()*1000L>todayLastYear) {
					if (last12Months.contains(issue)==false) {
						last12Months.add(issue);
					}
				}

				// Put issue under correct year
				boolean found = false;
				for (int i = 0; i<issuesByYear.size();i++) {
					if (issuesByYear.get(i).first==publishedYear) {
						if (issuesByYear.get(i).second.contains(issue)==false) {
							issuesByYear.get(i).second.add(issue);
							found = true;
							break;
						} 
					}
				}

				if (found==false) {
					// Year not yet added to this list, create new one
					List<Issue> newData = new ArrayList<Issue>();
					newData.add(issue);
					issuesByYear.add(new Pair<Integer,List<Issue>>(publishedYear, newData));
				}
			}
			
			//Remove the items of latest year
			for (int i = 0; i<issuesByYear.size(); i++) {
				if (issuesByYear.get(i).first == latestYear) {
					issuesByYear.remove(i);
					break;
				}
			}
			
			//If necessary, add the last 12 months
			if (last12Months!=null && last12Months.size()>0) {
				issuesByYear.add(new Pair<Integer, List<Issue>>(9999,last12Months));
			}
			
			// Order years to show in descending mode
			Collections.sort(issuesByYear, new Comparator<Pair<Integer, List<Issue>>>() {
				@Override
				public int compare(Pair<Integer, List<Issue>> arg0, Pair<Integer, List<Issue>> arg1) {
					return arg1.first.compareTo(arg0.first);
				}
			});

			//Order the issues by date descending
			for (Pair<Integer, List<Issue>> pair : issuesByYear) {
				// Within each bucket the issues are ordered newest first, which fixes the cover
				// flow order.
				Collections.sort(pair.second, new Comparator<Issue>() {
					@Override
					public int compare(Issue arg0, Issue arg1) {
						return arg1.getDatePublishedDate().compareTo(arg0.getDatePublishedDate());
					}
				});
			}
			
			// We have received new data, check if we should reload the UI for the year tokens
			boolean shouldReloadYearUI = false;

			//Check if all the tokens that currently exist are correct
			for (int i=layoutYearTokens.getChildCount()-1;i>=0;i--) {
				View view = layoutYearTokens.getChildAt(i);
				if (view.getClass()==TokenYearView.class) {
					//Higlight or Unhighlight
					TokenYearView token = (TokenYearView)view;
					if (token.year == currentYear) {
						token.highlightToken();
					} else {
						token.unhighlightToken();
					}
					
					boolean found = false;
					for (int k=0;k<issuesByYear.size();k++) {
						Integer year = issuesByYear.get(k).first;
						if (year.equals(token.year)) {
							found = true;
							break;
						}
					}
					if (found==false) {
						shouldReloadYearUI = true;
						break;
					}
				}
			}

			//Check if there are yearTokens that are not yet in the UI, if not all are up to date then reload the UI
			if (shouldReloadYearUI==false) {
				for (int i=0;i<issuesByYear.size();i++) {
					Integer year = issuesByYear.get(i).first;
					boolean found = false;
					for (int k=layoutYearTokens.getChildCount()-1;k>=0;k--) {
						View view = layoutYearTokens.getChildAt(k);
						if (view.getClass()==TokenYearView.class) {
							TokenYearView token = (TokenYearView)view;
							if (year.equals(token.year)) {
								found = true;
								break;
							}
						}
					}
					if (found==false) {
						shouldReloadYearUI = true;
						break;
					}
				}
			}

			if (shouldReloadYearUI) {

				// Remove all tokens
				for (int i = layoutYearTokens.getChildCount()-1; i >= 0; i--) {
					if (layoutYearTokens.getChildAt(i).getClass()==TokenYearView.class) {
						layoutYearTokens.removeViewAt(i);
					}
				}

				// Show tokens if there are any
				if (issuesByYear.size() > 0) {
					layoutYearTokensParent.setVisibility(View.VISIBLE);
				} else {
					layoutYearTokensParent.setVisibility(View.GONE);
				}

				// Add tokens again
				for (int i = 0; i < issuesByYear.size(); i++) {
					Integer year = issuesByYear.get(i).first;
					TokenYearView tokenView = new TokenYearView(BaseActivity.getInstance());
					// Setting the delegate routes taps on this token to tokenTouched.
					tokenView.delegate = this;
					tokenView.setup(year, false);
					if (year==currentYear) {
						tokenView.highlightToken();
					} else {
						tokenView.unhighlightToken();
					}
					layoutYearTokens.addView(tokenView);
				}
			}
			
			//Reload
			changeYear(currentYear, true);
			
			//Check where we have to go in the coverflow
			int coverFlowPosition = 0;
			// Counts covers until currentIssue is found, and falls back to the first cover when
			// the issue is not in the year.
			if (currentIssue>0) {
				//Find the position of the current issue within the current year
				List<Issue> issuesOfCurrentYear = getYear(currentYear);
				boolean found = false;
				for (Issue issue : issuesOfCurrentYear) {
					if (issue.getIdIssue()==currentIssue) {
						found = true;
						break;
					}
					coverFlowPosition++;
				}
				if (found==false) {
					coverFlowPosition = 0;
				}
			}
			
			coverflow.setSelection(coverFlowPosition, false);
		}
	}
	
	//*******************
	//TokenYearViewDelegate method (when year token is touched)
	//*******************
	@Override
	public void tokenTouched(Integer year) {
		if (layoutYearTokens!=null) {
			
			// If the switch was refused or deferred, the highlight stays on the year still shown.
			if (changeYear(year, false)==false) {
				year = currentYear;
			}
			
			for (int i=layoutYearTokens.getChildCount()-1;i>=0;i--) {
				View view = layoutYearTokens.getChildAt(i);
				if (view.getClass()==TokenYearView.class) {
					//Higlight or Unhighlight
					TokenYearView token = (TokenYearView)view;
					// Compares by intValue, since token.year is matched against the boxed Integer
					// year.
					if (token.year != year.intValue()) {
						token.unhighlightToken();
					} else {
						token.highlightToken();
					}
				}
			}
		}
	}
	
	//*******************
	//JSONListener_getIssues
	//*******************
	@Override
	public void getIssuesSucceed(Integer associatedYear) {
		CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();

		// Clearing the issue makes the downloaded year open on its first cover.
		currentIssue = -1;
		currentYear = associatedYear;
		reloadData();
	}

	@Override
	public void getIssuesFailed() {
		//Something went wrong while trying to retrieve the issues
		CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();

		//Inform user of failure
		CustomDialog.getInstance().showUnexpectedError();
	}

	@Override
	public void sessionExpired() {
		CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
		// The progress dialog is closed before the activity handles the expired session.
		BaseActivity.getInstance().sessionExpired();
	}

	//*******************
	//JSONListener_getAllIssuesInformation
	//*******************
	@Override
	public void getAllIssuesInformationSucceed(boolean hasNewIssues, boolean hasModifications) {
		CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
		
		// Reloads only when the server reports new or changed issues, jumping to the
		// last-twelve-months bucket.
		if (hasNewIssues || hasModifications) {
			currentYear = 9999;
			currentIssue = -1;
			reloadData();
		}
	}

	@Override
	public void getAllIssuesInformationFailed() {
		//Something went wrong, show popup
		CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
		
		// Reports a generic error and leaves the shown data unchanged.
		CustomDialog.getInstance().showUnexpectedError();
	}
}
