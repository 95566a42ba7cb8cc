/*
 * Tints every layer by view state: each state change scans the state set for enabled and pressed,
 * picks one of three colours, and lays it over all layers as an SRC_ATOP colour filter.
 * setNormalColor reapplies the tint at once. The pressed and disabled setters only store their
 * colour, so it shows at the next state change.
 */
package com.weldaza.fma.views.widgets;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layers tinted by state: the disabled colour when not enabled, the pressed colour while pressed,
 * otherwise the normal colour.
 */
public class StateDrawable extends LayerDrawable {

    private int normalColor;
    private int pressedColor;
    private int disabledColor;

    public StateDrawable(Drawable[] layers) {
        super(layers);
        // Each instance gets its own colours, not those of the other users of the same resource.
        mutate();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        onStateChange(getState());
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
    }

    public void setDisabledColor(int disabledColor) {
        this.disabledColor = disabledColor;
    }

    @Override
    public boolean isStateful() {
        // Reporting itself stateful makes the view push its state sets here, and those pushes are
        // what drive onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        for (int state : states) {
            // A state set is a flat array of attribute ids, and a state is on when its id appears
            // anywhere in it, so OR-ing over the whole array catches it at any position.
            enabled |= state == android.R.attr.state_enabled;
            pressed |= state == android.R.attr.state_pressed;
        }
        // A drawable not yet attached to a view has no state at all: it shows the normal colour.
        int color = states.length > 0 && !enabled ? disabledColor : pressed ? pressedColor : normalColor;
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        super.onStateChange(states);
        // Always true, so the view redraws even when the chosen colour is the same as before.
        return true;
    }
}
