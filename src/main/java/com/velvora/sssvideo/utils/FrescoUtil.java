/*
 * Sizing happens in a Fresco controller listener that runs after the final image arrives, so the
 * view is resized asynchronously, after setControllerListener has returned. The three-argument
 * form passes no mask view. The image itself is loaded from the path parsed as a Uri.
 */
package com.velvora.sssvideo.utils;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Loads an image into a SimpleDraweeView and, once its size is known, resizes the view (and the
 * mask laid over it, if any) to the given width at the image's aspect ratio.
 */
public class FrescoUtil
{
    public static void setControllerListener(SimpleDraweeView imageView, String imagePath, int imageWidth)
    {
        setControllerListener(imageView, imagePath, imageWidth, null);
    }

    public static void setControllerListener(final SimpleDraweeView imageView, String imagePath, final int imageWidth, final View maskView)
    {
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>()
        {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim)
            {
                // Without image info there is no size to scale by, so the view keeps its current
                // layout.
                if (imageInfo == null) {
                    return;
                }
                // Integer arithmetic, multiplied before dividing: a width of 720 for a 640x480
                // image gives 720*480/640 = 540.
                int height = imageWidth * imageInfo.getHeight() / imageInfo.getWidth();
                fitSize(imageView, imageWidth, height);
                if (maskView != null) {
                    fitSize(maskView, imageWidth, height);
                }
            }
        };
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(imagePath))
                .build());
    }

    /**
     * Relies on the view already having layout params. Setting them back with setLayoutParams is
     * what makes the view request a new layout.
     */
    private static void fitSize(View view, int width, int height)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
