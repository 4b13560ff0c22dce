/*
 * Renders one article as a list cell with a title, tags, a favourite checkbox, login and
 * password-recovery buttons, and an expandable HTML summary in a WebView. The constructor inflates
 * the layout and wires the buttons, and setup binds an article each time the cell is reused.
 * expandCell then shows or hides the summary with an animation. Whether the favourite box or the
 * session buttons are visible follows the logged-in setting, and hideButtons can force the buttons
 * away. The WebView's default font size follows the settings text scale and is brought up to date
 * whenever the summary is shown expanded.
 */
package ui.CustomView;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.FavouriteManager;
import background.SettingsManager;

import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.data.Page;

import libraries.ExpandItems.ExpandAnimation;
import libraries.ListViews.AmazingListView.CellBase;

import tools.Enumerators.ArticlesSortType;
import tools.Session.PasswordRecovery;
import tools.Session.SessionManager;

public class CellArticle extends CellBase implements CompoundButton.OnCheckedChangeListener{
	private CheckBox favouriteView;
	private LinearLayout LinearLayout_Article_SessionButtons;
	private LinearLayout expandedView_Article;
	private TextView titleView;
	private TagsView tagsView;
	private View viewSeparator;

	/**
	 * Set by setup and used by onCheckedChanged to add or remove the favourite, so it always
	 * refers to the article last bound to this cell.
	 */
	public int idArticle;
	/**
	 * Holds the HTML last loaded by setup, so adjustWebviewFontSize can load the same content into
	 * a replacement WebView.
	 */
	private String webViewText = "";
	private boolean hideButtons = false;
	
	/**
	 * Holds the settings text scale last applied and is passed straight to setDefaultFontSize.
	 */
	public int currentTextScaleFactor;
	
	public CellArticle(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.cell_article, this, true);
		
		// In edit mode the view lookups and singleton calls are skipped, so every view field stays
		// null there.
		if(!this.isInEditMode()){
			// Find all the views we are interested in & find the elements we are interested in:
			favouriteView = (CheckBox) findViewById(R.id.CheckBox_Article_Favourite);
			LinearLayout_Article_SessionButtons = (LinearLayout) findViewById(R.id.LinearLayout_Article_SessionButtons);
			expandedView_Article = (LinearLayout) findViewById(R.id.expandedView_Article);
			titleView = (TextView) findViewById(R.id.TextView_Article_Title);
			tagsView = (TagsView) findViewById(R.id.itemLinksView_Article);
			viewSeparator = findViewById(R.id.cell_seperator);
			
			//Log in button
			Button buttonLogin = (Button) findViewById(R.id.Button_ArticleLoggedOut_Login);
			buttonLogin.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			//show login form:
	    			SessionManager.getInstance().showLoginDialog();
				}
			});
			
			//Forgot Password button
			Button buttonPasswordRecovery = (Button) findViewById(R.id.Button_ArticleLoggedOut_PasswordRecovery);
			buttonPasswordRecovery.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			//show password recovery ui:
	    			PasswordRecovery.getInstance().showPasswordRecoveryDialog();
				}
			});
			
			//Adjust layout to current state
			adjustLayoutToCurrentState();
			
			WebView webView = (WebView) this.findViewById(R.id.WebView_Article_Text);
			//make webview and text unselectable
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setClickable(false); 
			webView.setLongClickable(false); 
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webView.setEnabled(false);
			
			// adjustWebviewFontSize later compares this starting size, read back from the WebView,
			// against the current setting.
			currentTextScaleFactor = SettingsManager.getInstance().getTextScaleFactor();
			webView.getSettings().setDefaultFontSize(currentTextScaleFactor);
		}
	}
	
	/**
	 * Passing true hides the buttons at once. Passing false only records the flag, and the buttons
	 * stay hidden until adjustLayoutToCurrentState runs again.
	 */
	public void setHideButtons(boolean hide){
		hideButtons = hide;
		if(hide)
			LinearLayout_Article_SessionButtons.setVisibility(View.GONE);
	}

	/**
	 * Runs from the constructor, where hideButtons is still false. The hideButtons check comes
	 * last, so it overrides the logged-out branch that would show the buttons.
	 */
	public void adjustLayoutToCurrentState(){
		//Update layout according to current logged status
		if(SettingsManager.getInstance().getLogged()){
			favouriteView.setVisibility(View.VISIBLE);
			LinearLayout_Article_SessionButtons.setVisibility(View.GONE);
		}
		else{
			favouriteView.setVisibility(View.GONE);			
			LinearLayout_Article_SessionButtons.setVisibility(View.VISIBLE);
		}
		if(hideButtons)
			LinearLayout_Article_SessionButtons.setVisibility(View.GONE);
	}
	
	/**
	 * The listener is attached only in setup, so this fires only for changes after a cell is
	 * bound. If addToFavourite reports failure, the box is unchecked with the listener detached,
	 * so the revert does not call removeFromFavourite.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			if(!FavouriteManager.getInstance().addToFavourite(idArticle)){
				//change checkbox without launching event again:
				favouriteView.setOnCheckedChangeListener(null);
				favouriteView.setChecked(false);
				favouriteView.setOnCheckedChangeListener(this);
			}
		}
		else{
			FavouriteManager.getInstance().removeFromFavourite(idArticle);		
		}		
	}

	/**
	 * Cells are reused across articles, so each visual state (separator, checkbox, tags,
	 * expansion) is set in both branches to clear whatever the previous article left behind.
	 */
	public void setup(Article article, Issue issue, ArticlesSortType articlesSortType, boolean start_expanded, boolean showSeparator, Page page){
		idArticle = article.getIdArticle();
		
		if(showSeparator)
			viewSeparator.setVisibility(View.VISIBLE);
		else
			viewSeparator.setVisibility(View.GONE);
		
		//Show favourite state without triggering the listener:
		favouriteView.setOnCheckedChangeListener(null);
		favouriteView.setChecked(article.isFavourite());
		favouriteView.setOnCheckedChangeListener(this);
		
		//Setup Tags:
		tagsView.setupTags(article, issue);
		tagsView.setDisplayTags(articlesSortType, page);
		tagsView.setTagEnabled(start_expanded);
		
		titleView.setText(article.getTitle());

		// The stylesheet href is relative. With the asset base URL passed to loadDataWithBaseURL
		// it resolves to styleResume.css among the app assets.
		webViewText = "<link rel=\"stylesheet\" type=\"text/css\" href=\"styleResume.css\" />" + article.getResume();
		
		//Load text into the webview:
		WebView webView = (WebView) this.findViewById(R.id.WebView_Article_Text);
		webView.loadDataWithBaseURL("file:///android_asset/",webViewText,"text/html","utf-8",null);
		
		// An expanded cell gets its font size brought up to date before it is shown. A collapsed
		// cell defers this to expandCell.
		if(start_expanded){
			adjustWebviewFontSize();
			expandedView_Article.setVisibility(View.VISIBLE);
		}
		else
			expandedView_Article.setVisibility(View.GONE);
	}

	/**
	 * The font size is checked only when expanding. Tags are enabled only while expanded, which
	 * matches what setup does.
	 */
	public void expandCell(boolean expand) {
		//Resize the WebView if the font size has changed:
		if(expand)
			adjustWebviewFontSize();
		
		expandedView_Article.startAnimation(new ExpandAnimation(expandedView_Article, expand));
		
		//Enable/Disable tags according the expansion
		tagsView.setTagEnabled(expand);
	}
	
	/**
	 * Reads the size back from whichever WebView currently holds the id, so after a replacement
	 * the new view is the one compared. Example: setting 18 and WebView 14 gives an in-place
	 * change to 18. Setting 12 and WebView 18 gives a new WebView at 12 in the old one's slot.
	 */
	public void adjustWebviewFontSize(){
		WebView currentWebView = (WebView) this.findViewById(R.id.WebView_Article_Text);
		
		int currentFontSize = currentWebView.getSettings().getDefaultFontSize();
		currentTextScaleFactor = SettingsManager.getInstance().getTextScaleFactor();
		//Check if the font size has changed
		if(currentFontSize != currentTextScaleFactor){
			//Check if we are stretching the text:
			if(currentFontSize < currentTextScaleFactor){
				currentWebView.getSettings().setDefaultFontSize(currentTextScaleFactor);				
			}
			else{
				//Reducing the font size would leave the old webview at its previous height,
				//so it gets replaced by a new one that is measured for the new content.
				WebView newWebView = new WebView(this.getContext());
				// Reusing the id keeps later findViewById calls in setup and in this method
				// pointed at the replacement.
				newWebView.setId(R.id.WebView_Article_Text);
				newWebView.setLayoutParams(currentWebView.getLayoutParams());
				newWebView.setBackgroundColor(Color.TRANSPARENT);
				newWebView.setClickable(false); 
				newWebView.setLongClickable(false); 
				newWebView.setFocusable(false);
				newWebView.setFocusableInTouchMode(false);
				newWebView.setEnabled(false);
				newWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
				//Load its content before removing the old one:
				newWebView.loadDataWithBaseURL("file:///android_asset/",webViewText,"text/html","utf-8",null);
				newWebView.getSettings().setDefaultFontSize(currentTextScaleFactor);
				
				//Replace the webview in the parent layout
				LinearLayout layoutParent = (LinearLayout) findViewById(R.id.Article_WebView_Parent);
				// The old child index is kept so the new WebView sits between the same siblings.
				int indexOfOldWebView = layoutParent.indexOfChild(currentWebView);
				layoutParent.removeView(currentWebView);
				layoutParent.addView(newWebView, indexOfOldWebView);
			}
		}
	}
}
