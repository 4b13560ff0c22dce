/*
 * Base adapter for CoverFlow that turns each position into an ImageView loaded by Universal Image
 * Loader. Subclasses supply the item count, the image URL and a placeholder bitmap. getView builds
 * display options that show the placeholder while loading, for an empty URL and on failure, and
 * that cache the loaded image in memory and on disk.
 */
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Covers for the CoverFlow: each one shows its placeholder bitmap (createBitmap) until its image
 * at getUrlAtIndex is loaded by the image loader, and keeps it when that fails.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    protected abstract String getUrlAtIndex(int position);

    protected abstract Integer geRessourceIdAtIndex(int position);

    protected abstract Bitmap createBitmap(int position);

    @Override
    public Object getItem(int position) {
        return getUrlAtIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; anything else is replaced by a
        // new one.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        // Gallery.LayoutParams match the Gallery parent; each cover fills the height and takes its
        // width from the image.
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // createBitmap runs on every getView call, including calls that reuse a recycled view.
        BitmapDrawable placeholder = new BitmapDrawable(parent.getResources(), createBitmap(position));
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(getUrlAtIndex(position), imageView, options);
        return imageView;
    }
}
