/*
 * Shows a paged, sectioned list of articles, either the latest feed or the articles of one named
 * category or region, chosen by the "pageType" and "pageName" fragment arguments. onCreateView
 * builds the page, creates the one network requestor that fits the page type, wires itself as that
 * requestor's listener and as the adapter's delegate, then calls reset to load from page 0. The
 * adapter asks for pages through requestPage, and results come back through the succeed, failed
 * and end-reached callbacks. A pull-to-refresh reloads page 0 from the local PagesDataSource and
 * replaces the data; any other result is matched against the adapter's pagePrevious and pageNext
 * counters.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Page;
import database.datasources.ArticlesDataSource;
import database.datasources.PagesDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import network.JSONRequestor_getFilteredList;
import network.JSONRequestor_getLatest;
import network.utilities.NetworkUtilities;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.Enumerators.PageType;
import tools.Session.SessionManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellArticle;
import ui.CustomView.SectionView;

/**
 * Implements the callbacks of both requestors, the adapter's delegate and login-state
 * notifications, so one instance receives every event that changes its list.
 */
public class LatestFragment extends BaseFragment 
								implements
										JSONRequestor_getLatest.JSONListener_getLatest,
										JSONRequestor_getFilteredList.JSONListener_getFilteredList,
										CellArticleAdapter.CellArticleAdaptaterDelegate,
										SessionManager.LoginListener
{
	private View view = null;
	private CellArticleAdapter adapter;
	/**
	 * Built from the arguments in onCreateView; it stays null until then, so getPage returns null
	 * before the view exists.
	 */
	private Page page;
	private PullToRefresh_SectionsAndScrollListView listArticles;
	public Page getPage()
	{
		return page;
	}
	
	/**
	 * Created only for the Latest page type and null otherwise, which is why every use sits behind
	 * the same page-type check.
	 */
	private JSONRequestor_getLatest jsonRequestor_get_page;
	/**
	 * Created only for pages that are not Latest, the counterpart of jsonRequestor_get_page.
	 */
	private JSONRequestor_getFilteredList jsonRequestor_get_filteredList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// The arguments must be set before the view is created; a missing "pageType" key reaches
		// PageType.fromInt as -1.
		Bundle bundle=getArguments();
		PageType pageType = PageType.fromInt(bundle.getInt("pageType", -1));
		String pageName = bundle.getString("pageName", null);
		page = new Page(pageType, pageName);
		
		view = inflater.inflate(R.layout.fragment_latest, container, false);
		
		TextView navigationBarTitle = (TextView)view.findViewById(R.id.navigationbar_title);
		Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
		navigationBarTitle.setTypeface(font);
		ImageView navigationBarIcon = (ImageView)view.findViewById(R.id.nagivationbar_imageview);
		
		if(page.getPageType() == PageType.PageTypeLatest)
		{
			// Only the Latest page registers for login changes, so loginStateChanged, and the
			// reset it triggers, reach only that page.
			SessionManager.getInstance().addLoggedListener(this);

			jsonRequestor_get_page = new JSONRequestor_getLatest();
			jsonRequestor_get_page.setDelegate(this);
			
			navigationBarTitle.setText("Latest");
			navigationBarIcon.setImageResource(R.drawable.actionbar_icon_latest);
		}
		else
		{
			jsonRequestor_get_filteredList = new JSONRequestor_getFilteredList();
			jsonRequestor_get_filteredList.setListener(this);
			
			navigationBarTitle.setText(page.getPageName());
			// Any page type other than Category, including Region, gets the region icon.
			if(page.getPageType() == PageType.PageTypeCategory)
			{
				navigationBarIcon.setImageResource(R.drawable.actionbar_icon_category);
			}
			else
			{
				navigationBarIcon.setImageResource(R.drawable.actionbar_icon_region);
			}
		}
		
		buttonBack = (Button)view.findViewById(R.id.button_back);
		buttonBack.setTypeface(font);
		// The back button starts hidden on the Latest page; viewWillAppear later sets it from
		// canGoBack for every page type.
		if(page.getPageType() == PageType.PageTypeLatest)
		{
			buttonBack.setVisibility(View.GONE);
		}
		
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override 
			public void onClick(View v)
			{
				if(BaseActivity.getInstance().canGoBack())
				{
					BaseActivity.getInstance().goBack();
				}
			}
		});

		listArticles = (PullToRefresh_SectionsAndScrollListView)view.findViewById(R.id.listArticles);
		// Pull-to-refresh stays off while the list is empty, and on the Latest page all touches on
		// the list are also blocked until data arrives.
		listArticles.disablePullToRefreshWhileEmpty = true;
		if(page.getPageType() == PageType.PageTypeLatest)
		{
			listArticles.setDisableGlobalUserInteractionWhileEmpty(true);
		}
		
		SectionView sectionView = new SectionView(BaseActivity.getInstance());
		listArticles.setPinnedHeaderView(sectionView.findViewById(R.id.ItemHeader_LinearLayout));
		// The empty view shows a spinner instead of the dot because the list is empty while the
		// first page is loading.
		View emptyView = View.inflate(view.getContext(), R.layout.view_emptylist, null);
		((TextView)emptyView.findViewById(R.id.emptyView_dot)).setVisibility(View.GONE);
		((ProgressBar)emptyView.findViewById(R.id.emptyView_spinner)).setVisibility(View.VISIBLE);
		listArticles.setHeaderNoDatasView(emptyView);
		listArticles.setFooterLoadingView(View.inflate(view.getContext(), R.layout.view_loading, null));
		listArticles.setHeaderLoadingView(View.inflate(view.getContext(), R.layout.view_loading, null));
		
		adapter = new CellArticleAdapter();
		// The GMT app type sorts articles by date and every other type sorts them by issue, always
		// in descending order.
		if(SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT)
		{
			adapter.setSortType(ArticlesSortType.ArticlesSortTypeDate);
		}
		else
		{
			adapter.setSortType(ArticlesSortType.ArticlesSortTypeIssue);
		}
		adapter.setSortOrder(ArticlesSortOrder.ArticlesSortOrderDESC);

		adapter.setDelegate(this);
		adapter.setPage(page);
		
		listArticles.setAdapter(adapter);
		
		listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id )
            {
            	// Only rows whose class is exactly CellArticle react to taps; section headers and
            	// loading rows are ignored.
            	if(view.getClass().equals(CellArticle.class))
            	{
            		// The article is read from the local database only to get its title for the
            		// analytics event.
            		ArticlesDataSource articleManager = new ArticlesDataSource();
            		articleManager.open();
            		Article article = articleManager.getArticleWithId(((CellArticle)view).idArticle);
            		articleManager.close();
            		
            		// Logged-in users open the full article screen; logged-out users toggle an
            		// inline expansion instead, with at most one cell expanded, tracked in the
            		// adapter by article id and -1 meaning none.
            		if(SettingsManager.getInstance().getLogged())
            		{
                		Map<String, String> flurryParams = new HashMap<>();
                		flurryParams.put("Title", article.getTitle());
                		flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
                		if(page.getPageType() == PageType.PageTypeLatest)
                		{
                			FlurryAgent.logEvent("Latest - Open Article", flurryParams);	
                		}
                		else
                		{
                			FlurryAgent.logEvent("My Filters: "+page.getPageName()+" - Open Article", flurryParams);
                		}
                		
	                	articleManager.open();
	                	articleManager.addToHistory(((CellArticle)view).idArticle);
	                	articleManager.close();

		            	BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, ((CellArticle)view).idArticle, null, true, true);
            		}
            		else  
            		{
                		// Tapping the cell that is already expanded only collapses it, with no
                		// analytics event and no history entry.
                		if(adapter.getIdArticleExpanded() != -1 && adapter.getIdArticleExpanded() == ((CellArticle)view).idArticle)
                		{
                    		adapter.setIdArticleExpanded(-1);
                    		((CellArticle)view).expandCell(false);
                		}
                		else
                		{
                			if(adapter.getIdArticleExpanded() != -1)
                			{
	                			// The previously expanded cell is found by its tag, the article
	                			// id; if it is not on screen, findViewWithTag returns null and
	                			// only the adapter's id is cleared.
	                			int idToCollapse = adapter.getIdArticleExpanded();
			            		adapter.setIdArticleExpanded(-1);
			            		CellArticle cellToCollapse = ((CellArticle)listArticles.findViewWithTag(idToCollapse)); 
	                			if(cellToCollapse != null)
	                			{
			            			cellToCollapse.expandCell(false);
	                			}
                			}
                			
                    	
                    		// Expanding a cell logs the same event and history entry as opening
                    		// the article when logged in.
                    		Map<String, String> flurryParams = new HashMap<>();
                    		flurryParams.put("Title", article.getTitle());
                    		flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
                    		if(page.getPageType() == PageType.PageTypeLatest)
                    		{
                    			FlurryAgent.logEvent("Latest - Open Article", flurryParams);	
                    		}
                    		else
                    		{
                    			FlurryAgent.logEvent("My Filters: "+page.getPageName()+" - Open Article", flurryParams);
                    		}
                    		
	                    	articleManager.open();
	                    	articleManager.addToHistory(((CellArticle)view).idArticle);
	                    	articleManager.close();

	                    	((CellArticle)view).expandCell(true);
                    		
                    		// The id is recorded after the expansion, so the next tap can find
                    		// this cell by tag and collapse it.
                    		adapter.setIdArticleExpanded(((CellArticle)view).idArticle);
                		}
            		} 
            	} 
            }
        });
		listArticles.setRefreshListener(new PullToRefresh_SectionsAndScrollListView.OnRefreshListener()
		{
			@Override
			public void onRefresh(final PullToRefresh_SectionsAndScrollListView listView)
			{
				// When offline, the alert and the end of the refresh animation run after a 500 ms
				// delay.
				if(NetworkUtilities.isNetworkAvailable())
				{
					if(page.getPageType() == PageType.PageTypeLatest)
					{
						Map<String, String> flurryParams = new HashMap<>();
						flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
						FlurryAgent.logEvent("Latest Pull-to-Refresh Triggered", flurryParams);	
					}
					
					if(page.getPageType() == PageType.PageTypeLatest)
					{
						// A Latest refresh is sent only once first initialisation has completed;
						// it passes the latest known article id, page 0 and the pull-to-refresh
						// flag.
						if(SettingsManager.getInstance().getFirstInitialisationCompleted())
						{
							jsonRequestor_get_page.httpPost(SettingsManager.getInstance().getLatestArticleID(), 0, true);
						}
					}
					else if(page.getPageType() == PageType.PageTypeCategory || page.getPageType() == PageType.PageTypeRegion)
					{
						// A filtered refresh asks for page 0 of the same page type and name.
						jsonRequestor_get_filteredList.httpPost(new Page(page.getPageType(), page.getPageName(), 0), true);
					}	
				}
				else
				{
					new Handler().postDelayed(new Runnable()
					{
		                @Override
		                public void run()
		                {
		                	NetworkUtilities.isNetworkAvailableAlert();
		                	listArticles.finishRefreshing();
		                }
		            }, 500);
				}
			}
		});
		
		adapter.notifyNoItems();
		reset();

		return view;
	}

	/**
	 * Clears the expanded cell and all data, sets the counters to previous -1, current -1 and next
	 * 0, marks both directions as having no pages, and then asks the adapter for its next page,
	 * which is page 0.
	 */
	public void reset()
	{
		adapter.setIdArticleExpanded(-1);
		adapter.removeAllData();
		adapter.pagePrevious=-1;
		adapter.pageCurrent=-1;
		adapter.pageNext=0;
		adapter.notifyNoMorePages();
		adapter.notifyNoPreviousPages();
		adapter.onNextPageRequested(false);
	}
	@Override
	public void loginStateChanged()
	{
		// A login change discards the list and starts again from page 0.
		reset();
	}
	@Override
	public void viewWillAppear() 
	{
		// Both checks are needed because this can run before onCreateView has created the adapter
		// and button.
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		if(buttonBack != null)
		{
			if(BaseActivity.getInstance().canGoBack())
			{
				buttonBack.setVisibility(View.VISIBLE);
			}
			else
			{
				buttonBack.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void getLatestPageSucceed(int page, boolean isPullToRefresh)
	{
		if(isPullToRefresh)
		{
			if(this.page.getPageType() == PageType.PageTypeLatest)
			{
				SettingsManager.getInstance().setBadge(0);	
				BaseActivity.getInstance().menuFragment.updateNotificationBubble();
			}
			adapter.setIdArticleExpanded(-1);

			PagesDataSource datasource = new PagesDataSource();
			datasource.open();
			List<Article> articles = datasource.getArticleInPage(this.page.getPageType(), this.page.getPageName(), 0);
			datasource.close();
			
			adapter.removeAllData();
			adapter.replaceCurrentDataBy(articles);
			adapter.pagePrevious=-1;
			adapter.pageCurrent=-1;
			adapter.pageNext=0;

			adapter.notifyMayHaveMorePages();
			adapter.notifyNoPreviousPages();
			listArticles.invalidate();
			listArticles.finishRefreshing();
		}
		else
		{
			// A result for another page is matched against the counters: with pageNext 2, a
			// returned page 2 moves the adapter forward, a page equal to pagePrevious moves it
			// back, and any other page is ignored.
			if(adapter.pageNext == page)
			{
				adapter.onNextPageRequested(false);
			}
			else if(adapter.pagePrevious == page)
			{
				adapter.onPreviousPageRequested();
			}	
		}
	}
	@Override
	public void getLatestPageFailed(boolean isPullToRefresh) 
	{
		// A failed pull only stops the refresh animation; any other failure clears
		// FLAG_NOT_TOUCHABLE so the window accepts touches again.
		if(isPullToRefresh)
		{
			listArticles.finishRefreshing();
		}
		else
		{
			BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
	@Override
	public void getFilteredListSucceed(int page, boolean isPullToRefresh)
	{	
		// Filtered results go through the same code as Latest results, which reads the database by
		// this page's type and name.
		getLatestPageSucceed(page, isPullToRefresh);		
	}
	@Override
	public void getFilteredListEndReached() 
	{
		// Tells the adapter that the end was reached by passing true to the call that reset passes
		// false to.
		adapter.onNextPageRequested(true);
	}
	@Override
	public void getFilteredListFailed(boolean isPullToRefresh)
	{
		if(isPullToRefresh)
		{
			listArticles.finishRefreshing();
		}
		else
		{
			BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
	
	@Override
	public void sessionExpired() 
	{
		// An expired session stops any refresh, hands control to the activity and lets the window
		// accept touches again.
		listArticles.finishRefreshing();
		BaseActivity.getInstance().sessionExpired();
		BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	
	@Override
	public int getOffsetTop() 
	{
		// Gives the pixel top of the first visible row, or 0 when the list has no children.
		View v = listArticles.getChildAt(0);
	    return (v == null) ? 0 : v.getTop();
	}
	@Override
	public void scrollToPosition(int minus, int offsetTop) 
	{
		// With first visible position 10 and minus 3, row 7 is placed offsetTop pixels from the
		// top of the list.
		int index = listArticles.getFirstVisiblePosition() - minus;
		listArticles.setSelectionFromTop(index, offsetTop);
		listArticles.invalidate();
	}
	@Override
	public void requestPage(int pageNumber) 
	{
		if(page.getPageType() == PageType.PageTypeLatest)
		{
			// Paging requests for Latest pass -1 instead of an article id and false for
			// pull-to-refresh, and are skipped until first initialisation has completed.
			if(SettingsManager.getInstance().getFirstInitialisationCompleted())
			{
				jsonRequestor_get_page.httpPost(-1, pageNumber, false);
			}
		}
		else if(page.getPageType() == PageType.PageTypeCategory || page.getPageType() == PageType.PageTypeRegion)
		{
			jsonRequestor_get_filteredList.httpPost(new Page(page.getPageType(), page.getPageName(), pageNumber), false);
		}
	}
}
