/*
 * Caches the width of one string measured with a single anti-aliased TextPaint, and flag d marks
 * that width stale. Applying a text appearance through h loads its measure and draw state into the
 * paint, marks the width stale and notifies the delegate. An asynchronous font load does the same
 * when it finishes or fails. The delegate is held only weakly, so every notification first checks
 * that it still exists.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/** Measures text with a shared paint and tells its callback when the text appearance changes. */
public class n {
    private final TextPaint a;
    private final TextAppearanceFontCallback b;
    /**
     * Held weakly so this helper does not keep the delegate alive; each callback skips
     * notification once it has been collected.
     */
    private WeakReference<b_2> e = new WeakReference<>(null);

    /**
     * Last measured width; it is valid only while d is false.
     */
    private float c;

    private TextAppearance f;
    /**
     * Starts true so the first call to f measures instead of returning the initial 0.
     */
    private boolean d = true;

    public n(b_2 delegate) {
        a = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        b = new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrievalFailed(int reason) {
                n.this.d = true;
                b_2 callback = n.this.e.get();
                if (callback != null) {
                    callback.a();
                }
            }

            @Override
            public void onFontRetrieved(Typeface font, boolean fontResolvedSynchronously) {
                // A font resolved synchronously arrives during h, which marks the width stale and
                // notifies by itself afterwards.
                if (fontResolvedSynchronously) {
                    return;
                }
                n.this.d = true;
                b_2 callback = n.this.e.get();
                if (callback != null) {
                    callback.a();
                }
            }
        };
        g(delegate);
    }

    private float c(CharSequence text) {
        // A null text measures as 0.
        return text == null ? 0f : a.measureText(text, 0, text.length());
    }

    public TextAppearance d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    public float f(String text) {
        // The cached width is returned even when text differs from the last measured string, so
        // callers must call i(true) whenever the text changes.
        if (!d) {
            return c;
        }
        c = c(text);
        d = false;
        return c;
    }

    public void g(b_2 delegate) {
        this.e = new WeakReference<>(delegate);
    }

    public void h(TextAppearance appearance, Context context) {
        // Compares by reference, so passing the same instance again skips both the paint update
        // and the notification.
        if (this.f == appearance) {
            return;
        }

        this.f = appearance;
        if (appearance != null) {
            appearance.updateMeasureState(context, a, b);
            b_2 callback = e.get();
            if (callback != null) {
                // Copies the delegate's drawable state into the paint before the draw-state
                // update, so that update sees the delegate's current state.
                a.drawableState = callback.getState();
            }

            f.updateDrawState(context, a, b);
            d = true;
        }

        // The delegate is also notified when the appearance is cleared to null.
        b_2 callback = e.get();
        if (callback != null) {
            callback.a();
            callback.onStateChange(callback.getState());
        }
    }

    public void i(boolean textDirty) {
        this.d = textDirty;
    }

    public void j(Context context) {
        // Requires h to have set a non-null appearance first, because f is dereferenced directly.
        f.updateDrawState(context, a, b);
    }

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] stateSet);
    }
}
