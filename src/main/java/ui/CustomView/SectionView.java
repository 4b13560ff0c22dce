/*
 * A LinearLayout that inflates the section header layout into itself. A static helper fills any
 * view that contains the header's text and image ids.
 */
package ui.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovik.brinovik.R;

/**
 * A section header strip (view_section): an icon and a title. Lists use its ItemHeader_LinearLayout
 * as their pinned header, and cells hold one at their top (id sectionView).
 */
public class SectionView extends LinearLayout {

    public SectionView(Context context) {
        this(context, null);
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view puts the layout's children inside it, so bind can find them by
        // id.
        LayoutInflater.from(context).inflate(R.layout.view_section, this, true);
    }

    /**
     * Fills a section header (a SectionView or its ItemHeader_LinearLayout) with a title and an
     * icon; an icon of 0 hides the image.
     */
    public static void bind(View header, String title, int icon) {
        ((TextView) header.findViewById(R.id.section_textView)).setText(title);
        ImageView imageView = (ImageView) header.findViewById(R.id.section_imageView);
        // Zero means no icon: the image is then GONE and takes no space; otherwise it is shown and
        // set.
        imageView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0)
            imageView.setImageResource(icon);
    }
}
