/*
 * Shows a sort menu in a PopupWindow at a screen point and reports the user's choices to one
 * listener. The shared instance keeps sortType and sortOrder between showings, starting at date
 * descending. Each showPopover inflates a new view, sets the reverse checkbox and ticks from that
 * state, and wires handlers that update it and call sortChanged. isVisible blocks a second popup
 * until the dismiss listener clears it and calls sortPopoverWillDismiss. The checkbox means the
 * reverse of the type's usual order: date and issue usually sort descending, while category and
 * region sort ascending.
 */
package ui.Popovers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import background.SettingsManager;

import com.brinovik.brinovik.R;

import tools.Enumerators.AppType;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;

import ui.Activities.BaseActivity;

public class PopoverSort {
	
	/**
	 * Created lazily by getInstance, so every caller of getInstance shares the same sort state and
	 * listener.
	 */
	private static PopoverSort 		instance;
	private PopoverSortListener 	listener;
	private ArticlesSortType 		sortType;
	private ArticlesSortOrder 		sortOrder;
	/**
	 * Set true when the popup opens and false only in its dismiss listener.
	 */
	public boolean 					isVisible;
	
	/**
	 * Public, so instances with their own state can exist besides the one from getInstance.
	 */
	public PopoverSort(ArticlesSortType defaultSortType, ArticlesSortOrder defaultSortOrder) {
		super();
		sortType = defaultSortType;
		sortOrder = defaultSortOrder;
	}
	
	public static PopoverSort getInstance() {
		if (instance == null) {
			instance = new PopoverSort(ArticlesSortType.ArticlesSortTypeDate, ArticlesSortOrder.ArticlesSortOrderDESC);
		}
		return instance;
	}
	
	// Position is used as the anchor for the popover
	public void showPopover(Point position) {
		// Returns at once while a popup is open, so repeated taps do not stack popups.
		if (isVisible) {
    		return;
    	}
		isVisible = true;
    	
    	// Disposition du popover
    	LinearLayout viewGroup = (LinearLayout) BaseActivity.getInstance().findViewById(R.id.popup_sort);
        LayoutInflater layoutInflater = (LayoutInflater) BaseActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to it and returns that root; if
        // popup_sort is not found, the root is null and the inflated layout itself is returned.
        View popupView = layoutInflater.inflate(R.layout.popover_sort, viewGroup);
        popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        final PopupWindow popup = new PopupWindow(BaseActivity.getInstance());
        popup.setContentView(popupView);
        popup.setWidth(LayoutParams.WRAP_CONTENT);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        // A focusable popup receives touches and key events ahead of the activity behind it.
        popup.setFocusable(true);
        
        // Arrow placement
        DisplayMetrics metrics = new DisplayMetrics();
        BaseActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        ImageView popupArrow = (ImageView) popupView.findViewById(R.id.popup_sort_arrow);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)popupArrow.getLayoutParams();
        // Sets the arrow's right margin from the anchor x. Example: a 1080 px wide screen and x =
        // 1000 give 1080 - 1000 - 18 = 62 px.
        params.rightMargin = screenWidth - position.x - 18;
        popupArrow.setLayoutParams(params);
        
        // Event on dismiss
        popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isVisible = false;
				
				if (listener != null) {
					listener.sortPopoverWillDismiss();
				}
			}
		});
        
        // Set can dismiss outside
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Event sort order checkbox
        final CheckBox checkboxReverseSort = (CheckBox) popupView.findViewById(R.id.switch_sortOrder);
        // Checked means reversed. Example: Category with DESC is checked, and Date with DESC is
        // unchecked.
        if (sortType == ArticlesSortType.ArticlesSortTypeDate || sortType == ArticlesSortType.ArticlesSortTypeIssue) {
        	if (sortOrder == ArticlesSortOrder.ArticlesSortOrderASC) {
        		checkboxReverseSort.setChecked(true);
            } else {
            	checkboxReverseSort.setChecked(false);
            }
        } else {
        	if (sortOrder == ArticlesSortOrder.ArticlesSortOrderDESC) {
        		checkboxReverseSort.setChecked(true);
            } else {
            	checkboxReverseSort.setChecked(false);
            }
        }
        checkboxReverseSort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Uses the same mapping in reverse, and passes null as the type because only the
				// order has changed.
				if (isChecked) {
					if (sortType == ArticlesSortType.ArticlesSortTypeDate || sortType == ArticlesSortType.ArticlesSortTypeIssue) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        }
				} else {
					if (sortType == ArticlesSortType.ArticlesSortTypeDate || sortType == ArticlesSortType.ArticlesSortTypeIssue) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        }
				}
				
				if (listener != null) {
					listener.sortChanged(null, sortOrder);
				}
			}
        });
        
        // Layouts
        final RelativeLayout popoverSortDate = (RelativeLayout) popupView.findViewById(R.id.popover_sort_date);
        final RelativeLayout popoverSortIssue = (RelativeLayout) popupView.findViewById(R.id.popover_sort_issue);
        final RelativeLayout popoverSortCategory = (RelativeLayout) popupView.findViewById(R.id.popover_sort_category);
        final RelativeLayout popoverSortRegion = (RelativeLayout) popupView.findViewById(R.id.popover_sort_region);
        RelativeLayout popoverSortReverse = (RelativeLayout) popupView.findViewById(R.id.popover_sort_reverse);
        
        // Texts
        Typeface tf = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
        TextView popoverSortDate_text = (TextView) popupView.findViewById(R.id.popover_sort_date_text);
        TextView popoverSortIssue_text = (TextView) popupView.findViewById(R.id.popover_sort_issue_text);
        TextView popoverSortCategory_text = (TextView) popupView.findViewById(R.id.popover_sort_category_text);
        TextView popoverSortRegion_text = (TextView) popupView.findViewById(R.id.popover_sort_region_text);
        TextView popoverSortReverse_text = (TextView) popupView.findViewById(R.id.popover_sort_reverse_text);
        popoverSortDate_text.setTypeface(tf);
        popoverSortIssue_text.setTypeface(tf);
        popoverSortCategory_text.setTypeface(tf);
        popoverSortRegion_text.setTypeface(tf);
        popoverSortReverse_text.setTypeface(tf);
        
        final ImageView popoverSortDate_tick = (ImageView) popupView.findViewById(R.id.popover_sort_date_tick);
        final ImageView popoverSortIssue_tick = (ImageView) popupView.findViewById(R.id.popover_sort_issue_tick);
        final ImageView popoverSortCategory_tick = (ImageView) popupView.findViewById(R.id.popover_sort_category_tick);
        final ImageView popoverSortRegion_tick = (ImageView) popupView.findViewById(R.id.popover_sort_region_tick);
        
        // Selon l'app utilisee, choix de Date ou Issue
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT) {
        	popoverSortIssue.setVisibility(View.GONE);
        } else {
        	popoverSortDate.setVisibility(View.GONE);
        }
        
        // Events
        popoverSortReverse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling the checkbox here fires its change listener, so the row and the box
				// share one code path.
				checkboxReverseSort.setChecked(!checkboxReverseSort.isChecked());
			}
		});
        popoverSortDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the type already selected does nothing. A new type keeps the checkbox as
				// it is and reads it again: checked while on Category (DESC), then tapping Date
				// gives ASC.
				if (sortType != ArticlesSortType.ArticlesSortTypeDate) {
					// Date
					sortType = ArticlesSortType.ArticlesSortTypeDate;
					if (checkboxReverseSort.isChecked()) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        }
					
					if (listener != null) {
						listener.sortChanged(sortType, sortOrder);
					}
					popoverSortDate_tick.setVisibility(View.VISIBLE);
					popoverSortIssue_tick.setVisibility(View.GONE);
					popoverSortCategory_tick.setVisibility(View.GONE);
					popoverSortRegion_tick.setVisibility(View.GONE);
				}
			}
        });
        popoverSortIssue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sortType != ArticlesSortType.ArticlesSortTypeIssue) {
					// Issue
					sortType = ArticlesSortType.ArticlesSortTypeIssue;
					// Issue uses the same mapping as Date, so a checked box means ascending.
					if (checkboxReverseSort.isChecked()) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        }
					
					if (listener != null) {
						listener.sortChanged(sortType, sortOrder);
					}
					popoverSortDate_tick.setVisibility(View.GONE);
					popoverSortIssue_tick.setVisibility(View.VISIBLE);
					popoverSortCategory_tick.setVisibility(View.GONE);
					popoverSortRegion_tick.setVisibility(View.GONE);
				}
			}
        });
		popoverSortCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sortType != ArticlesSortType.ArticlesSortTypeCategory) {
					// Category
					sortType = ArticlesSortType.ArticlesSortTypeCategory;
					// For Category and Region a checked box means descending, the opposite of Date
					// and Issue.
					if (checkboxReverseSort.isChecked()) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        }
					
					if (listener != null) {
						listener.sortChanged(sortType, sortOrder);
					}
					popoverSortDate_tick.setVisibility(View.GONE);
					popoverSortIssue_tick.setVisibility(View.GONE);
					popoverSortCategory_tick.setVisibility(View.VISIBLE);
					popoverSortRegion_tick.setVisibility(View.GONE);
				}
			}
        });
		popoverSortRegion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sortType != ArticlesSortType.ArticlesSortTypeRegion) {
					// Region
					sortType = ArticlesSortType.ArticlesSortTypeRegion;
					// Same mapping as Category; the tick moves to Region only after the listener
					// has been told.
					if (checkboxReverseSort.isChecked()) {
						sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
			        } else {
			        	sortOrder = ArticlesSortOrder.ArticlesSortOrderASC;
			        }
					
					if (listener != null) {
						listener.sortChanged(sortType, sortOrder);
					}
					popoverSortDate_tick.setVisibility(View.GONE);
					popoverSortIssue_tick.setVisibility(View.GONE);
					popoverSortCategory_tick.setVisibility(View.GONE);
					popoverSortRegion_tick.setVisibility(View.VISIBLE);
				}
			}
        });
		
		// Selected item :
		if (sortType == ArticlesSortType.ArticlesSortTypeDate) {
			popoverSortDate_tick.setVisibility(View.VISIBLE);
		} else {
			popoverSortDate_tick.setVisibility(View.GONE);
		}
		if (sortType == ArticlesSortType.ArticlesSortTypeIssue) {
			popoverSortIssue_tick.setVisibility(View.VISIBLE);
		} else {
			popoverSortIssue_tick.setVisibility(View.GONE);
		}
		if (sortType == ArticlesSortType.ArticlesSortTypeCategory) {
			popoverSortCategory_tick.setVisibility(View.VISIBLE);
		} else {
			popoverSortCategory_tick.setVisibility(View.GONE);
		}
		if (sortType == ArticlesSortType.ArticlesSortTypeRegion) {
			popoverSortRegion_tick.setVisibility(View.VISIBLE);
		} else {
			popoverSortRegion_tick.setVisibility(View.GONE);
		}
        
        // Display the popover
        popup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x, position.y); // Attachement en haut a gauche du popup
	}
	
	/**
	 * Replaces the single listener, so with the shared instance only the last caller to set it
	 * receives events.
	 */
	public void setListener(PopoverSortListener listener) {
		this.listener = listener;
	}
	
	public interface PopoverSortListener {
		public void sortPopoverWillDismiss();
		/**
		 * sortType is null when only the order was toggled; otherwise both values are sent.
		 */
		public void sortChanged(ArticlesSortType sortType, ArticlesSortOrder sortOrder);
	}
}
