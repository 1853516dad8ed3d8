package app.fonts;

import android.graphics.Typeface;

/**
 * Receives a loaded typeface.
 */
public interface TypefaceCallback {
    void onTypefaceLoaded(Typeface typeface);
}
