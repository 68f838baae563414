package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

/**
 * Base {@link ConstraintLayout} created with the context and attributes of its subclass.
 */
public abstract class BaseConstraintView extends ConstraintLayout implements NestedScrollingParent3 {

  /**
   * The context and the attribute set are passed up as given.
   */
  protected BaseConstraintView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static boolean enabled;

}
