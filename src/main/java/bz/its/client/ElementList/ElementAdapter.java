/*
 * SimpleAdapter for element list rows that, after the default binding, hides the kontragent,
 * object and sotrudnik text views when a row's value is null or empty, and colours the is_online
 * indicator from the first character of that row's "is_online" value.
 */
package bz.its.client.ElementList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;

import java.util.List;
import java.util.Map;

public class ElementAdapter extends SimpleAdapter {
    /**
     * The same list given to super, kept so getView can read each row's raw map by position.
     */
    List<? extends Map<String,?>> items;

    public ElementAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        items=data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        TextView strong = (TextView) v.findViewById(R.id.kontragent);
        // Reset to GONE before each check because convertView may be a recycled row that was left
        // visible.
        strong.setVisibility(View.GONE);

        if(items.get(position).get("kontragent")!=null) {
            if(!items.get(position).get("kontragent").toString().contentEquals("")) {
                strong.setVisibility(View.VISIBLE);
            }
        }

        strong = (TextView) v.findViewById(R.id.object);
        strong.setVisibility(View.GONE);

        if(items.get(position).get("object")!=null) {
            if(!items.get(position).get("object").toString().contentEquals("")) {
                strong.setVisibility(View.VISIBLE);
            }
        }

        strong = (TextView) v.findViewById(R.id.element_sotrudnik);
        strong.setVisibility(View.GONE);

        if(items.get(position).get("fio")!=null) {
            if(!items.get(position).get("fio").toString().contentEquals("")) {
                strong.setVisibility(View.VISIBLE);
            }
        }

        ImageView iv = (ImageView) v.findViewById(R.id.is_online_view);

        // '-' is the fallback for a missing value, the literal "-" or an empty string.
        char is_online = '-';

        if(items.get(position).get("is_online")!=null) {
            if(!items.get(position).get("is_online").toString().contentEquals("-")) {
                try {
                    // For example "10" gives '1'; an empty string makes charAt(0) throw, which the
                    // catch below turns back into '-'.
                    is_online = items.get(position).get("is_online").toString().charAt(0);
                } catch (Exception e) {
                    is_online = '-';
                }
            }
        }

        int color;
        // '1' and '0' each get their own ARGB colour; every other character, including '-', gets
        // the third.
        switch(is_online) {
            case '1':
                color = 0xFF85AD75;
                break;
            case '0':
                color = 0xFFE16E5E;
                break;
            default:
                color = 0xFF6FA5D6;
                break;
        }
        iv.setBackgroundColor(color);

        return v;
    }
}
