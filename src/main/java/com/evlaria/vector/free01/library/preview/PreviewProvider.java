/*
 * Returns a ref counted preview bitmap for a descriptor; may be interrupted.
 */
package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.image.RefCountedBitmap;

interface PreviewProvider {
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
