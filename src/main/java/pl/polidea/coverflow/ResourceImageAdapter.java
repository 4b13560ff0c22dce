package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ResourceImageAdapter.
 */
public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {

	/** The LOG tag . */
	private static final String TAG = ResourceImageAdapter.class.getSimpleName();

	/** The image resources url. */
	private static final List<String> IMAGE_RESOURCE_URL = new ArrayList<String>();

	/** The image resources id. */
	private static final List<Integer> IMAGE_RESOURCE_ID = new ArrayList<Integer>();

	/** The bitmap map. */
	private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

	/** The context . */
	private final Context context;

	/**
	 * Instantiates a new resource image adapter.
	 * 
	 * @param context
	 *            the context
	 */
	public ResourceImageAdapter(final Context context) {
		this.context = context;
	}

	/**
	 * Sets the resources.
	 * 
	 * @param resourcesUrl
	 *            the resources url
	 * @param resourcesID
	 *            the resources id
	 */
	public final synchronized void setResources(final String[] resourcesUrl, final Integer[] resourcesID) {
		// Both lists are static, so this replaces the data that every adapter instance sees. A
		// null array throws after the lists have already been cleared.
		IMAGE_RESOURCE_ID.clear();
		IMAGE_RESOURCE_URL.clear();
		for (final String url : resourcesUrl) {
			IMAGE_RESOURCE_URL.add(url);
		}
		// getCount follows the URL list while bitmaps come from the ID list, so resourcesID must
		// be at least as long as resourcesUrl.
		for (final Integer id : resourcesID) {
			IMAGE_RESOURCE_ID.add(id);
		}
		// to update coverflow
		notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.polidea.coverflow.AbstractCoverFlowImageAdapter#getCount()
	 */
	@Override
	public synchronized int getCount() {
		return IMAGE_RESOURCE_URL.size();
	}

	/**
	 * Get the bitmap url at current position of coverflow.
	 * 
	 * @param position
	 *            the position
	 * @return the url at index
	 */
	@Override
	protected synchronized String getUrlAtIndex(final int position) {
		return IMAGE_RESOURCE_URL.get(position);
	}

	/**
	 * Get the bitmap ressource id at current position of coverflow.
	 * 
	 * @param position
	 *            the position
	 * @return the id at index
	 */
	@Override
	protected synchronized Integer geRessourceIdAtIndex(final int position) {
		return IMAGE_RESOURCE_ID.get(position);
	}

	/**
	 * Creates the bitmap.
	 * 
	 * @param position
	 *            the position
	 * @return the bitmap
	 */
	@Override
	protected Bitmap createBitmap(final int position) {
		// Unboxing throws NullPointerException if the stored ID is null.
		final int drawable = geRessourceIdAtIndex(position);
		// The resource must be a BitmapDrawable, or the cast throws ClassCastException.
		final Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(drawable)).getBitmap();
		// The weak reference lets the bitmap be collected once nothing else holds it.
		bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		return bitmap;
	}

}
