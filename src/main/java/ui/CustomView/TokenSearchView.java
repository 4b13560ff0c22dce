/*
 * A two-state token for a category or region Page. A tap on the body toggles between collapsed and
 * expanded. Expanding first tells the delegate through tokenWillExpand, then shows the delete
 * control and the pressed style for the page type. The delete control only calls tokenDelete and
 * leaves removing the view to the delegate. setup must run before any tap, since the styling reads
 * page.
 */
package ui.CustomView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import database.data.Page;

import tools.Enumerators.PageType;

/**
 * A search filter token (view_token): a category (style 1) or region (style 2) name. A tap expands
 * it to show its delete control, a second tap collapses it; the delete control asks the delegate to
 * remove the token.
 */
public class TokenSearchView extends LinearLayout {

    public interface TokenViewDelegate {
        void tokenDelete(Page page);

        void tokenWillExpand(Page page);
    }

    /**
     * Optional; with null, taps still expand and collapse, but delete does nothing.
     */
    public TokenViewDelegate delegate = null;
    public Page page;
    private boolean expanded = false;
    private final LinearLayout layoutMain, layoutDelete;
    private final TextView textView;

    public TokenSearchView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_token, this, true);
        layoutMain = (LinearLayout) findViewById(R.id.token_main_layout);
        layoutDelete = (LinearLayout) findViewById(R.id.token_layout_delete);
        textView = (TextView) findViewById(R.id.token_textview);
        layoutMain.setOnClickListener(v -> {
            if (expanded) {
                collapseToken();
            } else {
                // The delegate hears of the expansion before this token's state changes.
                if (delegate != null)
                    delegate.tokenWillExpand(page);
                expanded = true;
                layoutDelete.setVisibility(View.VISIBLE);
                layoutMain.setBackgroundResource(isCategory() ? R.drawable.token1_pressed : R.drawable.token2_pressed);
                textView.setTextColor(getResources().getColor(isCategory() ? R.color.Token1TextHighlighted : R.color.Token2TextHighlighted));
            }
        });
        layoutDelete.setOnClickListener(v -> {
            if (delegate != null)
                delegate.tokenDelete(page);
        });
    }

    /**
     * Anything that is not a category is styled as a region (style 2). page must already be set.
     */
    private boolean isCategory() {
        return page.getPageType() == PageType.PageTypeCategory;
    }

    public void setup(Page page) {
        this.page = page;
        textView.setText(page.getPageName());
        ((ImageView) findViewById(R.id.token_imageview_delete)).setImageResource(isCategory() ? R.drawable.token1_cross : R.drawable.token2_cross);
        // Resets to collapsed, so a reused view never keeps the expanded state it had for a
        // previous page.
        collapseToken();
    }

    /**
     * Collapsed text is white for both styles; only the background differs by page type.
     */
    public void collapseToken() {
        expanded = false;
        layoutDelete.setVisibility(View.GONE);
        layoutMain.setBackgroundResource(isCategory() ? R.drawable.token1_normal : R.drawable.token2_normal);
        textView.setTextColor(getResources().getColor(R.color.White));
    }
}
