package com.velvora.sssvideo;

import android.graphics.BitmapFactory;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.soloader.SoLoader;

/**
 * The Robolectric host's side of VideoApplication: Robolectric has no native libraries for
 * Fresco, so SoLoader runs in test mode and the image pipeline in Java only; and its BitmapFactory
 * ignores the bitmap Fresco's decoder hands it for reuse, so images are decoded plainly.
 */
public class TestVideoApplication extends VideoApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageDecoder((image, length, quality, options) -> new CloseableStaticBitmap(
                        BitmapFactory.decodeStream(image.getInputStream()), SimpleBitmapReleaser.getInstance(), quality, 0))
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
