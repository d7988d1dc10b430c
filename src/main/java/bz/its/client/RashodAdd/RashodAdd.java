/*
 * Creates or edits one expense (rashod) record and manages the photos attached to it. With an
 * "update" extra, the record with that _id is loaded and its id becomes rashod_id. Without one,
 * rashod_id stays "0", the mark for photos not yet tied to a record. Photos from the camera or
 * gallery are stored in rashod_photo under rashod_id, and setList reloads the list from the
 * database after each change. Saving a new record moves the "0" photos to its new row id, leaving
 * the activity for good deletes any still left, and each save starts a GlobalSyncTask.
 */
package bz.its.client.RashodAdd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GlobalSyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RashodAdd extends Activity {
    /**
     * The activity itself, used for toasts, DBHelper and the sync task inside listeners, where
     * this would mean the listener.
     */
    final Context context = this;
    Context ctx;
    public DBHelper dbHelper;
    GlobalSyncTask ts;
    /**
     * The _id to edit, taken from the "update" extra, with null meaning a new record. It decides
     * between insert and update in saveElement and which photos setList shows.
     */
    public String update;
    /**
     * Owner id written into new photo rows; it stays "0" until updateRashod loads a record.
     */
    String rashod_id="0";
    /**
     * One map per listed photo with id, server_path and path. When no photo matches, it holds a
     * single map with only id "0".
     */
    ArrayList<HashMap<String, String>> photos;
    public final int CAMERA_RESULT = 0;
    public final int GALLERY_RESULT = 1;
    RashodPhotoListAdapter adapter;
    ListView lv;
    private static final int CM_DELETE_ID = 1;
    Bitmap mImageBitmap;
    ImageView mImageView;
    String path="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rashod_add_view);
        ctx = getApplicationContext();
        Intent intent = getIntent();
        update = intent.getStringExtra("update");
        dbHelper = new DBHelper(this);

        ImageButton add_rashod = (ImageButton) findViewById(R.id.add_rashod);
        add_rashod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // r stays 0 unless saveElement reports 1, and only then does the screen close.
                int r = 0;
                EditText nazvaniet = (EditText) findViewById(R.id.rashod_nazvanie);
                EditText costet = (EditText) findViewById(R.id.rashod_cena);
                EditText comment =(EditText) findViewById(R.id.rashod_comment);

                String nazvanie = nazvaniet.getText().toString();
                String cost=costet.getText().toString();
                String comm=comment.getText().toString();
                // Name, comment and price are all required, and any empty one shows the toast
                // instead of saving.
                if(!nazvanie.equals("")&&!comm.equals("")&&!cost.equals("")) {
                    r = saveElement(nazvanie,comm,cost);
                    if (r == 1) {
                        finish();
                    }
                }
                else{ Toast toast = Toast.makeText(context,
                        "Введите название,комментарий и цену", Toast.LENGTH_LONG);
                   toast.show();
                }
            }
        });
        ImageButton add_photo = (ImageButton) findViewById(R.id.add_photo);
        add_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dispatchTakePictureIntent(CAMERA_RESULT);
            }
        });
         ImageButton add_gallery = (ImageButton) findViewById(R.id.add_gallery);
         add_gallery.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v)
             {
                 dispatchTakeGalleryIntent(GALLERY_RESULT);
             }
         });


        // Only in edit mode are the fields filled from the stored record, which also sets
        // rashod_id.
        if(update!=null)
        {
            updateRashod();
        }
       // lv must be found before setList, which sets its adapter. onResume runs right after
       // onCreate and builds the list again.
       lv= (ListView) findViewById(R.id.lstPhoto);
       setList();
       registerForContextMenu(lv);
    }

   /**
    * Fills the form from the rashod row whose _id equals update. strftime adds a data column
    * formatted as day.month.year for the date label. Always returns 0.
    */
   public int updateRashod(){
       SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("\tSELECT *,strftime('%d.%m.%Y',data_zapisi) as data FROM rashod WHERE _id=?",
                new String[]{String.valueOf(update)});
       if (c.moveToFirst()) {
               String  nazvanie=c.getString(c.getColumnIndex("nazvanie"));
               String  comment=c.getString(c.getColumnIndex("comment"));
               String cena = c.getString(c.getColumnIndex("cena"));
               String  _id=c.getString(c.getColumnIndex("_id"));
               String data=c.getString(c.getColumnIndex("data"));

               // From here on, new photos are stored under this record and setList lists its
               // photos.
               rashod_id=_id;
               TextView id=(TextView)findViewById(R.id.rashod_id);
               EditText nazvanier=(EditText)findViewById(R.id.rashod_nazvanie);
               EditText commenter=(EditText)findViewById(R.id.rashod_comment);
               EditText coster=(EditText)findViewById(R.id.rashod_cena);
               TextView datas=(TextView)findViewById(R.id.rashod_text);

               id.setText(_id);
               nazvanier.setText(nazvanie);
               commenter.setText(comment);
               coster.setText(cena);

               datas.setText(data);


       }
       c.close();
       db.close();

        return 0;
    }

    /**
     * Writes the form to rashod and returns 1 when the screen may close. The employee id comes
     * from the "pid" preference in "itsd", or 1 when it is unset. A new row gets the current time
     * and need_sync 1, while an edited row gets need_sync 2 and keeps its data_zapisi. Either way,
     * a GlobalSyncTask then runs.
     */
    public int saveElement(String nazvanie,String comm,String cost) {
        int r = 0;
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //запрос из преференсов
        SharedPreferences settings = getSharedPreferences("itsd", MODE_PRIVATE);
        String pid = settings.getString("pid", "1");
        cv.put("sotrudnik_id",pid);
        cv.put("cena", cost);
        cv.put("nazvanie", nazvanie);
        cv.put("comment", comm);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        Calendar c = Calendar.getInstance();
        if (update == null) {
            try {

                cv.put("data_zapisi", f.format(c.getTime()));
                cv.put("need_sync", "1");
                long rowID = db.insert("rashod", null, cv);
                Log.d("myLogs", "row inserted, ID = " + rowID);
                // Runs after the insert because it needs rowID. Every photo still owned by 0 now
                // belongs to the new record, so onStop no longer deletes them.
                db.execSQL("Update rashod_photo SET rashod_item_id='"+rowID+"' WHERE rashod_item_id=0");

                r = 1;
            } catch (Exception e) {
                Toast.makeText(getBaseContext(),
                        "При добавлении произошла ошибка: " + e,
                        Toast.LENGTH_LONG).show();
            } finally {
                db.close();
            }
        } else {
            try {
                cv.put("need_sync", "2");
                int updCount = db.update("rashod", cv, "_id=?",
                        new String[]{update});
                Log.d("LOG", "updated rows count = " + updCount);
            } catch (Exception e) {
                Toast.makeText(
                        getBaseContext(),
                        "При добавлении произошла ошибка!"
                                + "Ошибка: " + e, Toast.LENGTH_LONG).show();
            } finally {
                db.close();
            }
            r = 1;
        }

       ts= new GlobalSyncTask();
       ts.isService=true;
       ts.context=context;
       ts.execute();

        return r;

    }

    public void onClickHome(View v){
        finish();
    }

    /**
     * Rebuilds photos and a new adapter from the database each time, both after a new photo and on
     * every resume.
     */
    public void setList() {
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        photos = new ArrayList<HashMap<String, String>>();
        if (update == null)
        {
            rashod_id="0";
        }
        // Rows marked need_sync 2 by the delete menu stay in the table but are hidden here.
        Cursor c1 = db.rawQuery("SELECT * FROM rashod_photo WHERE need_sync<>2 AND rashod_item_id=?",
                new String[]{String.valueOf(rashod_id)});
        if (c1.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", c1.getString(c1.getColumnIndex("_id")));
                map.put("server_path", c1.getString(c1.getColumnIndex("server_path")));
                map.put("path", c1.getString(c1.getColumnIndex("path")));

                photos.add(map);
            } while (c1.moveToNext());
        } else {

            // When there are no photos, the adapter still gets one row, with id "0" and no paths.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", "0");
            photos.add(map);
        }
        c1.close();
        db.close();
        adapter = new RashodPhotoListAdapter(this, photos,update);
        lv.setAdapter(adapter);
        lv.setClickable(true);
        //по клику получаем информацию как с сервера так и с телефона.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Object o = lv.getItemAtPosition(position);
                Intent intent;
                String photo_id = ((TextView)v.findViewById(R.id._id)).getText().toString();
                ImageView img = ((ImageView)v.findViewById(R.id.imgView));
                if(img.getVisibility()== View.VISIBLE) {
                    DBHelper dbHelper = new DBHelper(context);
                    SQLiteDatabase db =dbHelper.getReadableDatabase();
                    String path="";
                    Cursor c1 = db.rawQuery("SELECT * FROM rashod_photo WHERE _id=?", new String[]{photo_id});
                    if (c1.moveToFirst())
                    {
                        // Keeps the path of the last matching row, and the viewer starts only when
                        // a row was found.
                        do{
                            path=  c1.getString(c1.getColumnIndex("path"));
                        }while(c1.moveToNext());
                        c1.close();
                        db.close();
                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://"+path), "image/*");
                        startActivity(intent);

                    }
                }
                else
                {
                    SharedPreferences settings = ctx.getSharedPreferences("itsd", Context.MODE_PRIVATE);
                    String pid = settings.getString("pid", "1");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://service.example/connector.php?act=image&pid="+pid+"&id="+photo_id));
                    startActivity(intent);
                }

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        setList();
    }
    /**
     * Photos still owned by 0, meaning not tied to a saved record, are removed when the activity
     * stops for good. Stopping for the camera or the gallery keeps them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing is false when the camera or gallery covers this screen, so unsaved photos
        // survive that trip.
        if (!isFinishing()) return;
        SQLiteDatabase db =new DBHelper(this).getReadableDatabase();
        // After a new record is saved, these rows already point at its id, so only photos of an
        // unsaved or cancelled record are removed.
        db.execSQL("DELETE FROM rashod_photo  WHERE rashod_item_id=0");
        db.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_DELETE_ID, 0, "Удалить фото?");

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {
            // получаем инфу о пункте списка
            AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item
                    .getMenuInfo();
            // получаем из пункта списка элемент БД
            String _id = photos.get(acmi.position).get("id");
            // acmi.position indexes photos, the same list the adapter shows, so the map gives the
            // row's database id. The row is only marked need_sync 2, not deleted. Removing it from
            // photos and notifying the adapter updates the list without a reload.
            photos.remove(acmi.position);
            SQLiteDatabase db =(new DBHelper (ctx)).getReadableDatabase();
            db.execSQL("UPDATE rashod_photo SET need_sync=2  WHERE _id=?", new Object[]{String.valueOf(_id)});
            db.close();
            adapter.notifyDataSetChanged();
            return true;
        }

        return super.onContextItemSelected(item);
    }
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, actionCode);
    }
    private void handleSmallCameraPhoto(Intent picture) {
        // A camera result without a data uri carries a thumbnail bitmap, which is saved to a file.
        // A gallery pick returns a content uri, which is resolved to a file path.
        if (picture.getData() == null) path = saveThumbnail((Bitmap) picture.getExtras().get("data"));
        else path = getRealPathFromURI(picture.getData());
        savePhoto(path);
        setList();
    }
    // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT hands back only a thumbnail in the "data" extra.
    private String saveThumbnail(Bitmap bitmap) {
        // Named by the current time in milliseconds and placed in the app's external files
        // directory.
        java.io.File file = new java.io.File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            // An empty path on failure makes savePhoto show its path error toast instead of
            // inserting.
            return "";
        }
        return file.getPath();
    }
    /**
     * Looks up the MediaStore DATA column for the uri. If the query or the column fails, the uri's
     * own path is returned.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path=contentUri.getPath();
        try {
            String [] proj      = {MediaStore.Images.Media.DATA};
            Cursor cursor =   managedQuery(contentUri, proj, null, null, null);
            int column_index =  cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
             path = cursor.getString(column_index);
        }
        catch (Exception e)
        {
            path=contentUri.getPath();
        }
        return  path;
    }
    private void dispatchTakeGalleryIntent(int actionCode) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, actionCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera and gallery results share one handler, and cancelled results and other codes are
        // ignored.
        if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
            handleSmallCameraPhoto(data);

        }
        if (requestCode == GALLERY_RESULT && resultCode == RESULT_OK) {
            handleSmallCameraPhoto(data);

        }


    }
    /**
     * Inserts one photo row owned by rashod_id with need_sync 1 and an empty server_path, or shows
     * an error toast when the path is empty.
     */
    public void savePhoto(String path)
    {
       String date="";
        SQLiteDatabase db =new DBHelper(context).getReadableDatabase();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        Calendar c = Calendar.getInstance();
        date=f.format(c.getTime());


        // The next id is MAX(_id)+1, so with ids up to 7 the new row gets 8. An empty table gives
        // NULL, read as 0, so the first id is 1.
        String max_id = "1";//с единицы начинаем всегда
        Cursor c1 = db.rawQuery("SELECT MAX(_id) as id FROM rashod_photo ", null);
        if (c1.moveToFirst()) {
            int m_id = c1.getInt(c1.getColumnIndex("id"));
            m_id++;
            max_id = String.valueOf(m_id);
        }
        c1.close();
        if(!path.equals(""))
        {
            db.execSQL("INSERT INTO rashod_photo (_id,path,server_path,rashod_item_id,data_zapisi,need_sync) VALUES (?,?,'',?,?,'1')",
                    new Object[]{max_id, path, String.valueOf(rashod_id), date});
            db.close();
        }
        else
        {  db.close();
            Toast toast = Toast.makeText(context,
                    "Ошибка пути!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
