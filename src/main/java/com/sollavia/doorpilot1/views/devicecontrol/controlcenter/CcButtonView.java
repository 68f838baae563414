/*
 * Draws a button with an optional icon, an optional label and up to four border lines, shown in
 * one of three looks: idle, active or selected. The constructor reads styled attributes into
 * fields and inflates the child layout. onFinishInflate then finds the child views, applies
 * borders, icon and text, and paints the state read from XML. The show methods recolor the
 * background, icon tint and label together and record the state. The click wrapper checks that
 * state, so a selected button ignores clicks.
 */
package com.sollavia.doorpilot1.views.devicecontrol.controlcenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollavia.doorpilot1.R;

import app.styles.StyleableAttrs;

import java.util.Objects;

public class CcButtonView extends ConstraintLayout {
    private ViewGroup container;
    private ImageView iconView;
    private TextView labelView;

    private Drawable icon;
    private String text;
    private boolean showTopLine;
    private boolean showLeftLine;
    private boolean showRightLine;
    private boolean showBottomLine;
    private int lineColor;
    private int activeBackground;
    private int selectedBackground;
    private int idleBackground;
    private int idleTextColor;
    private int activeTextColor;
    private int selectedTextColor;

    // 0 = idle, 1 = active, 2 = selected
    private int buttonState;


    public interface ButtonStateChangeListener {

    }


    public CcButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fields are filled before onFinishInflate runs after construction during XML inflation,
        // because that callback uses them for borders, icon, text and the first state.
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cc_button layout becomes children of this view, so findViewById in onFinishInflate
        // can reach the container, icon, label and border views.
        Objects.requireNonNull(layoutInflater).inflate(R.layout.cc_button, this);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.ccButtonAttrs);

        // Each number is a position in StyleableAttrs.ccButtonAttrs. The second argument is the
        // fallback when the attribute is absent: borders hidden, lines black, backgrounds white,
        // text black.
        icon = typedArray.getDrawable(4);
        text = typedArray.getString(5);
        showTopLine = typedArray.getBoolean(13, false);
        showLeftLine = typedArray.getBoolean(10, false);
        showRightLine = typedArray.getBoolean(11, false);
        showBottomLine = typedArray.getBoolean(12, false);
        lineColor = typedArray.getColor(3, Color.BLACK);
        activeBackground = typedArray.getColor(0, Color.WHITE);
        selectedBackground = typedArray.getColor(2, Color.WHITE);
        idleBackground = typedArray.getColor(1, Color.WHITE);
        idleTextColor = typedArray.getColor(8, Color.BLACK);
        activeTextColor = typedArray.getColor(7, Color.BLACK);
        selectedTextColor = typedArray.getColor(9, Color.BLACK);

        int btnState = typedArray.getInt(6, 0);

        // fall back to idle for unknown states
        if (btnState > 2 || btnState < 0) {
            // A value such as 3 or -1 is replaced, so buttonState always lies in 0..2 and matches
            // a case in setButtonState.
            btnState = 0;
        }

        buttonState = btnState;

        // Recycling hands the TypedArray back for reuse, so it must come after every read above.
        typedArray.recycle();
    }


    private void setButtonState(int btnState) {
        switch (btnState) {
            case 1:
                showActiveState();
                break;
            case 0:
                showIdleState();
                break;
            case 2:
                showSelectedState();
                break;
        }
    }

    /**
     * Each show method needs onFinishInflate to have assigned container, iconView and labelView.
     * It sets the look first and then records the state, so getCurrentButtonState and the click
     * filter agree with what is drawn.
     */
    public void showActiveState() {
        container.setBackgroundColor(activeBackground);
        // SRC_ATOP paints the color only over the icon's opaque pixels, which keeps the icon's
        // shape and recolors it.
        iconView.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_ATOP);
        labelView.setTextColor(activeTextColor);
        buttonState = 1;
    }

    public void showIdleState() {
        container.setBackgroundColor(idleBackground);
        iconView.setColorFilter(idleTextColor, PorterDuff.Mode.SRC_ATOP);
        labelView.setTextColor(idleTextColor);
        buttonState = 0;
    }

    public void showSelectedState() {
        container.setBackgroundColor(selectedBackground);
        iconView.setColorFilter(selectedTextColor, PorterDuff.Mode.SRC_ATOP);
        labelView.setTextColor(selectedTextColor);
        buttonState = 2;
    }

    public int getCurrentButtonState() {
        return buttonState;
    }

    public void setButtonStateChangeListener(CcButtonView.ButtonStateChangeListener listener) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        container = findViewById(R.id.container);
        iconView = findViewById(R.id.iconView);
        labelView = findViewById(R.id.labelView);
        View topLineBorder = findViewById(R.id.topLine);
        topLineBorder.setVisibility(showTopLine ? View.VISIBLE : View.GONE);
        topLineBorder.setBackgroundColor(lineColor);
        View leftLineBorder = findViewById(R.id.leftLine);
        leftLineBorder.setVisibility(showLeftLine ? View.VISIBLE : View.GONE);
        leftLineBorder.setBackgroundColor(lineColor);
        View rightLineBorder = findViewById(R.id.rightLine);
        rightLineBorder.setVisibility(showRightLine ? View.VISIBLE : View.GONE);
        rightLineBorder.setBackgroundColor(lineColor);
        View bottomLineBorder = findViewById(R.id.bottomLine);
        bottomLineBorder.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        bottomLineBorder.setBackgroundColor(lineColor);

        // With no icon and no text there is nothing to press, so the container takes neither focus
        // nor taps.
        if (icon == null && TextUtils.isEmpty(text)) {
            container.setFocusable(false);
            container.setClickable(false);
        }

        if (icon != null) iconView.setImageDrawable(icon);

        if (TextUtils.isEmpty(text)) {
            labelView.setVisibility(GONE);
        } else {
            labelView.setText(text);
            labelView.setVisibility(VISIBLE);
        }

        // Applies the state read from XML now that the child views exist; for example, a state
        // attribute of 2 starts the button selected.
        setButtonState(buttonState);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // The listener is attached to the inner container, not to this view. Since container is
        // assigned only in onFinishInflate, this must be called after inflation.
        container.setOnClickListener(v -> {
            if (l != null) {
                // only call listener if not in the selected state
                if (buttonState != 2) {
                    // buttonState is read at click time, so switching to selected later blocks
                    // clicks without registering the listener again.
                    l.onClick(v);
                }
            }
        });
    }
}
