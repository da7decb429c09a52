package com.cashfree.pg.core.api.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.image_caching.ImageResponse;

/**
 * An ImageView that shows a placeholder, then the image at a URL, read through the image cache.
 */
public class CFNetworkImageView extends ImageView {

    public interface ImageLoadListener {
        void onLoadSuccess();

        void onLoadFailure();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ImageLoadListener imageLoadListener;
    private String url;

    public CFNetworkImageView(Context context) {
        super(context);
    }

    public CFNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    /**
     * A placeholder of 0 leaves the current image until the load ends.
     */
    public void loadUrl(String url, @DrawableRes int placeholder) {
        if (placeholder != 0) {
            setImageResource(placeholder);
        }
        load(url);
    }

    public void loadUrl(String url, Drawable placeholder) {
        setImageDrawable(placeholder);
        load(url);
    }

    /**
     * The cache answers on its own thread, so the result is posted to the main thread. Rows in a
     * list reuse their views, so only the URL asked for last may set the image.
     */
    private void load(String url) {
        this.url = url;
        ImageCachingService.getInstance().getImage(url, new ImageResponse() {
            @Override
            public void onImageFetchSuccess(byte[] imageArray) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                MAIN.post(() -> done(url, bitmap));
            }

            @Override
            public void onImageFetchFailure() {
                MAIN.post(() -> done(url, null));
            }
        });
    }

    /**
     * Bytes that are not an image count as a failure, which keeps the placeholder.
     */
    private void done(String url, Bitmap bitmap) {
        if (!url.equals(this.url)) {
            return;
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
        if (imageLoadListener != null) {
            if (bitmap != null) {
                imageLoadListener.onLoadSuccess();
            } else {
                imageLoadListener.onLoadFailure();
            }
        }
    }
}
