/*
 * Shows one health-check outcome as a coloured bar with an icon and a label, using an error,
 * warning, success or unknown look. The constructor reads an integer state attribute into
 * viewState and inflates the indicator layout into this view. onFinishInflate then finds the
 * container, icon and label and applies the stored state. setViewState can repaint with a new
 * state later, but it only works once those three child views have been looked up.
 */
package com.sollavia.doorpilot1.views.devicecontrol.healthcheck;

import app.styles.StyleableAttrs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.doorpilot1.R;

import java.util.Objects;

public class HcResultIndicatorView extends LinearLayout {
    /**
     * These values match the integer read from the state attribute; any other value, including -1,
     * falls to the unknown look.
     */
    public static final int STATE_ERROR = 0;
    public static final int STATE_WARNING = 1;
    public static final int STATE_SUCCESS = 2;

    private ViewGroup resultContainer;
    private ImageView icon;
    private TextView label;

    private int viewState;

    public HcResultIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(layoutInflater).inflate(R.layout.hc_result_indicator, this);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.hcResultIndicatorAttrs);
        // Index 0 is the first attribute of the styleable array, and -1 is returned when the
        // attribute is absent, so an indicator without a state starts as unknown. For example, 1
        // stays 1 and shows a warning, while 5 becomes -1.
        int state = attributes.getInt(0, -1);
        // Anything outside the known states is shown as unknown
        viewState = state > STATE_SUCCESS || state < STATE_ERROR ? -1 : state;
        attributes.recycle();
    }

    private void showSuccess() {
        Resources res = getResources();
        resultContainer.setBackgroundColor(res.getColor(R.color.hc_result_success));
        icon.setImageResource(R.drawable.ic_hc_result_success);
        label.setTextColor(res.getColor(R.color.hc_item_text));
        label.setText(res.getText(R.string.hc_item_ok));
    }

    private void showWarning() {
        Resources res = getResources();
        resultContainer.setBackgroundColor(res.getColor(R.color.hc_result_warning));
        icon.setImageResource(R.drawable.ic_hc_result_not_checked);
        label.setTextColor(res.getColor(R.color.hc_item_warning_text));
        label.setText(res.getText(R.string.hc_item_warning));
    }

    /**
     * Uses the same icon and text as the warning look, but with the unknown background and the
     * normal text colour instead of the warning text colour.
     */
    private void showUnknown() {
        Resources res = getResources();
        resultContainer.setBackgroundColor(res.getColor(R.color.hc_result_unknown));
        icon.setImageResource(R.drawable.ic_hc_result_not_checked);
        label.setTextColor(res.getColor(R.color.hc_item_text));
        label.setText(res.getText(R.string.hc_item_warning));
    }

    private void showError() {
        Resources res = getResources();
        resultContainer.setBackgroundColor(res.getColor(R.color.hc_result_error));
        icon.setImageResource(R.drawable.ic_hc_result_error);
        label.setTextColor(res.getColor(R.color.hc_item_text));
        label.setText(res.getText(R.string.hc_item_failure));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        resultContainer = findViewById(R.id.hc_result_container);
        icon = findViewById(R.id.state_icon);
        label = findViewById(R.id.state_label);
        // The constructor could not apply the state because the child views did not exist yet, so
        // the initial look is painted here.
        setViewState(viewState);
    }

    /**
     * Any value other than the three constants, such as 7, shows the unknown look instead of
     * failing.
     */
    public void setViewState(int state) {
        switch (state) {
            case STATE_ERROR:
                showError();
                break;
            case STATE_WARNING:
                showWarning();
                break;
            case STATE_SUCCESS:
                showSuccess();
                break;
            default:
                showUnknown();
                break;
        }
    }
}
