/*
 * Provides static UI helpers: status bar height, the date a year ago, a device name, and keyword
 * highlighting in HTML text. Highlighting collects keyword matches from a lowercased copy as Point
 * ranges (x start, y length) and merges overlapping ones via compareRange. It then sorts them and
 * wraps each in a coloured span unless nearby angle brackets place it inside a tag.
 */
package tools;

import android.graphics.Point;
import android.os.Build;

import background.SettingsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tools.Enumerators.AppType;

import ui.Activities.BaseActivity;

public class Helpers {

	/**
	 * Returns the framework status_bar_height in pixels, or 0 when the identifier is not found; it
	 * needs a non-null BaseActivity instance.
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		int resourceId = BaseActivity.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = BaseActivity.getInstance().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Subtracts one year on a London-zone calendar, so 29 February becomes 28 February; the zone
	 * only decides which calendar day the arithmetic uses.
	 */
	public static Date getTodayLastYear() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		cal.add(Calendar.YEAR, -1);
		Date dateLastYear = cal.getTime();
		System.out.println("Today last year " + dateLastYear);
		return dateLastYear;
	}
	
	/**
	 * Example: manufacturer "Google" with model "Pixel" gives "Google Pixel", while a model
	 * already starting with the manufacturer (case-sensitive) is returned alone.
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}


	/**
	 * Upper-cases only the first character; null or empty input gives an empty string.
	 */
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 


	/**
	 * Position of range1 relative to range2, where ranges whose ends touch count as overlapping.
	 */
	public static enum RangeComparison{
		Range1FullyOutsideRange2,
		Range1FullyInsideRange2,
		Range1StartOutsideFinishInsideRange2,
		Range1StartInsideFinishOutsideRange2,
		Range1StartOutsideFinishOutsideRange2,
		RangeComparisonProblem
	}

	/**
	 * Sorts in place by start only and returns the same list; equal starts keep their order.
	 */
	private static List<Point> orderArrayOfRanges(List<Point> array) {
		Collections.sort(array, new Comparator<Point>() {

			public int compare(Point arg0, Point arg1) {
				return arg0.x==arg1.x?0:(arg0.x>arg1.x)?1:-1;
			}
		});
		return array;
	}

	/**
	 * Compares end points x+y. Example: (2,3) ends at 5 and (5,2) starts at 5, so they touch;
	 * (5,2) against (2,6), which ends at 8, is fully inside. Identical ranges count as fully
	 * inside.
	 */
	private static RangeComparison compareRange(Point range1, Point range2) {
		if ( (range1.x + range1.y >= range2.x) && (range1.x <= range2.x + range2.y) ) {
			// The ranges overlap or touch

			if ( (range1.x >= range2.x) && (range1.x + range1.y <= range2.x + range2.y) ) {
				return RangeComparison.Range1FullyInsideRange2;
			}
			else
				if ( (range1.x <= range2.x) && (range1.x + range1.y >= range2.x + range2.y) ) {
					return RangeComparison.Range1StartOutsideFinishOutsideRange2;
				}
				else
					if ( (range1.x < range2.x) && (range1.x + range1.y <= range2.x + range2.y) && (range1.x + range1.y >= range2.x) ) {
						return RangeComparison.Range1StartOutsideFinishInsideRange2;
					}
					else
						if ( (range1.x >= range2.x) && (range1.x + range1.y > range2.x + range2.y) && (range1.x <= range2.x + range2.y) ) {
							return RangeComparison.Range1StartInsideFinishOutsideRange2;
						}
		}
		else {
			return RangeComparison.Range1FullyOutsideRange2;
		}


		return RangeComparison.RangeComparisonProblem;
	}

	/**
	 * Returns the first match at or after afterPosition as (index, length), or null if none starts
	 * within inRange characters.
	 */
	private static Point rangeOfStringAfter(String word, String inString, int afterPosition, int inRange) {
		int index = inString.indexOf(word, afterPosition);
		return ((index != -1 && index <= (afterPosition + inRange))? new Point(index, word.length()): null);
	}

	/**
	 * Returns the last match starting between beforePosition minus inRange (clamped to 0) and
	 * beforePosition inclusive, or null.
	 */
	private static Point rangeOfStringBefore(String word, String inString, int beforePosition, int inRange) {
		int startOfRange = beforePosition - inRange < 0? 0:beforePosition - inRange;
		int currentIndex = -1;
		int oldIndex = -1;
		while ( ( (currentIndex = inString.indexOf(word, startOfRange)) != -1 ) && currentIndex <= beforePosition) {
			oldIndex = currentIndex;
			startOfRange = currentIndex + 1;
		}

		return oldIndex == -1? null:new Point(oldIndex, word.length());
	}

	/**
	 * Keywords are matched as written against the lowercased copy, so they need to be lower case
	 * to match; positions from that copy are applied to the original text, assuming lowercasing
	 * keeps its length.
	 */
	public static String scanAndHighlightKeywords(String text, List<String> keywords) {
		String textTemp = text.toLowerCase(Locale.UK);

		/* collect the ranges of all keyword occurrences */
		List<Point> ranges = new ArrayList<Point>();

		for (String key : keywords) {
			int start = 0;
			int index;

			// Searching resumes after the whole match, so "aa" in "aaa" yields one range.
			while ( (index = textTemp.indexOf(key, start) ) != -1) {
				// add range to array and check which one is correct.
				Point range = new Point(index, key.length());
				boolean addNewRange = true;
				for (int i = 0; i < ranges.size(); i++) {
					Point oldRange = ranges.get(i);
					// A match that overlaps or touches a stored range is not appended; the stored
					// range is replaced or widened instead.
					RangeComparison result = compareRange(range, oldRange);
					if (result != RangeComparison.Range1FullyOutsideRange2) {
						addNewRange = false;
						if (result == RangeComparison.Range1FullyInsideRange2) {
							// do nothing because it is better to leave bigest range
							break;
						}
						else
							if (result == RangeComparison.Range1StartOutsideFinishOutsideRange2) {
								// the new range covers the old one, replace it
								ranges.remove(i);
								ranges.add(i,  range);
							}
							else
								if (result == RangeComparison.Range1StartOutsideFinishInsideRange2) {
									// extend start of current range to start of new range
									// remove current range and insert new width positions.
									ranges.remove(i);
									// Example: new (2,4) against stored (4,5) gives (2,7),
									// spanning 2..9.
									ranges.add(i,  new Point(range.x, oldRange.x - range.x + oldRange.y));
								}
								else
									if (result == RangeComparison.Range1StartInsideFinishOutsideRange2) {
										// extend width of current range to extand width of range 1
										// remove current range and insert new width positions.
										ranges.remove(i);
										// Example: new (6,5) against stored (2,6) gives (2,9),
										// spanning 2..11.
										ranges.add(i,  new Point(oldRange.x, oldRange.y + ( (range.x + range.y) - (oldRange.x + oldRange.y) )));
									}
					}
				}

				if (addNewRange) {
					ranges.add(range);
				}

				start = index + key.length();
			}
		}
		ranges = orderArrayOfRanges(ranges);

		for (int currentIndex = 0; currentIndex < ranges.size(); currentIndex++) {
			// compare the current one with all the others
			Point currentRange = ranges.get(currentIndex);

			for (int i = 0; i < ranges.size(); i++) {
				if (currentIndex == i) {
					// comparing the same range, do nothing.
					continue;
				}
				Point compareRange = ranges.get(i);
				RangeComparison result = compareRange(currentRange, compareRange);
				if (result != RangeComparison.Range1FullyOutsideRange2) {
					if (result == RangeComparison.Range1FullyInsideRange2) {
						// delete current because it is contained in compare
						ranges.remove(currentIndex);
					}
					else
						if (result == RangeComparison.Range1StartOutsideFinishOutsideRange2) {
							// delete compare because it is contained in current
							ranges.remove(i);
						}
						else
							if (result == RangeComparison.Range1StartOutsideFinishInsideRange2) {
								// replace both ranges with their union; remove the higher index first
								ranges.remove(Math.max(currentIndex, i));
								ranges.remove(Math.min(currentIndex, i));
								// The union is appended at the end, so the list is sorted again
								// after this loop.
								ranges.add(new Point(currentRange.x, compareRange.x - currentRange.x + compareRange.y));
							}
							else
								if (result == RangeComparison.Range1StartInsideFinishOutsideRange2) {
									ranges.remove(Math.max(currentIndex, i));
									ranges.remove(Math.min(currentIndex, i));
									ranges.add(new Point(compareRange.x, compareRange.y + ( (currentRange.x + currentRange.y) - (compareRange.x + compareRange.y) )));
								}
					// Removals shift indices, so the scan index is reset and the inner loop stops.
					currentIndex = 0;
					break;
				}
			}
		}



		ranges = orderArrayOfRanges(ranges);

		/* Highlight the keywords using Html */
		String strHighlightColor;
		final String htmlTagStart;
		final String htmlTagEnd = "</span>";

		if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT) {
			strHighlightColor = "#fdb924";
		}
		else
			if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM) {
				strHighlightColor = "#008fc5";
			}
			else {
				strHighlightColor = "#47c3d3";
			}
		htmlTagStart = "<span style=\"background-color:" + strHighlightColor + "\">";

		int addOffset = 0;

		for (Point range: ranges) {
			// Brackets within 100 characters on either side tell tag content from text.
			Point rangeOkBefore = rangeOfStringBefore(">", textTemp, range.x, 100);
			Point rangeBadBefore = rangeOfStringBefore("<", textTemp, range.x, 100);
			Point rangeOkAfter = rangeOfStringAfter("<", textTemp, range.x+range.y, 100);
			Point rangeBadAfter = rangeOfStringAfter(">", textTemp, range.x+range.y, 100);

			int finalLeft = -1;
			int finalRight = -1;
			if (rangeOkBefore != null && rangeBadBefore == null
					|| rangeOkBefore != null && rangeBadBefore != null && rangeOkBefore.x > rangeBadBefore.x) {
				finalLeft = 1;
			}
			else
				if (rangeOkBefore == null && rangeBadBefore != null
				|| rangeOkBefore != null && rangeBadBefore != null && rangeOkBefore.x < rangeBadBefore.x) {
					finalLeft = 0;
				}

			if (rangeOkAfter != null && rangeBadAfter == null
					|| rangeOkAfter != null && rangeBadAfter != null && rangeOkAfter.x < rangeBadAfter.x) {
				finalRight = 0;
			}
			else
				if (rangeOkAfter == null && rangeBadAfter != null
				|| rangeOkAfter != null && rangeBadAfter != null && rangeOkAfter.x > rangeBadAfter.x) {
					finalRight = 1;
				}

			// In "<a href=x>", "href" has "<" but no ">" before it and ">" but no "<" after it, so
			// it is skipped.
			if (finalLeft == 0 && finalRight == 1) {
				// We are inside an html tag.
				continue;
			}
			// addOffset shifts positions by all spans inserted so far; ascending order keeps that
			// correct, and skipped ranges add nothing.
			text = text.substring(0, range.x + addOffset) + htmlTagStart + text.substring(range.x + addOffset, range.x + range.y + addOffset) + htmlTagEnd + text.substring(range.x + range.y + addOffset, text.length());
			addOffset = addOffset + htmlTagEnd.length() + htmlTagStart.length();
		}

		return text;
	}
}
