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
public class GlideImageLoader implements com.luck.picture.lib.d1.a {
    /**
     * Single shared instance, handed to every picker configuration in MediaPickerHelper.
     */
    private static GlideImageLoader instance = null;
    private GlideImageLoader(){}

    public static GlideImageLoader getInstance(){
        if(instance==null) {
            synchronized (GlideImageLoader.class) {
                // Checked again inside the lock so concurrent first calls build only one instance.
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void a(Context context, String url, ImageView imageView) {
        //加载单个图片
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void b(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, com.luck.picture.lib.h1.e_2 listener) {
        //加载图片列表图片
        RequestBuilder<Bitmap> bitmap=Glide.with(context).asBitmap();
        bitmap.load(url);
        bitmap.into(new com.bumptech.glide.q.j.e_2<Bitmap>(imageView){
            @Override
            public void d(Drawable placeholder) {
                // listener.b is sent here and again when a bitmap arrives; only f sends
                // listener.a.
                super.d(placeholder);
                if(listener!=null){
                    listener.b();
                }
            }

            @Override
            public void f(Drawable errorDrawable) {
                super.f(errorDrawable);
                if(listener!=null){
                    listener.a();
                }
            }

            @Override
            protected void r(Bitmap resource) {
                // The listener is notified before the views switch; a null resource leaves both
                // views unchanged.
                if(listener!=null){
                    listener.b();
                }
                if(resource!=null){
                    // Exactly one of the two views stays visible: longImageView when the
                    // dimensions are flagged, imageView otherwise.
                    boolean eqLongImg = com.luck.picture.lib.o1.h_2.r(resource.getWidth(), resource.getHeight());
                    longImageView.setVisibility(eqLongImg ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(eqLongImg ? View.GONE : View.VISIBLE);
                    if (eqLongImg) {
                        // 长图
                        longImageView.setQuickScaleEnabled(true);
                        longImageView.setZoomEnabled(true);
                        // Double-tap zoom animates for 100 ms.
                        longImageView.setDoubleTapZoomDuration(100);
                        longImageView.setMinimumScaleType(2);
                        longImageView.setDoubleTapZoomDpi(2);
                        longImageView.D0(com.luck.picture.lib.widget.longimage.e_2.b(resource),
                                new com.luck.picture.lib.widget.longimage.f_2(0, new PointF(0, 0), 0));
                    } else {
                        // 普通图片
                        imageView.setImageBitmap(resource);
                    }
                }
            }
        });
    }

    @Override
    public void c(Context context, String url, ImageView imageView) {
        //加载gif图片
        RequestBuilder<com.bumptech.glide.load.p.h.c_2> gif=Glide.with(context).asGif();
        gif.load(url);
        gif.into(imageView);
    }

    /**
     * Grid thumbnails are decoded at 200×200 pixels rather than at source size, with a placeholder
     * shown until they load.
     */
    @Override
    public void d(Context context, String url, ImageView imageView) {
        //加载网格图片
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .c()
                .a(new com.bumptech.glide.q.f_2().Q(R.drawable.picture_image_placeholder))
                .into(imageView);
    }

    /**
     * Decoded at 180×180 with the placeholder shown first, then drawn with rounded corners.
     */
    @Override
    public void e(Context context, String url, ImageView imageView) {
        RequestBuilder<Bitmap> bitmap=Glide.with(context).asBitmap();
        bitmap.load(url);
        bitmap
                .override(180, 180)
                .c()
                .X(0.5f)
                .a(new com.bumptech.glide.q.f_2().Q(R.drawable.picture_image_placeholder))
                .into(new com.bumptech.glide.q.j.b_2(imageView) {
                    @Override
                    protected void r(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        // The radius is 8 bitmap pixels, not dp, so the corners look smaller on
                        // dense screens.
                        circularBitmapDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
