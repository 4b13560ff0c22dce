// Stand-in for the SlidingMenu UI library's activity (com.slidingmenu.lib.app), which no registry
// serves: a small working replacement written for this project. It extends android.app.Activity
// because the app uses native fragments.
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Activity whose window content is a SlidingMenu: setContentView fills its above view and
 * setBehindContentView its behind (menu) view.
 */
public class SlidingFragmentActivity extends Activity
{
    private SlidingMenu slidingMenu;
    private boolean menuAttached = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    /** Installed on first use, so window features can still be requested before it. */
    private void attachSlidingMenu()
    {
        if (!menuAttached)
        {
            menuAttached = true;
            super.setContentView(slidingMenu);
        }
    }

    @Override
    public void setContentView(View view)
    {
        slidingMenu.setContent(view);
        attachSlidingMenu();
    }

    public void setBehindContentView(View view)
    {
        // Either call installs the SlidingMenu, so an activity that sets only one of the two views
        // still runs, while the library's activity throws IllegalStateException in onPostCreate
        // unless both were set.
        slidingMenu.setMenu(view);
        attachSlidingMenu();
    }

    public SlidingMenu getSlidingMenu()
    {
        return slidingMenu;
    }

    public void showContent() { slidingMenu.showContent(); }
    public void showMenu() { slidingMenu.showMenu(); }
    public void toggle() { slidingMenu.toggle(); }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
        {
            showContent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
