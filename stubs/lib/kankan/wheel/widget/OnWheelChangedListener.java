// Stand-in for the android-wheel library interface kankan.wheel.widget.OnWheelChangedListener (not served here).
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
