/*
 * Shows the articles of one issue, chosen by the public idIssue, as a date-ascending list with the
 * issue title in the navigation bar. onCreateView builds the bar, login and password-recovery
 * buttons that are shown only to logged-out users, and the list, then loads data at once and,
 * after layout, narrows the title if it would crowd the bar. Tapping a cell records it through
 * addToHistory and then either pushes the article screen when logged in or expands it inline,
 * keeping one expanded article id in the adapter. viewWillAppear reloads the data and rechecks the
 * login-dependent buttons and the back button.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.datasources.ArticlesDataSource;
import database.datasources.IssuesDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.Session.PasswordRecovery;
import tools.Session.SessionManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellArticle;

public class IssueFragment extends BaseFragment
{
    
	/**
	 * Must be set before onCreateView, which loads the issue title and its articles by this id
	 * straight away.
	 */
	public int idIssue;
	
	private PullToRefresh_SectionsAndScrollListView listArticles;
    private CellArticleAdapter adapter = null;
    private View view = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	view = inflater.inflate(R.layout.fragment_issue, container, false);
    	
    	//NavigationBar
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);
        
        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
        		if (BaseActivity.getInstance().canGoBack())
                {
            		BaseActivity.getInstance().goBack();
                }
            }
        });

        //Buttons bottom
        Button buttonLogin = (Button) view.findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SessionManager.getInstance().showLoginDialog();
			}
		});
        
        Button buttonPasswordRecovery = (Button) view.findViewById(R.id.button_password_recovery);
        buttonPasswordRecovery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PasswordRecovery.getInstance().showPasswordRecoveryDialog();
			}
		});
        
        // view is already assigned here, so the session buttons get their initial visibility
        // before the list is built.
        updateButtonBottom();
        
        listArticles = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listArticles);
        adapter = new CellArticleAdapter();
        adapter.hideButtons = true;
        adapter.hideHeader = true;
        // Articles are listed oldest first by date, unlike the history list.
        adapter.setSortOrder(ArticlesSortOrder.ArticlesSortOrderASC);
        adapter.setSortType(ArticlesSortType.ArticlesSortTypeDate);
        listArticles.setAdapter(adapter);
        listArticles.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
        listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                if (view.getClass().equals(CellArticle.class)) {
                    IssueFragment.this.cellIsTouched(((CellArticle) view));
                }
            }

        });
        
        
        // Unlike HistoryFragment, loading happens here directly because there is no search field
        // whose watcher would trigger it.
        reloadData(true);
        
        // Posted so it runs after layout; before that getWidth returns 0 for every view.
        view.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout topBar = (RelativeLayout) view.findViewById(R.id.top_bar);
                int topBarWidth = topBar.getWidth();
                Button backButton = (Button) view.findViewById(R.id.button_back);
                int backButtonWidth = backButton.getWidth();
                
                ImageView titleImageView = (ImageView) view.findViewById(R.id.nagivationbar_imageview);
                int imageViewWidth = titleImageView.getWidth();
                
                TextView title = (TextView) view.findViewById(R.id.navigationbar_title);
                // Reserves a back-button width on each side plus the image and 10 pixels twice;
                // for example a 720 bar, 120 button and 40 image give 720 - 120 - 120 - 40 - 20 =
                // 420.
                int titleWidth = topBarWidth - backButtonWidth - backButtonWidth - imageViewWidth - 10 - 10;
                // Only a title at least that wide is clamped; with the numbers above it becomes
                // 420 and its layout 460.
                if(title.getWidth() >= titleWidth) {
                	title.setWidth(titleWidth);
                	LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.layout_title);
                	RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
                	// The surrounding layout also holds the image, so its width is the title limit
                	// plus the image width.
                	titleLayoutParams.width = titleWidth + imageViewWidth;
                	titleLayout.setLayoutParams(titleLayoutParams);
                }
            }
        });
        
    	return view;
    }

    /**
     * Same tap handling as in HistoryFragment, but each article that is opened or expanded is also
     * added to the history.
     */
    public void cellIsTouched(CellArticle cell)
    {
    	ArticlesDataSource articleManager = new ArticlesDataSource();
		articleManager.open();
		Article article = articleManager.getArticleWithId(cell.idArticle);
		articleManager.close();
		
		if(SettingsManager.getInstance().getLogged())
		{
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("Title", article.getTitle());
			flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
			FlurryAgent.logEvent("Issue - Open Article", flurryParams);
			
			// The same data source object is reopened for the write after being closed from the
			// lookup.
			articleManager.open();
			articleManager.addToHistory(cell.idArticle);
			articleManager.close();
			
			BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, cell.idArticle, null, true, true);
		}
		else
		{
			// A second tap on the expanded article collapses it and records nothing.
			if (adapter.getIdArticleExpanded() != -1 && adapter.getIdArticleExpanded() == cell.idArticle) {
                cell.expandCell(false);
                adapter.setIdArticleExpanded(-1);
            }
            else
            {
            	// Any other expanded article is collapsed first so only one stays open; its cell
            	// may be null when no visible view has that tag.
            	if (adapter.getIdArticleExpanded() != -1)
                {
                    int idToCollapse = adapter.getIdArticleExpanded();
                    adapter.setIdArticleExpanded(-1);
                    CellArticle cellToCollapse = ((CellArticle) listArticles.findViewWithTag(idToCollapse));
                    if (cellToCollapse != null) {
                        cellToCollapse.expandCell(false);
                    }
                }
                
                Map<String, String> flurryParams = new HashMap<String, String>();
    			flurryParams.put("Title", article.getTitle());
    			flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
    			FlurryAgent.logEvent("Issue - Open Article", flurryParams);
    			
    			// Recorded only on expanding, so collapsing does not add an entry again.
    			articleManager.open();
    			articleManager.addToHistory(cell.idArticle);
    			articleManager.close();
    			
                cell.expandCell(true);
                adapter.setIdArticleExpanded(cell.idArticle);
            }
		}
    }
    
    /**
     * Hides the login and password-recovery buttons for a logged-in user; the null check lets
     * viewWillAppear call it before onCreateView has inflated the layout.
     */
    private void updateButtonBottom()
    {
    	if(view != null)
    	{
    		RelativeLayout buttonsBottom = (RelativeLayout) view.findViewById(R.id.buttonsSession);
    		if(SettingsManager.getInstance().getLogged())
        	{
    			buttonsBottom.setVisibility(View.GONE);
        	}
        	else
        	{
        		buttonsBottom.setVisibility(View.VISIBLE);
        	}
    	}
    }

    /**
     * Reloads with false so an expanded article stays open, and rechecks the login state, which
     * may have changed through the login dialog.
     */
    public void viewWillAppear()
    {
    	reloadData(false);
    	
    	updateButtonBottom();
    	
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
    
    /**
     * Refreshes the bar title from the issue and then the article list; each part is skipped if
     * its view or adapter is not created yet.
     */
    private void reloadData(boolean collapseExpandedArticle)
    {
    	if(view != null)
    	{
    		IssuesDataSource datasourceIssue = new IssuesDataSource();
        	datasourceIssue.open();
        	// The issue is read fresh on every reload, so a renamed title shows on the next
        	// viewWillAppear.
        	Issue issue = datasourceIssue.getIssueWithId(idIssue);
        	datasourceIssue.close();

            TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
            navigationBarTitle.setText(issue.getTitle());
    	}
    	
    	if(adapter != null)
    	{
    		if(collapseExpandedArticle) 
    			adapter.setIdArticleExpanded(-1);
    		
    		ArticlesDataSource articleManager = new ArticlesDataSource();
    		articleManager.open();
        	// No filtering here: every article of the issue goes to the adapter, which applies the
        	// date-ascending order.
        	List<Article> articles = articleManager.getArticlesOfIssue(idIssue);
        	articleManager.close();
        	
        	adapter.replaceCurrentDataBy(articles);
    	}
    }
    
}
