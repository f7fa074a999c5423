package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;

public final class TransformUtils {

    /** The given bitmap transformations applied in turn, as one. */
    @SafeVarargs
    public static Transformation<Bitmap> transform(Transformation<Bitmap>... transformations) {
        return new MultiTransformation<>(transformations);
    }
}
