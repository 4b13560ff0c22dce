/*
 * Shows one stored article, given by idArticle. onCreateView loads its title, tags, favourite
 * state and HTML body from the local database, opening and closing each data source around its
 * single query. The body is rewritten into htmlBody: a stylesheet link is added, image and link
 * hosts are made absolute, widths are stretched and each image is wrapped in a link. It is shown
 * in a WebView whose shared client routes every tap to the image gallery, the web browser, another
 * article fragment, or a download through JSONRequestor_getArticle, whose callbacks finish that
 * flow. viewWillAppear makes this fragment the text size popover's listener, and textSizeChanged
 * reapplies the stored font size, rebuilding the WebView from htmlBody when the size shrinks.
 */
package ui.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.FavouriteManager;
import background.SettingsManager;

import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.datasources.ArticlesDataSource;
import database.datasources.IssuesDataSource;
import database.datasources.ReferencesDataSource;

import java.util.List;

import network.JSONRequestor_getArticle;
import network.utilities.NetworkUtilities;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortType;
import tools.Helpers;

import ui.Activities.BaseActivity;
import ui.Activities.ImageGalleryActivity;
import ui.Activities.WebBrowserActivity;
import ui.CustomView.TagsView;
import ui.Dialogs.CustomDialog;
import ui.Dialogs.CustomProgressDialog;
import ui.Popovers.PopoverTextSize;

/**
 * Fragment that shows article on screen.
 */
public class ArticleFragment extends BaseFragment implements PopoverTextSize.PopoverTextSizeListener, CompoundButton.OnCheckedChangeListener, JSONRequestor_getArticle.JSONListener_getArticle
{
    /**
     * Kept so the popover dismiss callback can swap its pressed icon back.
     */
    private ImageButton buttonTextSize;
    /**
     * Root view kept so textSizeChanged can find the current WebView and its parent layout after
     * creation.
     */
    private View fragmentView;
    
    /**
     * Created in onCreateView with this fragment as listener; used only when a tapped link names
     * an article that is missing from the local database.
     */
    private JSONRequestor_getArticle jsonRequestor_getArticle;
    
    /**
     * Id of the article to show. It must be set before onCreateView, which dereferences the
     * looked-up article without a null check. It is also the source article when tapped links are
     * resolved, and the key for favourite changes.
     */
    public int idArticle;
    
    // Public properties
    public List<String> searchedWords = null;
    
    // Private properties
    private String htmlBody = "";
    /**
     * A single client instance is held so that a WebView rebuilt by textSizeChanged gets the same
     * link handling; htmlBody above keeps the final rewritten HTML so that rebuild can reload it
     * without redoing the rewriting.
     */
    private WebViewClient webViewClient;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The requestor is ready before any link can be tapped, since the WebView client below
        // calls it.
        jsonRequestor_getArticle = new JSONRequestor_getArticle();
        jsonRequestor_getArticle.setJSONGetArticleListener(this);
        
        // Inflate newly created view
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        fragmentView = view;
        
        // Setup back button
        buttonBack = (Button) view.findViewById(R.id.button_back);
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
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
        
        // Setup text size button
        buttonTextSize = (ImageButton) view.findViewById(R.id.navigationbar_button_textsize);
        buttonTextSize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int verticalPositionFix = 0;
                final int horizontalPositionFix = -3;
                
                // The pressed icon stays until textSizePopoverWillDismiss restores the normal one.
                buttonTextSize.setImageResource(R.drawable.button_textsize_pressed);
                
                int[] displayCoordinates = new int[2];
                v.getLocationOnScreen(displayCoordinates);
                // The popover anchor is the button's horizontal centre on screen, nudged 3 left,
                // at a height of just the button height. For a button at x 600 that is 80 wide and
                // 48 high, the point is (637, 48).
                Point viewCenterCoordinates = new Point(displayCoordinates[0] + v.getWidth() / 2 + horizontalPositionFix, v.getHeight() + verticalPositionFix);
                PopoverTextSize.getInstance().showPopover(viewCenterCoordinates);
            }
        });
        
        // Get article item from database
        ArticlesDataSource articleManager = new ArticlesDataSource();
        articleManager.open();
        Article article = articleManager.getArticleWithId(idArticle);
        articleManager.close();
        
        // Get issue item
        Issue issue = null;
        // Issues are only looked up for the GM and LNG app types; for any other type, issue stays
        // null when it is passed to setupTags.
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM
                || SettingsManager.getInstance().getAppType() == AppType.AppTypeLNG)
        {
            IssuesDataSource issueDatasource = new IssuesDataSource();
            issueDatasource.open();
            issue = issueDatasource.getIssueWithId(article.getIdIssue());
            issueDatasource.close();
        }
        
        // Set title
        TextView titleView = (TextView) view.findViewById(R.id.TextView_Title);
        titleView.setText(article.getTitle());
        
        // Setup tags
        TagsView tagsView = (TagsView) view.findViewById(R.id.itemLinksView_Article);
        tagsView.setDisplayTags(ArticlesSortType.ArticleSortTypeNone, null);
        tagsView.setupTags(article, issue);
        tagsView.setTagEnabled(true);
        
        // Setup favourite checkbox
        CheckBox checkBoxFavourite = (CheckBox) view.findViewById(R.id.CheckBox_Article_Favourite);
        // The checked state is set before the listener is attached, so showing the current state
        // does not call onCheckedChanged and re-add or remove the favourite.
        checkBoxFavourite.setChecked(article.isFavourite());
        checkBoxFavourite.setOnCheckedChangeListener(this); // Set listener
        
        // Setup text
        if ( searchedWords != null && !searchedWords.isEmpty() )
        {
            // With non-empty search words, the text first goes through
            // Helpers.scanAndHighlightKeywords. Either way the same stylesheet link is prepended,
            // and it resolves against the asset base URL used when loading.
            String result = Helpers.scanAndHighlightKeywords(article.getText(), searchedWords);
            this.htmlBody = "<link rel=\"stylesheet\" type=\"text/css\" href=\"styleText.css\" />" + result;
        }
        else
        {
            this.htmlBody = "<link rel=\"stylesheet\" type=\"text/css\" href=\"styleText.css\" />" + article.getText();
        }
        
        // Root-relative image sources and link targets get the site host prefixed. With the asset
        // base URL they would otherwise resolve to local file paths.
        this.htmlBody = this.htmlBody.replace("<img src=\"/", "<img src=\"http://www.meridian-insight.example/");
        this.htmlBody = this.htmlBody.replace("<a href=\"/", "<a href=\"http://www.meridian-insight.example/");
        // The pattern only matches 1 to 5 characters from uppercase letters, digits and ._%+-. So
        // width="300" becomes width="100%" and height="200" becomes height=auto, while a value
        // with lowercase letters such as "300px" is left as it is.
        this.htmlBody = this.htmlBody.replaceAll("width=\"[A-Z0-9._%+-]{1,5}\"", "width=\"100%\"");
        this.htmlBody = this.htmlBody.replaceAll("height=\"[A-Z0-9._%+-]{1,5}\"", "height=auto");
        
        // Wrap every image in a link to its source so that tapping it opens the gallery
        int i = 0;
        // j is where the search for the next <img tag starts, and it is moved past each wrapped
        // image so the inserted tags are never scanned again. The loop ends only when indexOf
        // finds no further <img.
        int j = 0;
        String imgUrlStart = null;
        String imgUrlEnd = "</a>";
        final String imgTag = "<img ";
        while ( i >= 0 )
        {
            // Worked case: <img src="a.jpg"> at i becomes <a href="a.jpg"><img src="a.jpg"></a>.
            // The URL is read between the quotes after src=", and the anchor is inserted before
            // the tag. The tag's closing > is then searched for from just past "<img " and the
            // anchor, and </a> is inserted after it.
            i = this.htmlBody.indexOf(imgTag, j);
            if ( i >= 0 )
            {
                int indexOfSrcStart = this.htmlBody.indexOf("src=\"", i);
                j = this.htmlBody.indexOf("\"", indexOfSrcStart + 5);
                
                imgUrlStart = this.htmlBody.substring(indexOfSrcStart + 5, j);
                imgUrlStart = "<a href=\"" + imgUrlStart + "\">";
                
                this.htmlBody = this.htmlBody.substring(0, i) + imgUrlStart + this.htmlBody.substring(i);
                
                j = i + imgTag.length() + imgUrlStart.length();
                i = this.htmlBody.indexOf(">", j);
                
                this.htmlBody = this.htmlBody.substring(0, i + 1) + imgUrlEnd + this.htmlBody.substring(i + 1);
                
                // After the insert, i still points at the image tag's >, so i plus the four
                // characters of </a> lands on the last character of the closing anchor, where the
                // next search starts.
                j = i + imgUrlEnd.length();
            }
        }
        
        WebView webView = (WebView) view.findViewById(R.id.WebView_Text);
        
        // Transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        // The default font size comes from the same setting that textSizeChanged later compares
        // against.
        webView.getSettings().setDefaultFontSize(SettingsManager.getInstance().getTextScaleFactor());
        // The asset base URL lets the relative styleText.css link load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", this.htmlBody, "text/html", "utf-8", null);
        
        webView.setWebViewClient(webViewClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // if clicked on image, open image gallery with this image
                boolean imageClicked = url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg");
                
                if (imageClicked)
                {
                    // image clicked
                    if (NetworkUtilities.isNetworkAvailableAlert())
                    {
                    	Intent intentOpenGallery = new Intent(BaseActivity.getInstance(), ImageGalleryActivity.class);
                        intentOpenGallery.putExtra("url", url);
                        
                        BaseActivity.getInstance().startActivity(intentOpenGallery);
                        BaseActivity.getInstance().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }
                }
                else
                {
                    // link clicked
                    Integer idReferencedArticle;
                    
                    ReferencesDataSource referencesManager = new ReferencesDataSource();
                    referencesManager.open();
                    // isUrlAnArticle maps the tapped URL, in the context of the current article,
                    // to the id of a referenced article, or to null when it is not one.
                    idReferencedArticle = referencesManager.isUrlAnArticle(idArticle, url);
                    referencesManager.close();
                   
                    if (idReferencedArticle == null)
                    {
                        // open link in browser
                        if (NetworkUtilities.isNetworkAvailableAlert())
                        {
                            if (url.startsWith("/"))
                            {
                                url = "http://www.meridian-insight.example" + url;
                            }
                            else if (url.startsWith("file:///publications/"))
                            {
                                url = url.replace("file://", "http://www.meridian-insight.example");
                            }
                            
                            Intent intent = new Intent(BaseActivity.getInstance(), WebBrowserActivity.class);
                            intent.putExtra("url", url);
                            BaseActivity.getInstance().startActivity(intent);
                            BaseActivity.getInstance().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        }
                    }
                    else
                    {
                        // open article referenced by link
                        ArticlesDataSource articlesManager = new ArticlesDataSource();
                        articlesManager.open();
                        Article referencedArticle = articlesManager.getArticleWithId(idReferencedArticle);
                        articlesManager.close();
                 
                        // A referenced article that is not stored locally is downloaded. The
                        // progress dialog opened here is dismissed by whichever of the three
                        // listener callbacks answers.
                        if (referencedArticle == null)
                        {
                            // Download article to open it
                            if (NetworkUtilities.isNetworkAvailableAlert())
                            {
                            	CustomProgressDialog.getInstance().showInfiniteProgressDialog();
                            	jsonRequestor_getArticle.httpPost(idReferencedArticle, true);
                            }
                        }
                        else
                        {
                            // Push new fragment
                            BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, idReferencedArticle, null, true, true);
                        }
                    }
                }
                
                // Returning true for every URL keeps the WebView itself from navigating, so the
                // branches above handle each tap.
                return true;
            }
        });
        
        return view;
    }
    
    
    // ------------------------------------------------------------------------
    //  JSONListener_getArticle
    // ------------------------------------------------------------------------
    
    @Override
    public void getArticleSucceed(int idArticle)
    {
        // The dialog is dismissed first in each callback so that no outcome leaves it on screen.
        CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
        
        ArticlesDataSource articlesManager = new ArticlesDataSource();
        articlesManager.open();
        // The download is expected to have stored the article, so it is read back from the
        // database by the id the requestor passes, before its fragment is pushed.
        Article article = articlesManager.getArticleWithId(idArticle);
        articlesManager.close();
        
        if(article == null)
        {
            // this should not happen
            CustomDialog.getInstance().showUnexpectedError();
        }
        else
        {
            // open downloaded article
            BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, idArticle, null, true, true);
        }
    }
    
    @Override
    public void getArticleFailed()
    {
        CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
        CustomDialog.getInstance().showUnexpectedError();
    }
    
    @Override
    public void sessionExpired()
    {
        CustomProgressDialog.getInstance().dismissInfiniteProgressDialog();
        BaseActivity.getInstance().sessionExpired();
    }
    
    
    // ------------------------------------------------------------------------
    //  BaseFragment
    // ------------------------------------------------------------------------
    
    @Override
    public void viewWillAppear()
    {
        // Set popover text size listener
        PopoverTextSize.getInstance().setListener(this);
        
        // Only show back button when it's possible to go back
        if (buttonBack != null)
        {
            // The popover listener is set again on every appearance, so this fragment gets the
            // text size callbacks while it is shown. The back button then follows the same
            // canGoBack rule as its click handler.
            if (BaseActivity.getInstance().canGoBack())
            {
                buttonBack.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonBack.setVisibility(View.GONE);
            }
        }
    }
    
    
    // ------------------------------------------------------------------------
    //  OnCheckedChangeListener
    // ------------------------------------------------------------------------
    
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        // Checking the box only succeeds if FavouriteManager accepts the article. On refusal the
        // box is unchecked with the listener detached, since setChecked(false) would otherwise
        // call back into this method and run removeFromFavourite for an article that was never
        // added.
        if(isChecked)
        {
            // try to add article to favourite, else deselect the checkbox button
            boolean ok = FavouriteManager.getInstance().addToFavourite(idArticle);
            if (!ok)
            {
                // Temporarily remove OnCheckedChangeListener to avoid infinite loop
                view.setOnCheckedChangeListener(null);
                
                // Restore the state of the checkbox button
                view.setChecked(false);
                
                // Re-add OnCheckedChangeListener
                view.setOnCheckedChangeListener(this);
            }
        }
        else
        {
            FavouriteManager.getInstance().removeFromFavourite(idArticle);
        }
    }
    
    
    // ------------------------------------------------------------------------
    //  PopoverTextSizeListener
    // ------------------------------------------------------------------------
    
    @Override
    public void textSizePopoverWillDismiss()
    {
        // Undoes the pressed icon set in the text size button's click handler.
        buttonTextSize.setImageResource(R.drawable.button_textsize);
    }
    
    @Override
    public void textSizePopoverWillAppear()
    {
        // do nothing
    }
    
    @Override
    public void textSizeChanged()
    {
        // The WebView is looked up by id each time, because a shrink below replaces it with a new
        // view that gets the same id.
        WebView currentWebView = (WebView) fragmentView.findViewById(R.id.WebView_Text);
        
        // Get current and new font sizes
        int currentFontSize = currentWebView.getSettings().getDefaultFontSize();
        int newFontSize = SettingsManager.getInstance().getTextScaleFactor();
        
        // Do nothing if new text size is the same as the current one
        if (currentFontSize != newFontSize)
        {
            // A larger size is applied in place. A smaller one rebuilds the WebView at the same
            // index with the old layout parameters, interaction flags and client, then reloads
            // htmlBody. Going from 14 to 18 resizes the existing view, 18 to 14 replaces it, and
            // 16 to 16 does nothing.
            if (currentFontSize < newFontSize)
            {
                // Simple case, just resize
                currentWebView.getSettings().setDefaultFontSize(SettingsManager.getInstance().getTextScaleFactor());
            }
            else
            {
                // Get LinearLayout parent
                LinearLayout layoutParent = (LinearLayout) fragmentView.findViewById(R.id.WebView_Layout_Parent);
                
                // Get WebView index
                int indexOfOldWebView = layoutParent.indexOfChild(currentWebView);
                
                // Remove old WebView
                layoutParent.removeView(currentWebView);
                
                // Create new WebView
                WebView newWebView = new WebView(fragmentView.getContext());
                newWebView.setId(R.id.WebView_Text);
                newWebView.setLayoutParams(currentWebView.getLayoutParams());
                newWebView.setBackgroundColor(Color.TRANSPARENT);
                
                // Interactions as on the WebView it replaces
                newWebView.setClickable(currentWebView.isClickable());
                newWebView.setLongClickable(currentWebView.isLongClickable());
                newWebView.setFocusable(currentWebView.isFocusable());
                newWebView.setFocusableInTouchMode(currentWebView.isFocusableInTouchMode());
                newWebView.setEnabled(currentWebView.isEnabled());
                
                // Links keep opening articles, pages and images in the replacement
                newWebView.setWebViewClient(webViewClient);
                
                // Load HTML body
                newWebView.loadDataWithBaseURL("file:///android_asset/", this.htmlBody, "text/html", "utf-8", null);
                
                // Set new size
                newWebView.getSettings().setDefaultFontSize(SettingsManager.getInstance().getTextScaleFactor());
                
                // Add WebView on screen
                layoutParent.addView(newWebView, indexOfOldWebView);
            }
        }
    }
}
