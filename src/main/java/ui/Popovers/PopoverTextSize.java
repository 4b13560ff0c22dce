/*
 * Shows a PopupWindow with buttons that step the stored text scale factor by 2 between 10 and 30,
 * and a seek bar that sets the activity window's brightness. One shared instance holds the
 * listener and the isVisible flag. showPopover builds a new window on each call but returns early
 * while one is showing, and the dismiss callback clears the flag so the next call can show again.
 * The listener hears textSizePopoverWillAppear just before the window shows, textSizeChanged after
 * each accepted step, and textSizePopoverWillDismiss when the window closes.
 */
package ui.Popovers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import background.SettingsManager;

import com.brinovik.brinovik.R;

import ui.Activities.BaseActivity;

/**
 * Popover with buttons making the article text smaller or bigger (the text scale factor, in steps
 * of 2 from 10 to 30) and a slider for the window brightness. Each showing builds a new PopupWindow.
 */
public class PopoverTextSize {

	private static final int TEXT_SIZE_STEP = 2;
	private static final int TEXT_SIZE_MIN = 10;
	private static final int TEXT_SIZE_MAX = 30;

	/**
	 * Created on the first getInstance call. The tests clear it by reflection, so each test starts
	 * with a new instance whose isVisible is false.
	 */
	private static PopoverTextSize 		instance;
	private PopoverTextSizeListener 	listener;
	/**
	 * Set true on showing and set false only by the dismiss listener, so a second showPopover
	 * while a window is open builds nothing.
	 */
	public boolean 						isVisible;

	public static PopoverTextSize getInstance() {
		if (instance == null) {
			instance = new PopoverTextSize();
		}
		return instance;
	}

	// Position is used as the anchor for the popover
	public void showPopover(Point position) {
		if (isVisible) {
			return;
		}
		isVisible = true;

		final BaseActivity activity = BaseActivity.getInstance();
		LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.popup_textsize);
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popover_textsize, viewGroup);
		popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		final PopupWindow popup = new PopupWindow(activity);
		popup.setContentView(popupView);
		popup.setWidth(LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);

		// Arrow placement, right-aligned like PopoverSort's
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ImageView popupArrow = (ImageView) popupView.findViewById(R.id.popup_textsize_arrow);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupArrow.getLayoutParams();
		// The margin is measured from the screen's right edge. On an 800-pixel-wide display with
		// position.x at 300, the arrow gets 800 − 300 − 18 = 482 pixels.
		params.rightMargin = metrics.widthPixels - position.x - 18;
		popupArrow.setLayoutParams(params);

		popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isVisible = false;

				if (listener != null) {
					listener.textSizePopoverWillDismiss();
				}
			}
		});

		// Set can dismiss outside
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popupView.findViewById(R.id.button_TextSize_smaller).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeTextSize(-TEXT_SIZE_STEP);
			}
		});
		popupView.findViewById(R.id.button_TextSize_bigger).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeTextSize(TEXT_SIZE_STEP);
			}
		});

		// Brightness of this window, from 5 to 100 %; the system brightness while never set
		SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.seekBar_Brightness);
		// A negative value means the window follows the system brightness, so the bar then starts
		// full at 100.
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		// The progress is set before the listener is attached, so filling in the starting value
		// never writes a brightness into the window.
		seekBar.setProgress(brightness < 0 ? 100 : (int) (brightness * 100));
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
				// Progress below 5 is raised to 5, so the window never goes below 0.05. For
				// example, progress 2 gives 0.05 and progress 60 gives 0.6.
				attributes.screenBrightness = Math.max(progress, 5) / 100f;
				activity.getWindow().setAttributes(attributes);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Notified before showAtLocation, so the listener's changes are in place when the window
		// appears.
		if (listener != null) {
			listener.textSizePopoverWillAppear();
		}

		// Display the popover
		popup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x, position.y);
	}

	private void changeTextSize(int step) {
		// The current factor is read from SettingsManager on every click, so a value changed
		// elsewhere is stepped from.
		int size = SettingsManager.getInstance().getTextScaleFactor() + step;
		// A step that would leave 10..30 is dropped and the listener is not told. So 30 + 2 = 32
		// and 10 − 2 = 8 are both ignored. A stored odd value such as 29 stays at 29, because 31
		// is out of range.
		if (size >= TEXT_SIZE_MIN && size <= TEXT_SIZE_MAX) {
			SettingsManager.getInstance().setTextScaleFactor(size);

			if (listener != null) {
				listener.textSizeChanged();
			}
		}
	}

	/**
	 * Replaces any earlier listener; with null, none of the three callbacks is made.
	 */
	public void setListener(PopoverTextSizeListener listener) {
		this.listener = listener;
	}

	public interface PopoverTextSizeListener {
		public void textSizePopoverWillDismiss();
		public void textSizePopoverWillAppear();
		public void textSizeChanged();
	}
}
