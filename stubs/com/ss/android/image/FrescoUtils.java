/*
 * Stand-in for the app's Fresco wrapper. Fresco's image pipeline does not run under Robolectric
 * (it needs its native libraries and the app's initialisation), so this fetches an image itself
 * (http or https, file, content), keeps it in a disk cache of its own, and answers the subscriber
 * through Fresco's own result types: a bitmap result, or the failure path.
 */
package com.ss.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bytedance.common.utility.concurrent.TTExecutors;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.SimpleDataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.ss.android.common.app.AbsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FrescoUtils {

    public static boolean isImageDownloaded(Uri uri) {
        return cacheFile(uri).exists();
    }

    public static File getCachedImageOnDisk(Uri uri) {
        File file = cacheFile(uri);
        return file.exists() ? file : null;
    }

    public static void downLoadImage(final Uri uri, final BaseBitmapDataSubscriber subscriber) {
        final SimpleDataSource<CloseableReference<CloseableImage>> dataSource = SimpleDataSource.create();
        TTExecutors.getIOThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = cacheFile(uri);
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = open(uri); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(part.getPath());
                    if (bitmap == null) {
                        part.delete();
                        throw new IOException("not an image: " + uri);
                    }
                    part.renameTo(file);
                    // The releaser leaves the bitmap to the garbage collector: the subscriber's
                    // user may still decode it after onNewResultImpl returns.
                    dataSource.setResult(CloseableReference.<CloseableImage>of(CloseableStaticBitmap.of(
                            bitmap, value -> { }, ImmutableQualityInfo.FULL_QUALITY, 0)));
                } catch (Exception e) {
                    dataSource.setFailure(e);
                }
            }
        });
        dataSource.subscribe(subscriber, Runnable::run);
    }

    private static InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        Context context = AbsApplication.getAppContext();
        return context.getContentResolver().openInputStream(uri);
    }

    private static File cacheFile(Uri uri) {
        File dir = new File(AbsApplication.getAppContext().getCacheDir(), "image_cache");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(uri.toString().hashCode()));
    }
}
