package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

/**
 * Base {@link ConstraintLayout} created without a context or attributes.
 */
public abstract class BaseConstraintView extends ConstraintLayout implements NestedScrollingParent3 {

  /**
   * Both the context and the attribute set passed up are null.
   */
  @SuppressWarnings("ConstantConditions")
  protected BaseConstraintView() {
    super(null, null);
  }

  public static boolean enabled;

}
