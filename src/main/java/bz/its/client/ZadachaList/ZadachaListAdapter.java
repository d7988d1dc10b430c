/*
 * Extends SimpleAdapter with per-row visuals that plain text binding cannot produce. After
 * super.getView binds the from/to text fields, getView reads vazhnost_id, srochnost_id and
 * status_id from the same row map to color two indicator views and set a status icon. It also
 * rewrites the deadline text and hides the object view when it holds a single space. The items
 * list is kept so the raw values can be reached by position.
 */
package bz.its.client.ZadachaList;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;

import java.util.List;
import java.util.Map;

public class ZadachaListAdapter extends SimpleAdapter {
    
    List<? extends Map<String, ?>> items;

    public ZadachaListAdapter(Context context, List<? extends Map<String, ?>> items, int resources, String[] from, int[] to) {
                super(context, items, resources, from, to);
                this.items = items;
        }

    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView and binds the text fields first, so the steps below
        // override or extend that binding.
        View v = super.getView(position, convertView, parent);
        
        // Вешаем цвет (hex) фона на тип задачи
        ImageView imgVazhnost = (ImageView) v.findViewById(R.id.vazhnost);
        ImageView imgSrochnost = (ImageView) v.findViewById(R.id.srochnost);
        ImageView imgStatus = (ImageView) v.findViewById(R.id.status);
        TextView tDeadline = (TextView) v.findViewById(R.id.deadline);
        tDeadline.setText(items.get(position).get("deadline").toString());
        TextView tObject = (TextView) v.findViewById(R.id.object);
        // A single space is what ZadachaList stores for a missing object.
        if (tObject.getText().toString().contentEquals(" ")) {
        	tObject.setVisibility(View.GONE);
        }
        
        // Приоритет
    	int iVazhnost;
    	// A null or empty value becomes 0 and therefore takes the default color.
    	if(items.get(position).get("vazhnost_id") == null || items.get(position).get("vazhnost_id").toString().contentEquals("")) {
    		iVazhnost = 0;
    	} else {
            iVazhnost = Integer.parseInt(items.get(position).get("vazhnost_id").toString());
    	}
    	int cvazhnost;
        // Levels 1–4 each get a fixed opaque color; any other value gets black.
        switch (iVazhnost) {
          case 1:
        	cvazhnost = 0xff6fa5d6;
      	    break;
          case 2:
        	cvazhnost = 0xff85ad75;
      	    break;
          case 3:
        	cvazhnost = 0xffe29b51;
        	break;
          case 4:
        	cvazhnost = 0xffe16e5e;
        	break;
          default:
        	cvazhnost = 0xff000000;
      	    break;
        }
        imgVazhnost.setBackgroundColor(cvazhnost);   
        
        // Срочность
    	int iSrochnost;
    	if(items.get(position).get("srochnost_id") == null || items.get(position).get("srochnost_id").toString().contentEquals("")) {
    		iSrochnost = 0;
    	} else {
    		// Unlike vazhnost, an unparsable srochnost_id is caught and treated as 0.
    		try {
    	        iSrochnost = Integer.parseInt(items.get(position).get("srochnost_id").toString());
    		} catch (Exception e) {
    	        iSrochnost = 0;
    		}
    	}
        Log.v(this.getClass().getName(), "SROCH= " + iSrochnost);
    	int csrochnost;
    	switch (iSrochnost) {
          case 1:
        	csrochnost = 0xff6fa5d6;
      	    break;
          case 2:
        	csrochnost = 0xff85ad75;
      	    break;
          case 3:
        	csrochnost = 0xffe29b51;
        	break;
          case 4:
        	csrochnost = 0xffe16e5e;
        	break;
          default:
        	csrochnost = 0xff000000;
      	    break;
        }
        imgSrochnost.setBackgroundColor(csrochnost);  
        
        // Статус
    	int iStatus;
    	if(items.get(position).get("status_id") == null || items.get(position).get("status_id").toString().contentEquals("")) {
    		iStatus = 0;
    	} else {
            iStatus = Integer.parseInt(items.get(position).get("status_id").toString());
    	}
    	Log.v(this.getClass().getName(), "STAT= " + iStatus);
    	int dstatus;
    	// Only statuses 2, 4, 5, 6 and 7 have icons; any other status sets a transparent resource,
    	// so a reused row drops its previous icon.
    	switch (iStatus) {
          case 2:
        	dstatus = R.drawable.ic_new_small;
      	    break;
          case 4:
        	dstatus = R.drawable.ic_play_small;
      	    break;
          case 5:
        	dstatus = R.drawable.ic_pause_small;
      	    break;
          case 6:
        	dstatus = R.drawable.ic_gotovo_small;
      	    break;
          case 7:
        	dstatus = R.drawable.ic_pvs_small;
      	    break;
          default:
        	dstatus = android.R.color.transparent;
      	    break;
        }
    	imgStatus.setImageResource(dstatus);
        
        return v;
    } 
}
