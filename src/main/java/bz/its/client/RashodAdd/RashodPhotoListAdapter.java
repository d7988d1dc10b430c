/*
 * Binds a list of photo records, each a map of string fields, to rows inflated from
 * rashod_image_item. Each row shows the record's id and at most one image. When the adapter was
 * built with a non-null update value and the record has a server_path, a LoaderImageView fetches
 * the image from the server using the stored pid. Otherwise an ImageView shows a downscaled bitmap
 * decoded from the record's local path. Records whose id is "0" show only the id.
 */
package bz.its.client.RashodAdd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.LoaderImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class RashodPhotoListAdapter extends BaseAdapter {
  Context ctx;
  LayoutInflater lInflater;
  ArrayList<HashMap<String, String>> photos;
  Bitmap bitmap;
  String update;

  /**
   * The photo list is kept as passed in, not copied, so the caller and the adapter share one list.
   */
  RashodPhotoListAdapter(Context context, ArrayList<HashMap<String, String>> photos, String update) {
    ctx = context;
    this.photos = photos;
    this.update = update;
    lInflater = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  // кол-во элементов
  @Override
  public int getCount() {
    return photos.size();
  }

  // элемент по позиции
  @Override
  public Object getItem(int position) {
    return photos.get(position);
  }

  // id по позиции
  @Override
  public long getItemId(int position) {
    // The position serves as the id, so ids shift whenever earlier items leave the list.
    return position;
  }

  // пункт списка
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled row arrives in convertView, so a new row is inflated only when none is offered.
    if (view == null) {
      view = lInflater.inflate(R.layout.rashod_image_item, parent, false);
    }
    // A reused row may still show the image of the row it held before.
    view.findViewById(R.id.imgView).setVisibility(View.GONE);
    view.findViewById(R.id.imgLView).setVisibility(View.GONE);

    HashMap<String, String> p = photos.get(position);

    ((TextView) view.findViewById(R.id._id)).setText(p.get("id"));

    String Id = p.get("id");
    // For id "0" both image views stay hidden from the reset above, leaving a row with text only.
    if (!Id.equals("0")) {
      String server_path = p.get("server_path");
      // Server loading needs both an edit context (update non-null) and a non-empty server path;
      // any other case decodes the local file.
      if (update != null && !server_path.equals("")) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("itsd", Context.MODE_PRIVATE);
        // The pid saved in the "itsd" preferences goes into the request, with "1" when none is
        // stored.
        String pid = sharedPref.getString("pid", "1");

        LoaderImageView imgLView = (LoaderImageView) view.findViewById(R.id.imgLView);
        imgLView.setVisibility(View.VISIBLE);
        // The request carries the pid and this record's id and asks for a 200 by 200 image.
        imgLView.setImageDrawable("http://helpdesk.example/connector.php?act=image&pid=" + pid + "&id=" + Id + "&width=200&height=200");
      } else {
        ImageView imgView = (ImageView) view.findViewById(R.id.imgView);
        imgView.setVisibility(View.VISIBLE);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the width and height into bmOptions and loads no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p.get("path"), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // The shorter side sets the factor so neither side falls far below 400: a 1600x1200 photo
        // gives min(4, 3) = 3. The decoder rounds this down to 2 and returns an 800x600 bitmap. A
        // photo under 400 on either side gives 0, which the decoder treats as no subsampling.
        int scaleFactor = Math.min(photoW/400, photoH/400);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        // This second pass decodes the real pixels at the sample size chosen above.
        Bitmap bitmap = BitmapFactory.decodeFile(p.get("path"), bmOptions);
        imgView.setImageBitmap(bitmap);
      }
    }

    return view;
  }
}
