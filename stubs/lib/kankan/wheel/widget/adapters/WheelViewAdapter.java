// Stand-in for the android-wheel library interface kankan.wheel.widget.adapters.WheelViewAdapter (not served here).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lacks the data-set observer register and unregister methods of the library interface.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    View getEmptyItem(View convertView, ViewGroup parent);
}
