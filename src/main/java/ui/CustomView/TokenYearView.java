/*
 * A selectable year chip: a background drawable and a label showing the year, or "Last 12 months"
 * for the value 9999. The highlight flag chooses the background and text colour, and setup assigns
 * year and flag together. A tap toggles the flag and calls the delegate's tokenTouched only when
 * the flag turns on. The tap handler itself does not restyle the chip.
 */
package ui.CustomView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import ui.Activities.BaseActivity;

public class TokenYearView extends LinearLayout {

	private LinearLayout layoutMain = null;
	private TextView textViewToken = null;

	public TokenYearViewDelegate delegate = null;

	private boolean isHighlighted = false;

	/**
	 * Stays -1 until setup runs. The value 9999 is shown as "Last 12 months" rather than as a
	 * number.
	 */
	public Integer year = -1;

	public interface TokenYearViewDelegate {
		public void tokenTouched(Integer year);
	}

	public TokenYearView(Context context) {
		this(context, null);
	}

	public TokenYearView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_token_year, this, true);
		
		if(!this.isInEditMode()){
			layoutMain = (LinearLayout)findViewById(R.id.token_main_layout);
			textViewToken = (TextView)findViewById(R.id.token_textview);

			// During construction the fields still hold their defaults, so this always
			// unhighlights and the label reads "-1" until setup is called.
			if(isHighlighted) {
				highlightToken();
			}
			else {
				unhighlightToken();
			}
			
			if(year == 9999){
				textViewToken.setText("Last 12 months");
			}
			else{
				textViewToken.setText(year.toString());
			}

			//Set Custom Font
			Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
			textViewToken.setTypeface(font); 

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no delegate the flag still flips. Turning it off notifies nobody.
					isHighlighted = !isHighlighted;
					if(isHighlighted && delegate != null) {
						delegate.tokenTouched(year);
					}
				}
			});
		}
	}

	public void unhighlightToken() {
		isHighlighted = false;
		// layoutMain is null in edit mode, so only the flag changes there.
		if(layoutMain != null) {
			layoutMain.setBackgroundResource(R.drawable.library_token_normal);
			textViewToken.setTextColor(Color.parseColor("#9c9c9c"));
		}
	}

	public void highlightToken() {
		isHighlighted = true;
		if (layoutMain != null) {
			layoutMain.setBackgroundResource(R.drawable.library_token_highlighted);
			textViewToken.setTextColor(this.getResources().getColor(R.color.White));
		}
	}

	/**
	 * The label update is guarded because textViewToken is null in edit mode, while the highlight
	 * methods carry their own null checks.
	 */
	public void setup(Integer myYear, boolean highlight) {
		year = myYear;
		isHighlighted = highlight;

		if(isHighlighted) {
			highlightToken();
		}
		else {
			unhighlightToken();
		}

		if(textViewToken != null){
			if(year == 9999){
				textViewToken.setText("Last 12 months");
			}
			else{
				textViewToken.setText(myYear.toString());
			}
		}
	}
}
