// A stand-in for the image-request call under its shrunk name (Glide's with/load/placeholder/into): it hands on to Glide.
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class v90 {
    private final RequestManager manager;
    private RequestBuilder<Drawable> request;

    private v90(RequestManager manager) {
        this.manager = manager;
    }

    public static v90 a(Context context) {
        return new v90(Glide.with(context));
    }

    public v90 j(String url) {
        request = manager.load(url);
        return this;
    }

    public v90 a0(int placeholderId) {
        request = request.placeholder(placeholderId);
        return this;
    }

    public void z0(ImageView view) {
        request.into(view);
    }
}
