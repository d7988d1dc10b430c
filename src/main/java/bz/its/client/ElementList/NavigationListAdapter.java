package bz.its.client.ElementList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bz.its.client.R;

/**
 * Adapter for the action bar list navigation: one row per name, with the icon of the same index
 * on its left when icons are given. The closed spinner uses sherlock_spinner_item and the open
 * list sherlock_spinner_dropdown_item.
 */
public class NavigationListAdapter extends BaseAdapter {
    private Context context;
    private Drawable[] icons;
    private String[] names;

    public NavigationListAdapter(Context context, Drawable[] icons, String[] names) {
        this.context = context;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeView(position, convertView, parent, R.layout.sherlock_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeView(position, convertView, parent, R.layout.sherlock_spinner_dropdown_item);
    }

    /**
     * Both layouts are a single TextView (android.R.id.text1), so the icon is set as its left
     * compound drawable. A name without an icon of its index is shown as text only.
     */
    private View makeView(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
        }
        view.setText(names[position]);
        if (icons != null && position < icons.length) {
            view.setCompoundDrawablesWithIntrinsicBounds(icons[position], null, null, null);
        }
        return view;
    }
}
