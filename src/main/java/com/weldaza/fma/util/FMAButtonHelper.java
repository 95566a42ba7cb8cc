/*
 * Recolors a button whose background is a layer drawable with a gradient layer under the
 * background id, giving the disabled, pressed and enabled states their own copy in that color
 * family and setting a matching text color.
 */
package com.weldaza.fma.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.weldaza.fma.R;

public class FMAButtonHelper {

    public static void setButtonBackgroundColor(Button button, int color) {
        int textColor = ColorHelper.textColorForBackground(color);
        int clickedColor = ColorHelper.colorByDarkeningOrLighteningTo(color, 0.9f);
        int disabledColor = ColorHelper.adjustAlpha(color, 0.7f);

        // Mutating keeps the recoloring from reaching other views that share this background's
        // state.
        Drawable baseDrawable = button.getBackground().mutate().getCurrent();
        // Separate copies let each state hold its own color; a shared shape would end up with
        // whichever color was set last.
        Drawable clickedDrawable = baseDrawable.getConstantState().newDrawable().getCurrent().mutate();
        Drawable disabledDrawable = baseDrawable.getConstantState().newDrawable().getCurrent().mutate();

        StateListDrawable drawable = new StateListDrawable();
        // Throws if the background is not a layer drawable with a gradient layer under this id.
        GradientDrawable clickedShape = (GradientDrawable) ((LayerDrawable) clickedDrawable).findDrawableByLayerId(R.id.background);
        GradientDrawable baseShape = (GradientDrawable) ((LayerDrawable) baseDrawable).findDrawableByLayerId(R.id.background);
        GradientDrawable disabledShape = (GradientDrawable) ((LayerDrawable) disabledDrawable).findDrawableByLayerId(R.id.background);
        baseShape.setColor(color);
        clickedShape.setColor(clickedColor);
        disabledShape.setColor(disabledColor);
        // The first matching entry wins, so disabled is checked before pressed.
        drawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
        drawable.addState(new int[] { android.R.attr.state_pressed }, clickedDrawable);
        drawable.addState(new int[] { android.R.attr.state_enabled }, baseDrawable);
        button.setTextColor(textColor);
        button.setBackgroundDrawable(drawable);
    }
}
