package com.google.android.material.internal;

import android.annotation.SuppressLint;
import android.widget.ImageButton;

/**
 * An ImageButton that remembers the visibility last set by its user.
 */
@SuppressLint("AppCompatCustomView")
public class r extends ImageButton {

  private int d_4;

  public final void b(int visibility, boolean fromUserSet) {
    super.setVisibility(visibility);
    if (fromUserSet) {
      d_4 = visibility;
    }
  }

  public final int getUserSetVisibility() {
    return d_4;
  }

  @Override
  public void setVisibility(int visibility) {
    // Visibility set from outside counts as user-set
    b(visibility, true /* fromUserSet */);
  }

  protected r() {
    super(null);
  }

}
