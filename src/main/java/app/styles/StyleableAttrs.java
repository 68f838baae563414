package app.styles;

import com.sollavia.doorpilot1.R;

/**
 * Attribute arrays of the custom views, in the index order the views read them (and in ascending
 * id order, as obtainStyledAttributes needs: values/attrs.xml declares them in this order).
 */
public final class StyleableAttrs {

    public static final int[] ccButtonAttrs = {
            R.attr.ccActiveBackground, R.attr.ccIdleBackground, R.attr.ccSelectedBackground,
            R.attr.ccLineColor, R.attr.ccIcon, R.attr.ccText, R.attr.ccButtonState,
            R.attr.ccActiveTextColor, R.attr.ccIdleTextColor, R.attr.ccSelectedTextColor,
            R.attr.ccShowLeftLine, R.attr.ccShowRightLine, R.attr.ccShowBottomLine,
            R.attr.ccShowTopLine
    };

    public static final int[] hcResultIndicatorAttrs = {R.attr.hcState};

    private StyleableAttrs() {
    }
}
