/*
 * Shows the reading history as a sectioned article list, with a toggleable search field that
 * filters it. onCreateView wires the navigation bar, the list and the search field, and the empty
 * setText on the search field fires the text watcher, which performs the first reloadData. Every
 * later text change reloads and filters the history and clears any expanded cell, while
 * viewWillAppear reloads without collapsing and disables search when the history is empty. Tapping
 * a cell either pushes the article screen with the typed search words when logged in, or expands
 * it inline, the adapter remembering one expanded article id with -1 meaning none.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Article;
import database.datasources.ArticlesDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.KeyboardManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellArticle;
import ui.CustomView.SectionView;

public class HistoryFragment extends BaseFragment
{
	
	private PullToRefresh_SectionsAndScrollListView listArticles;
    private CellArticleAdapter adapter = null;
    /**
     * True while the search field is open; flipped by the search button and forced back to false
     * by viewWillAppear when there is no history.
     */
    private boolean isShowingSearchField = false;
    private View view;
    private FrameLayout layoutSearch = null;
    private EditText editTextSearch = null;
    private ImageButton buttonSearch;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	view = inflater.inflate(R.layout.fragment_history, container, false);
    	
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
        
        
        buttonSearch = (ImageButton) view.findViewById(R.id.navigationbar_button_search);
        buttonSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Each tap flips the state, so the same button both opens and closes the field.
            	HistoryFragment.this.isShowingSearchField = !HistoryFragment.this.isShowingSearchField;
            	if(HistoryFragment.this.isShowingSearchField)
            	{
            		HistoryFragment.this.layoutSearch.setVisibility(View.VISIBLE);
            		KeyboardManager.showKeyboard(HistoryFragment.this.editTextSearch);
            		buttonSearch.setImageResource(R.drawable.button_search_pressed);
            	}
            	else
            	{
            		HistoryFragment.this.layoutSearch.setVisibility(View.GONE);
            		// Clearing the text fires the watcher, so closing search also restores the
            		// unfiltered list and collapses any expanded cell.
            		HistoryFragment.this.editTextSearch.setText("");
            		KeyboardManager.dismissKeyboard();
            		buttonSearch.setImageResource(R.drawable.button_search);
            	}
            }
        });
        
        
        listArticles = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listArticles);
        adapter = new CellArticleAdapter();
        adapter.setSortOrder(ArticlesSortOrder.ArticlesSortOrderDESC);
        adapter.setSortType(ArticlesSortType.ArticlesSortTypeHistory);
        listArticles.setAdapter(adapter);
        // A throwaway SectionView supplies the layout used as the pinned section header, and
        // view_emptylist is shown when the adapter has no rows.
        listArticles.setPinnedHeaderView(new SectionView(BaseActivity.getInstance()).findViewById(R.id.ItemHeader_LinearLayout));
        listArticles.setHeaderNoDatasView(View.inflate(view.getContext(), R.layout.view_emptylist, null));
        // The pull-to-refresh gesture is kept off; the list only changes through reloadData.
        listArticles.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
        listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Rows of any other class are ignored, so only article cells open or expand.
                if (view.getClass().equals(CellArticle.class)) {
                	HistoryFragment.this.cellIsTouched(((CellArticle) view));
                }
            }

        });
        
        
        layoutSearch = (FrameLayout) view.findViewById(R.id.layout_search_field); 
        layoutSearch.setVisibility(View.GONE);
        
        editTextSearch = (EditText) view.findViewById(R.id.editText_search);
        TextWatcher inputTextWatcher = new TextWatcher()
		{
			public void afterTextChanged(Editable s) 
			{
				if(HistoryFragment.this.editTextSearch != null)
				{
					// The rest runs only when the changed Editable hashes the same as the field's
					// current text.
					if(s.hashCode() == HistoryFragment.this.editTextSearch.getText().hashCode())
					{
            			Button buttonDelete = (Button) HistoryFragment.this.view.findViewById(R.id.editText_search_delete);
            			LinearLayout layoutHint = (LinearLayout) HistoryFragment.this.view.findViewById(R.id.hint_search);
                		// An empty field hides the delete button and shows the hint layout; any
                		// text does the reverse.
                		if(HistoryFragment.this.editTextSearch.getText().length() == 0) 
                		{
                			buttonDelete.setVisibility(View.GONE);
                			layoutHint.setVisibility(View.VISIBLE);
                		}
                		else
                		{
                			buttonDelete.setVisibility(View.VISIBLE);
                			layoutHint.setVisibility(View.GONE);
                		}
                		
                		// Passes true because a new filter can drop the expanded article from the
                		// list, so its id is cleared first.
                		HistoryFragment.this.reloadData(true);
					}
				}
			}
		
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{};
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{};
			
		};
		editTextSearch.addTextChangedListener(inputTextWatcher);
		// Adding the watcher first matters: this setText triggers afterTextChanged, which sets the
		// hint and delete button and performs the first load, since the adapter already exists.
		editTextSearch.setText("");
		
		Button buttonDelete = (Button) view.findViewById(R.id.editText_search_delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				// Goes through the watcher like typing, so the list is reloaded unfiltered.
				HistoryFragment.this.editTextSearch.setText("");
			}
		});
		
		KeyboardManager.setupUI(view);
        	
    	return view;
    }
    
    
    /**
     * Looks the article up by the cell's id, then either opens it full screen (logged in) or
     * toggles inline expansion; in both cases a Flurry event with the title is logged when the
     * article is shown, but not when it is collapsed.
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
			FlurryAgent.logEvent("History - Open Article", flurryParams);
			
			List<String> searchedKeywords = null;
			// Builds the highlight words from the query, for example "  Tax  Law " becomes "tax
			// law", splits to "tax", "", "law", and the empty piece is skipped, giving tax and
			// law.
			String searchQueryGood = this.editTextSearch.getText().toString().trim().toLowerCase(Locale.UK);
            String[] searchWordArray = searchQueryGood.split(" ");
            for (String searchWord : searchWordArray)
            {
                if (searchWord == null || searchWord.equals("") || searchWord.length() == 0)
                    continue;
                
                if(searchedKeywords == null) 
                	searchedKeywords = new ArrayList<String>();
                
                searchedKeywords.add(searchWord);
            }
            
			// searchedKeywords stays null when the query holds no words, so an empty search passes
			// null rather than an empty list.
			BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, cell.idArticle, searchedKeywords, true, true);
		}
		else
		{
			// Tapping the already expanded article collapses it and resets the adapter to -1.
			if (adapter.getIdArticleExpanded() != -1 && adapter.getIdArticleExpanded() == cell.idArticle) {
                cell.expandCell(false);
                adapter.setIdArticleExpanded(-1);
            }
            else
            {
            	// Before expanding a new cell, any other expanded one is cleared so at most one
            	// stays open.
            	if (adapter.getIdArticleExpanded() != -1)
                {
                    int idToCollapse = adapter.getIdArticleExpanded();
                    adapter.setIdArticleExpanded(-1);
                    // The previously expanded cell is found by its tag; if no visible view carries
                    // it, only the adapter state is reset.
                    CellArticle cellToCollapse = ((CellArticle) listArticles.findViewWithTag(idToCollapse));
                    if (cellToCollapse != null) {
                        cellToCollapse.expandCell(false);
                    }
                }
                
                Map<String, String> flurryParams = new HashMap<String, String>();
    			flurryParams.put("Title", article.getTitle());
    			flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
    			FlurryAgent.logEvent("History - Open Article", flurryParams);
    			
                cell.expandCell(true);
                adapter.setIdArticleExpanded(cell.idArticle);
            }
		}
    }

    /**
     * Called when the screen is shown again; reloads with false so an expanded cell stays open,
     * then refreshes the search and back buttons.
     */
    public void viewWillAppear()
    {
    	reloadData(false);
    	
    	if(buttonSearch != null)
    	{
    		ArticlesDataSource datasource = new ArticlesDataSource();
        	datasource.open();
        	// res is true only when there is history to search; with none the button is disabled
        	// and any open search is closed.
        	boolean res = datasource.isHistoryEmtpy() == false;
        	datasource.close();
    		buttonSearch.setEnabled(res);
    		if(res == false)
    		{
    			buttonSearch.setImageResource(R.drawable.button_search);
    			layoutSearch.setVisibility(View.GONE);
        		// Cleared after reloadData, so the watcher reloads once more, now unfiltered and
        		// collapsed.
        		editTextSearch.setText("");
        		isShowingSearchField = false;
    		}
    	}
    	
    	if(buttonBack != null)
        {
            // The back button is only shown when there is something to go back to.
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
     * Reads the visible history and, when the search field has text, keeps only matching articles
     * before replacing the adapter's data; collapseExpandedArticle chooses whether the expanded id
     * is reset first.
     */
    private void reloadData(boolean collapseExpandedArticle)
    {
    	if(adapter != null)
    	{
    		if(collapseExpandedArticle) 
    			adapter.setIdArticleExpanded(-1);

            ArticlesDataSource articleManager = new ArticlesDataSource();
            articleManager.open();
            List<Article> articles = articleManager.getVisibleHistory();
            articleManager.close();
            
			// The whole trimmed, lower-cased query is matched as one substring, so "tax law"
			// matches only where those words appear together in that order.
			String search = this.editTextSearch.getText().toString().trim().toLowerCase(Locale.UK);
			if(search.equals("") == false)
			{
				List<Article> filteredArticles = new ArrayList<Article>();
				for(Article article : articles)
				{
					// Title is always compared; text and resume only when they are not null, and
					// any single match keeps the article.
					if(article.getTitle().toLowerCase(Locale.UK).contains(search) || (article.getText()!=null && article.getText().toLowerCase(Locale.UK).contains(search)) || (article.getResume()!=null && article.getResume().toLowerCase(Locale.UK).contains(search)))
					{
						filteredArticles.add(article);
					}
				}
				adapter.replaceCurrentDataBy(filteredArticles);
			}
			else
			{
				adapter.replaceCurrentDataBy(articles);
			}
    	}
    }
    
}
