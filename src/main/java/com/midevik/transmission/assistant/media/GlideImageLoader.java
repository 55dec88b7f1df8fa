/*
 * Glide-backed ImageEngine that MediaPickerHelper hands to the picture selector, shared as a
 * lazily created singleton. The preview loadImage decodes a bitmap and, depending on whether its
 * proportions count as a long image, shows it in the zoomable SubsamplingScaleImageView or in the
 * ordinary ImageView, telling the callback when loading starts and ends. Grid and folder
 * thumbnails are cropped to fixed sizes with a placeholder, and folder covers also get rounded
 * corners. loadAsGifImage is an extra helper outside the engine interface.
 */
package com.midevik.transmission.assistant.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.midevik.transmission.assistant.R;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * 选择图片图片列表加载
 */
public class GlideImageLoader implements com.luck.picture.lib.engine.ImageEngine {
    private static GlideImageLoader instance = null;
    private GlideImageLoader(){}

    public static GlideImageLoader getInstance(){
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if(instance==null) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        //加载单个图片
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, com.luck.picture.lib.listener.OnImageCompleteCallback listener) {
        //加载图片列表图片
        RequestBuilder<Bitmap> bitmap=Glide.with(context).asBitmap();
        bitmap.load(url);
        // A custom target is needed because the bitmap may go to either of two views; only the
        // ImageView is Glide's target, so it is the view whose request Glide tracks and replaces.
        bitmap.into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(imageView){
            @Override
            public void onLoadStarted(Drawable placeholder) {
                // onShowLoading is sent here; onHideLoading follows when a bitmap arrives or the
                // load fails.
                super.onLoadStarted(placeholder);
                if(listener!=null){
                    listener.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if(listener!=null){
                    listener.onHideLoading();
                }
            }

            @Override
            protected void setResource(Bitmap resource) {
                // Loading is hidden before the null check, so every onShowLoading gets a matching
                // onHideLoading even when no bitmap is shown.
                if(listener!=null){
                    listener.onHideLoading();
                }
                if(resource!=null){
                    boolean eqLongImg = com.luck.picture.lib.tools.MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                    // Exactly one of the two views is made visible, so a reused preview that last
                    // showed the other kind of image switches over.
                    longImageView.setVisibility(eqLongImg ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(eqLongImg ? View.GONE : View.VISIBLE);
                    if (eqLongImg) {
                        // 长图
                        longImageView.setQuickScaleEnabled(true);
                        longImageView.setZoomEnabled(true);
                        longImageView.setDoubleTapZoomDuration(100);
                        longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                        longImageView.setDoubleTapZoomDpi(2);
                        longImageView.setImage(com.luck.picture.lib.widget.longimage.ImageSource.bitmap(resource),
                                new com.luck.picture.lib.widget.longimage.ImageViewState(0, new PointF(0, 0), 0));
                    } else {
                        // 普通图片
                        imageView.setImageBitmap(resource);
                    }
                }
            }
        });
    }

    public void loadAsGifImage(Context context, String url, ImageView imageView) {
        //加载gif图片
        RequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> gif=Glide.with(context).asGif();
        gif.load(url);
        gif.into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        //加载网格图片
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.picture_image_placeholder))
                .into(imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        RequestBuilder<Bitmap> bitmap=Glide.with(context).asBitmap();
        bitmap.load(url);
        bitmap
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.picture_image_placeholder))
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        // The corner radius is in pixels, so 8 does not scale with screen density.
                        circularBitmapDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
