/*
 * Runs the app's navigation: a sliding side menu, plus one content frame where long-lived section
 * fragments are hidden and shown, while article and issue fragments are built for each visit and
 * removed when left. onCreate builds every section fragment and attaches each one through
 * pushFragment with history off, finishing on Latest. Later navigation goes through pushFragment,
 * which records the outgoing screen in fragmentHistory, and through goBack or the back key, which
 * pops it. Filtered lists are LatestFragment instances kept in filteredListFragments and matched
 * by page type and page name. reachabilityChanged seeds data from bundled assets on first run and
 * sends queued offline favourite changes once a network is available.
 */
package ui.Activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import background.ApplicationContext;
import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.GcmRegistration;
import com.brinovik.brinovik.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import database.data.FavouriteOfflineInformation;
import database.data.Page;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import libraries.OpenUDID.OpenUDID_manager;

import network.JSONRequestor_favouriteOpertion;
import network.JSONRequestor_getAllIssuesInformation;
import network.JSONRequestor_getLatest;
import network.utilities.NetworkUtilities;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.PageType;
import tools.Session.SessionManager;

import ui.Dialogs.CustomDialog;
import ui.Fragments.AboutUsFragment;
import ui.Fragments.AccountFragment;
import ui.Fragments.ArticleFragment;
import ui.Fragments.BaseFragment;
import ui.Fragments.FavouriteFragment;
import ui.Fragments.GlossaryFragment;
import ui.Fragments.HistoryFragment;
import ui.Fragments.IssueFragment;
import ui.Fragments.LatestFragment;
import ui.Fragments.LibraryFragment;
import ui.Fragments.MenuFragment;
import ui.Fragments.MyFiltersFragment;
import ui.Fragments.SearchFragment;

/**
 * Extends the sliding-menu activity, so setBehindContentView and getSlidingMenu give the menu
 * layer that lies behind the content.
 */
public class BaseActivity extends SlidingFragmentActivity
{
    
    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created
     * BaseActivity, or null before any onCreate. The viewDidAppear timers use it to reach the UI
     * thread.
     */
    private static BaseActivity instance = null;
    
    public static BaseActivity getInstance()
    {
        return instance;
    }
    
	/**
	 * Used as view ids for the two frame layouts built in onCreate. The menu frame holds
	 * menuFragment, and the content frame holds every screen fragment.
	 */
	public static final int ID_MENUFRAME = 1;
	public static final int ID_CONTENTFRAME = 2;

    /**
     * Section fragments created once in onCreate and reused for the life of the activity.
     * getFragment hands out these same instances, so their state survives being hidden and shown.
     * libraryFragment stays null unless the app type is GM or LNG.
     */
    public MenuFragment menuFragment = null;
    private LatestFragment latestFragment = null;
    private AboutUsFragment aboutUsFragment = null;
    private AccountFragment accountFragment = null;
    public SearchFragment searchFragment = null;
    private FavouriteFragment favouriteFragment = null;
    private HistoryFragment historyFragment = null;
    public GlossaryFragment glossaryFragment = null;
    private MyFiltersFragment myFiltersFragment = null;
    private LibraryFragment libraryFragment = null;
    /**
     * Holds one LatestFragment per filtered page, identified by page type plus page name.
     * getFragment and addFilteredList add to it; removeFilteredList and clearFilteredList take
     * from it.
     */
    private ArrayList<LatestFragment> filteredListFragments = null;
    
	/**
	 * The fragment now visible in the content frame. pushFragment and goBack hide it, or remove it
	 * when it is an article or issue, before showing the next one.
	 */
	private BaseFragment currentFragment = null;
    /**
     * Mode and arguments of the visible screen. pushFragment checks a new request against it, and
     * goBack checks popped entries against it.
     */
    private FragmentInformation currentFragmentInformation;
	/**
	 * Back stack of earlier screens, newest last. resetFragmentHistory sets it to null, and
	 * pushFragment recreates it when needed.
	 */
	private List<FragmentInformation> fragmentHistory = null;
    
    /**
     * Guards reachabilityChanged against re-entry; every return path in that method sets it back
     * to false.
     */
    private boolean reachabilityChangedBusy = false;
	
	@Override
	protected void onStart()
	{
		super.onStart();

        // Analytics sessions are paired with the visible lifetime: started here with the key from
        // resources, and ended in onStop.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

        FlurryAgent.onEndSession(this);
	}

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registers this activity as current in the shared application context whenever it comes
        // to the front; onPause and onDestroy undo this.
        ApplicationContext.getContext().setCurrentActivity(this);
        GcmRegistration.checkPlayServices();
    }

    @Override
    protected void onPause()
    {
        // Clears the current activity only while it is still this one, so another activity that
        // has already registered itself is left in place.
        if (ApplicationContext.getContext().getCurrentActivity() != null &&
                ApplicationContext.getContext().getCurrentActivity().equals(this))
        {
            ApplicationContext.getContext().setCurrentActivity(null);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Same check as in onPause. By now another activity may have registered itself in its own
        // onResume, and that registration must survive.
        if (ApplicationContext.getContext().getCurrentActivity() != null &&
                ApplicationContext.getContext().getCurrentActivity().equals(this))
        {
            ApplicationContext.getContext().setCurrentActivity(null);
        }

        super.onDestroy();
    }

    
    /**
     * Set by onActivityResult and consumed in onPostResume, so the filters list refreshes after
     * the activity has resumed rather than while the result is being delivered.
     */
    private boolean needToUpdateMyFilters = false;
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        
        if (needToUpdateMyFilters == true)
        {
            myFiltersFragment.refreshData();
            
        }
        
        // Cleared on every resume, so one result triggers at most one refresh.
        needToUpdateMyFilters = false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (data != null)
        {
            // The returning activity identifies itself through the "name" extra. Class.toString
            // yields "class " followed by the fully qualified name, so the sender must put exactly
            // that string.
            String name = data.getStringExtra("name");
            
            if (name != null && MyFiltersActivity.class.toString().equals(name))
            {
                needToUpdateMyFilters = true;
            }
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        // Published first, so code reached during the rest of onCreate can already call
        // getInstance.
        BaseActivity.instance = this;
		
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // All images loaded through the shared ImageLoader default to memory and disk caching; the
        // loader must be initialised before any fragment displays an image.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        
        ImageLoader.getInstance().init(config);
        
        OpenUDID_manager.sync(ApplicationContext.getContext());

        // The latest requestor is always created, because reachabilityChanged feeds it the bundled
        // latest.txt.
        jsonRequestor_get_latest = new JSONRequestor_getLatest();
        
        // The issues requestor exists only for GM and LNG, the same condition under which
        // reachabilityChanged uses it.
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM ||
                SettingsManager.getInstance().getAppType() == AppType.AppTypeLNG)
        {
            jsonRequestor_getAllIssuesInformation = new JSONRequestor_getAllIssuesInformation();
        }
        
        // On first run the settings are initialised and seeding is attempted at once. Seeding only
        // happens when a network is reported available; otherwise the first-init flag stays false
        // and a later reachabilityChanged call does it. latestFragment is still null at this
        // point, so the Latest reset in reachabilityChanged is skipped on this path.
        if (SettingsManager.getInstance().getFirstInitialisationCompleted() == false)
        {
            SettingsManager.getInstance().initializeSettings();

            reachabilityChanged();
        }
        
		// The content frame is the activity's main view; every screen fragment is added to it by
		// this id.
		FrameLayout frameLayoutContentView = new FrameLayout(this);
		frameLayoutContentView.setId(BaseActivity.ID_CONTENTFRAME);
		setContentView(frameLayoutContentView);

		// The menu frame becomes the layer revealed when the sliding menu opens.
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setId(BaseActivity.ID_MENUFRAME);
        setBehindContentView(frameLayout);
		
		fragmentHistory = new ArrayList<FragmentInformation>();
        filteredListFragments = new ArrayList<LatestFragment>();
		
		menuFragment = new MenuFragment();
		
		aboutUsFragment = new AboutUsFragment();
        latestFragment = new LatestFragment();
        // Latest is tagged with its page type and the name "latest", using the same argument keys
        // that filtered lists use.
        Bundle args = new Bundle();
        args.putInt("pageType", PageType.PageTypeLatest.getValue());
        args.putString("pageName", "latest");
        latestFragment.setArguments(args);
        accountFragment = new AccountFragment();
        searchFragment = new SearchFragment();
        historyFragment = new HistoryFragment();
        favouriteFragment = new FavouriteFragment();
        glossaryFragment = new GlossaryFragment();
        myFiltersFragment = new MyFiltersFragment();
		
		// The menu fragment is placed in the menu frame, tagged with its class name.
		getFragmentManager().beginTransaction().replace(BaseActivity.ID_MENUFRAME, menuFragment, menuFragment.getClass().getName()).commit();

        // Each push attaches one section fragment to the content frame and hides the previous one,
        // with history off. After the last push every section is attached, only Latest is visible,
        // and fragmentHistory is still empty.
        pushFragment(AppViewMode.AppViewModeSearch, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeHistory, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeFavourite, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeAbout, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeGlossary, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeAccount, null, null, false, false);
        pushFragment(AppViewMode.AppViewModeMyFilters, null, null, false, false);
        
        // Library is built only for GM and LNG. For other types getFragment returns null for that
        // mode, and pushFragment leaves the screen unchanged.
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM ||
                SettingsManager.getInstance().getAppType() == AppType.AppTypeLNG)
        {
            libraryFragment = new LibraryFragment();
            pushFragment(AppViewMode.AppViewModeLibrary, null, null, false, false);
        }
        
        // Latest is pushed last, so it is the screen shown at start.
        pushFragment(AppViewMode.AppViewModeLatest, null, null, false, false);
        
        SlidingMenu sm = getSlidingMenu();
        
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		// No parallax on the menu, dragging works from anywhere on the content, and the content
		// casts a shadow of width 4 using the menu_shadow drawable.
		sm.setBehindScrollScale(0.0f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setFadeEnabled(false);
		sm.setShadowWidth(4);
        sm.setSlidingEnabled(true);
		sm.setBehindScrollScale(0.0f);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(R.drawable.menu_shadow);

        Handler handler = new Handler();
        // Push registration waits 3000 ms on the main thread's handler and is attempted only when
        // Play services are available.
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                if (GcmRegistration.checkPlayServices() == true)
                {
                    GcmRegistration.registerForPushNotification();
                }
                else
                {
                    System.out.println("PushNotifitication - MERDA");
                }
                
            }
            
        }, 3000);
        
	}
	
    /**
     * Sets the menu's visible width by leaving the rest of the screen as offset. Example: a 1080
     * px wide screen with width 800 gives an offset of 280.
     */
    public void setSlidingMenuWidth(int width)
    {
        SlidingMenu sm = getSlidingMenu();
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        sm.setBehindOffset(dm.widthPixels - width);
    }
    
    /**
     * Logs out before showing the dialog, so the session is already cleared when the dialog
     * appears.
     */
    public void sessionExpired()
    {
        SessionManager.getInstance().doLogout();
        
        CustomDialog.getInstance().showSessionExpired();
    }
    
    /**
     * Called at startup on first run and whenever reachability changes. When online, it first
     * seeds bundled data if that has not been done, then, for a logged-in user, sends the offline
     * favourite queue in one request.
     */
    public void reachabilityChanged()
    {
        if (reachabilityChangedBusy == true)
        {
            return;
        }
        
        reachabilityChangedBusy = true;
        
        // Without a network nothing is done, not even first-run seeding.
        if (NetworkUtilities.isNetworkAvailable() == false)
        {
            reachabilityChangedBusy = false;
            return;
        }
        
        if (SettingsManager.getInstance().getFirstInitialisationCompleted() == false)
        {
            // Lines are joined without separators. If reading fails, whatever was read so far,
            // possibly nothing, is still passed to treatResult.
            StringBuilder totalLatest = new StringBuilder();
            
            try (BufferedReader r = new BufferedReader(new InputStreamReader(this.getAssets().open("latest.txt"), "UTF-8")))
            {
                
                String line;
                while ((line = r.readLine()) != null)
                {
                    totalLatest.append(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            jsonRequestor_get_latest.treatResult(totalLatest.toString(), 0, false);
            
            if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM ||
                    SettingsManager.getInstance().getAppType() == AppType.AppTypeLNG)
            {
                StringBuilder total = new StringBuilder();

                try (BufferedReader r = new BufferedReader(new InputStreamReader(this.getAssets().open("issues.txt"), "UTF-8")))
                {
                    String line;
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                jsonRequestor_getAllIssuesInformation.treatResult(total.toString());
            }
            
            // Set after both assets have been handed over, so later calls skip seeding.
            SettingsManager.getInstance().setFirstInitialisationCompleted(true);

            // A Latest created while offline asked for its first page before this seeding.
            if (latestFragment != null)
            {
                latestFragment.reset();
            }
        }

        // Queued favourite changes are sent only for a logged-in user; otherwise they stay queued.
        if (SettingsManager.getInstance().getLogged() == false)
        {
            reachabilityChangedBusy = false;
            return;
        }
        
        List<FavouriteOfflineInformation> list = SettingsManager.getInstance().getFavouriteOfflineQueue();

        if (list == null || list.isEmpty())
        {
            reachabilityChangedBusy = false;
            return;
        }

        List<Integer> listToAdd = new ArrayList<Integer>();
        List<Integer> listToRemove = new ArrayList<Integer>();

        // An entry flagged both ways counts as an add because that check comes first, and an entry
        // with neither flag is skipped. Example: {add 5}, {remove 9}, {neither 3} give listToAdd
        // [5] and listToRemove [9].
        for (FavouriteOfflineInformation info : list)
        {
            if (info.addArticle)
            {
                listToAdd.add(info.idArticle);
            }
            else if (info.removeArticle)
            {
                listToRemove.add(info.idArticle);
            }
        }
        
        if (listToAdd.isEmpty() && listToRemove.isEmpty())
        {
            reachabilityChangedBusy = false;
            return;
        }

        // Reachability is checked again right before sending.
        if (NetworkUtilities.isNetworkAvailable() == false)
        {
            reachabilityChangedBusy = false;
            return;
        }

        JSONRequestor_favouriteOpertion requestor = new JSONRequestor_favouriteOpertion();
        requestor.httpPost(listToAdd, listToRemove);
        
        // The stored queue is replaced with an empty list once httpPost has been called.
        SettingsManager.getInstance().setFavouriteOfflineQueue(new ArrayList<FavouriteOfflineInformation>());
        
        reachabilityChangedBusy = false;
    }
	
	/**
	 * Drops the whole back stack. canGoBack then returns false, so back goes home, and the next
	 * pushFragment with history on starts a new list.
	 */
	public void resetFragmentHistory()
	{
		fragmentHistory = null;
	}
	
	/**
	 * Shows the screen for appViewMode, optionally recording the current one in history first.
	 * arg1 and arg2 carry the article or issue id and extras, or the page type value and name for
	 * filtered lists.
	 */
	public void pushFragment(AppViewMode appViewMode, Object arg1, Object arg2, boolean animated, boolean addToFragmentHistory)
	{
        // A request for the visible mode with the same argument objects is ignored. The arguments
        // are compared with ==, by reference.
        if (currentFragmentInformation != null && currentFragmentInformation.fragmentType == appViewMode &&
                currentFragmentInformation.arg1 == arg1 && currentFragmentInformation.arg2 == arg2)
        {
            return;
        }
        
        if (currentFragmentInformation != null && addToFragmentHistory == true)
        {
            if (fragmentHistory == null)
            {
                fragmentHistory = new ArrayList<FragmentInformation>();
            }
            else if (fragmentHistory.isEmpty() == false && fragmentHistory.size() > 75)
            {
                fragmentHistory.remove(0);
            }
            
            fragmentHistory.add(currentFragmentInformation);
        }
		
		// Article and Issue get a new fragment on every call; section modes get the shared
		// instance, which is null for Library outside GM and LNG.
		BaseFragment newFragment = getFragment(appViewMode, arg1, arg2);
        
		if (newFragment != null)
		{
            currentFragmentInformation = new FragmentInformation(appViewMode, arg1, arg2);
            
			// Closes the sliding menu so the new screen is visible.
			BaseActivity.this.showContent();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			if (animated == true)
			{
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
			}
            
			// Articles and issues are removed because each visit builds a new instance; sections
			// are only hidden so they keep their state.
			if (BaseActivity.this.currentFragment != null)
			{
                if (BaseActivity.this.currentFragment.getClass().equals(ArticleFragment.class) ||
                    BaseActivity.this.currentFragment.getClass().equals(IssueFragment.class))
                {
                    transaction.remove(BaseActivity.this.currentFragment);
                }
                else
                {
                    transaction.hide(BaseActivity.this.currentFragment);
                }
			}
			
            // Called before the transaction commits, while the fragment is still hidden or not yet
            // attached.
            newFragment.viewWillAppear();

			if (newFragment.isAdded() == true)
			{
				transaction.show(newFragment);
			}
			else
			{
				// On first appearance the fragment is added to the content frame; afterwards the
				// hidden instance is just shown.
				transaction.add(BaseActivity.ID_CONTENTFRAME, newFragment);
			}
			
			transaction.commit();
	        
			// Runs the commit immediately, so the fragment is attached and visible before
			// currentFragment changes and before the caller continues.
			getFragmentManager().executePendingTransactions();
			
			BaseActivity.this.currentFragment = newFragment;
			
			// viewDidAppear runs 500 ms later on the UI thread and reads currentFragment when it
			// fires. After several quick pushes, as in onCreate, each timer calls it on whichever
			// fragment is current at that moment.
			Timer timer = new Timer();
	        timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					BaseActivity.getInstance().runOnUiThread(new Runnable()
                    {
						@Override
						public void run()
						{
							BaseActivity.this.currentFragment.viewDidAppear();
						}
					});
					// The timer's thread ends once its one task has run.
					timer.cancel();
				}
			}, 500);
		}
	}
	
	/**
	 * True when at least one earlier screen is recorded; a null history counts as empty.
	 */
	public boolean canGoBack()
	{
		return fragmentHistory != null && !fragmentHistory.isEmpty() && fragmentHistory.size() > 0;
	}
	
    /**
     * Registers a LatestFragment for the page unless one with the same type and name exists.
     * Nothing is attached here; that happens when getFragment returns the fragment to
     * pushFragment.
     */
    public void addFilteredList(Page filteredListPage)
    {
        for (LatestFragment fragment : filteredListFragments)
        {
            Page page = fragment.getPage();
            
            // A fragment whose page is not loaded yet is identified by the arguments it was
            // created with.
            if (page == null)
            {
                Bundle bundle = fragment.getArguments();
                
                PageType pageType = PageType.fromInt(bundle.getInt("pageType", -1));
                String pageName = bundle.getString("pageName", null);
                
                page = new Page(pageType, pageName);

            }
            
            if (filteredListPage.getPageType() == page.getPageType() &&
                filteredListPage.getPageName().equals(page.getPageName()))
            {
                return;
            }
        }
        
        LatestFragment fragment = new LatestFragment();
        
        Bundle args = new Bundle();
        args.putInt("pageType", filteredListPage.getPageType().getValue());
        args.putString("pageName", filteredListPage.getPageName());
        fragment.setArguments(args);
        
        filteredListFragments.add(fragment);
    }
    
    /**
     * Detaches the first fragment matching the page's type and name, then purges that page from
     * the back stack.
     */
    public void removeFilteredList(Page filteredListPage)
    {
        if (filteredListFragments == null || filteredListFragments.isEmpty())
        {
            return;
        }
        
        // Iterates from the end, so remove(i) cannot shift unvisited items; it stops after the
        // first match.
        for (int i = filteredListFragments.size() - 1; i >= 0; i--)
        {
            LatestFragment fragment = filteredListFragments.get(i);
            
            Page page = fragment.getPage();
            
            if (page == null)
            {
                Bundle bundle = fragment.getArguments();
                
                PageType pageType = PageType.fromInt(bundle.getInt("pageType", -1));
                String pageName = bundle.getString("pageName", null);
                
                page = new Page(pageType, pageName);
                
            }
            
            if (filteredListPage.getPageType() == page.getPageType() &&
                filteredListPage.getPageName().equals(page.getPageName()))
            {
                // The removal is executed immediately, so the fragment is gone from the manager
                // before it is dropped from the list.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                
                getFragmentManager().executePendingTransactions();

                filteredListFragments.remove(i);
                break;
            }
        }
        
        // history may have been cleared by resetFragmentHistory()
        if (fragmentHistory == null)
        {
            return;
        }
        
        // Entries store the page type value in arg1 and the name in arg2, as getFragment expects.
        // Purging them stops goBack from returning to the removed page, and the backward loop
        // keeps removal from skipping entries.
        for (int i = fragmentHistory.size() - 1; i >= 0; i--)
        {
            FragmentInformation information = fragmentHistory.get(i);
            
            if (information.fragmentType == AppViewMode.AppViewModeFilteredList &&
                    (Integer)information.arg1 == filteredListPage.getPageType().getValue() &&
                    ((String)information.arg2).equals(filteredListPage.getPageName()))
            {
                fragmentHistory.remove(i);
            }
        }
    }
    
    /**
     * Detaches and forgets every filtered-list fragment, one transaction each, without touching
     * fragmentHistory. A later goBack to such an entry gets a new fragment from getFragment.
     */
    public void clearFilteredList()
    {
        if (filteredListFragments == null || filteredListFragments.isEmpty())
        {
            return;
        }
        
        for (int i = filteredListFragments.size() - 1; i >= 0; i--)
        {
            LatestFragment fragment = filteredListFragments.get(i);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();

            getFragmentManager().executePendingTransactions();

            filteredListFragments.remove(i);
        }
    }
    
	/**
	 * Pops history until it finds an entry that differs from the visible screen, shows that entry
	 * with a rightward slide, and makes it current without recording anything. With no history it
	 * sends the user to the home screen.
	 */
	public void goBack()
	{
		if (BaseActivity.this.canGoBack() == true)
		{
            while (true)
            {
                if (BaseActivity.this.canGoBack() == false)
                {
                    return;
                }
                
                // The entry is popped before it is shown, so a failed step still consumes it.
                FragmentInformation fragmentDetail = fragmentHistory.get(fragmentHistory.size() - 1);
                fragmentHistory.remove(fragmentHistory.size() - 1);
                
                // An entry equal to the visible screen would change nothing, so it is discarded
                // and the next older one is tried.
                if (fragmentDetail.fragmentType == currentFragmentInformation.fragmentType &&
                        fragmentDetail.arg1 == currentFragmentInformation.arg1 &&
                        fragmentDetail.arg2 == currentFragmentInformation.arg2)
                {
                    continue;
                }
                
                BaseFragment newFragment = getFragment(fragmentDetail.fragmentType, fragmentDetail.arg1, fragmentDetail.arg2);
                
                if (newFragment != null)
                {
                    // Articles and issues have no menu item, so the newest non-article, non-issue
                    // entry below is highlighted instead. Example: with history [Latest, Search,
                    // Article 7], popping Article 7 highlights Search. If no such entry exists,
                    // the highlight stays as it is.
                    if (fragmentDetail.fragmentType == AppViewMode.AppViewModeArticle ||
                            fragmentDetail.fragmentType == AppViewMode.AppViewModeIssue)
                    {
                        for (int i = fragmentHistory.size() - 1; i >= 0; i--)
                        {
                            FragmentInformation previousFragment = fragmentHistory.get(i);
                            
                            if (previousFragment.fragmentType != AppViewMode.AppViewModeArticle &&
                                    previousFragment.fragmentType != AppViewMode.AppViewModeIssue)
                            {
                                menuFragment.highlightMenu(previousFragment.fragmentType);
                                break;
                            }
                        }
                    }
                    else
                    {
                        menuFragment.highlightMenu(fragmentDetail.fragmentType);
                    }

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Slides rightward, mirroring the leftward slide pushFragment uses.
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                    
                    if (BaseActivity.this.currentFragment != null)
                    {
                        if (BaseActivity.this.currentFragment.getClass().equals(ArticleFragment.class) ||
                            BaseActivity.this.currentFragment.getClass().equals(IssueFragment.class))
                        {
                            transaction.remove(BaseActivity.this.currentFragment);
                        }
                        else
                        {
                            transaction.hide(BaseActivity.this.currentFragment);
                        }
                    }
                    
                    newFragment.viewWillAppear();

                    if (newFragment.isAdded() == true)
                    {
                        transaction.show(newFragment);
                    }
                    else
                    {
                        transaction.add(BaseActivity.ID_CONTENTFRAME, newFragment);
                    }
                    
                    transaction.commit();
                    
                    getFragmentManager().executePendingTransactions();
                    
                    BaseActivity.this.currentFragment = newFragment;
                    // The popped entry itself becomes the current information, and nothing goes
                    // into history.
                    BaseActivity.this.currentFragmentInformation = fragmentDetail;
                    
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                BaseActivity.getInstance().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            BaseActivity.this.currentFragment.viewDidAppear();
                                        }
                                    });
                                timer.cancel();
                            }
                        }, 500);
                }
                
                // One successful step per back press; reached also when getFragment returns null,
                // leaving the screen unchanged.
                break;
            }
		}
		else
		{
			// Starting the home intent moves the app to the background instead of finishing this
			// activity.
			Intent i = new Intent(Intent.ACTION_MAIN);
        	i.addCategory(Intent.CATEGORY_HOME);
        	startActivity(i);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Back is always consumed here, so the default finish-on-back never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			BaseActivity.this.goBack();

			result = true;
		}
		else
		{
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}
	
	/**
	 * Maps a mode to its fragment. Sections return shared instances, Article and Issue build new
	 * ones from the arguments, and filtered lists are found or created in filteredListFragments.
	 * Other modes return null.
	 */
	private BaseFragment getFragment(AppViewMode appViewMode, Object arg1, Object arg2)
	{
		BaseFragment result;

		if (appViewMode == AppViewMode.AppViewModeAbout)
		{
			result = aboutUsFragment;
		}
        else if (appViewMode == AppViewMode.AppViewModeFavourite)
        {
            result = favouriteFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeLibrary)
        {
            result = libraryFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeHistory)
        {
            result = historyFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeLatest)
        {
            result = latestFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeSearch)
        {
            result = searchFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeAccount)
        {
            result = accountFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeGlossary)
        {
            result = glossaryFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeMyFilters)
        {
            result = myFiltersFragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeArticle)
		{
			ArticleFragment articleFragment = new ArticleFragment();
			
			// arg1 must be an Integer article id and arg2 a List of searched words or null; other
			// types throw ClassCastException.
			articleFragment.idArticle = (Integer)arg1;
            articleFragment.searchedWords = (List)arg2;
			
			result = articleFragment;
		}
        else if (appViewMode == AppViewMode.AppViewModeIssue)
        {
            IssueFragment fragment = new IssueFragment();
            
            fragment.idIssue = (Integer)arg1;
            
            result = fragment;
        }
        else if (appViewMode == AppViewMode.AppViewModeFilteredList)
        {
            // arg1 must be an Integer page type value and arg2 the page name. The first fragment
            // whose page matches both is returned.
            for (LatestFragment fragment : filteredListFragments)
            {
                result = fragment;
                
                Page page = fragment.getPage();
                
                if (page == null)
                {
                    Bundle bundle = fragment.getArguments();
                    
                    PageType pageType = PageType.fromInt(bundle.getInt("pageType", -1));
                    String pageName = bundle.getString("pageName", null);
                    
                    page = new Page(pageType, pageName);

                }
                
                if (page.getPageType() == PageType.fromInt((Integer)arg1) &&
                    page.getPageName().equals((String)arg2))
                {
                    return result;
                }
            }
            
            // With no match, a new fragment tagged with the requested type and name is created and
            // registered, so later requests find it.
            LatestFragment fragment = new LatestFragment();
            result = fragment;
            
            Bundle args = new Bundle();
            args.putInt("pageType", (Integer)arg1);
            args.putString("pageName", (String)arg2);
            result.setArguments(args);
            
            filteredListFragments.add(fragment);
        }
		else
		{
			// pushFragment treats null as nothing to show and leaves the current screen unchanged.
			result = null;
		}

		return result;
	}
	
	/**
	 * Created in onCreate and used by reachabilityChanged to read the bundled assets; the issues
	 * requestor stays null except for GM and LNG.
	 */
	JSONRequestor_getLatest jsonRequestor_get_latest = null;
    JSONRequestor_getAllIssuesInformation jsonRequestor_getAllIssuesInformation = null;
}
