package com.evlaria.vector.free01.image;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's legacy decoder ignores options.inBitmap; this one decodes into it when the sizes match, as the
 * platform does and the app's bitmap pool expects, and keeps the decoded file's name on the pooled bitmap.
 */
@Implements(android.graphics.BitmapFactory.class)
public class ReusingBitmapFactory extends ShadowBitmapFactory {
    private static Bitmap into(Bitmap decoded, Options options) {
        Bitmap target = options != null ? options.inBitmap : null;
        if (decoded == null || target == null || target.getWidth() != decoded.getWidth() || target.getHeight() != decoded.getHeight()) {
            return decoded;
        }
        shadowOf(target).setDescription(shadowOf(decoded).getDescription());
        return target;
    }

    @Implementation
    protected static Bitmap decodeFile(String path, Options options) {
        return into(ShadowBitmapFactory.decodeFile(path, options), options);
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, Options options) {
        return into(ShadowBitmapFactory.decodeByteArray(data, offset, length, options), options);
    }
}
