// Replacement for the kankan android-wheel library's AbstractWheelTextAdapter: items shown as text.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows getItemText(index) in an item view inflated from itemResource, in its TextView
 * itemTextResource. With NO_RESOURCE as the text resource the item view itself is the TextView;
 * with NO_RESOURCE as the item resource a plain TextView is made.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected static final int NO_RESOURCE = 0;

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            view = itemResourceId == NO_RESOURCE ? new TextView(context)
                    : inflater.inflate(itemResourceId, parent, false);
        }
        TextView text = (TextView) (itemTextResourceId == NO_RESOURCE ? view
                : view.findViewById(itemTextResourceId));
        text.setText(getItemText(index));
        return view;
    }
}
