package unnamed;

import android.graphics.drawable.Drawable;

/** A launchable app for the per-app mode list. */
public class AppEntry {
    public boolean checked;
    public Drawable icon;
    public CharSequence label;
    public String packageName;
}
