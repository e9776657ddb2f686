/*
 * Loads book icons into ImageViews from three levels: an in-memory map, PNG files in an icons
 * folder on external storage, and the server through ServerAdapter. getInstance hands out one
 * shared instance, and the constructor creates the folder. A lookup that misses memory runs an
 * AsyncTask. Its worker thread reads the disk file, or downloads and saves the icon. Its UI-thread
 * completion stores the bitmap in the map and sets it on the view.
 */
package biz.mitetra.neobook.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import biz.mitetra.neobook.server.ServerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.WeakHashMap;

public class IconsManager {
	
	private static IconsManager instance;
	
	private final String ICONEXTENSION =".png"; 
	
	/**
	 * Weak keys let an entry vanish once its id string is no longer referenced elsewhere, so a hit
	 * here is never guaranteed and the disk files are the lasting cache.
	 */
	private WeakHashMap<String, Bitmap> imagesMap;
	
	private File PATH = null;
	
	
	public static IconsManager getInstance(){
		if (IconsManager.instance == null){
			IconsManager.instance = new IconsManager() ;
		}
		return IconsManager.instance;
	}
	
	public IconsManager(){
        //create folder if doesn't exist
		
		PATH = new File(Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/biz.mitetra.neobook.library/icons/");
		PATH.mkdirs();
		imagesMap = new WeakHashMap<String, Bitmap>();
	}
	
	public void getIconAndSet(final String id , final ImageView iv){
		// try to find Icon in imagesMap
		Bitmap icon = imagesMap.get(id);
		// if found - set Icon to ImageView
		if (icon != null) {
			iv.setImageBitmap(icon);
		}
		// else - run Background Task to get it, and save it
		else {
			// A new task starts on every miss, so repeated calls for the same id before one
			// completes each read or download the icon.
			new AsyncTask <Void , Bitmap , Bitmap>(){

				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap doIcon = fetchCachedImage(id);
					if (doIcon == null){
						Log.w("IconsManager", "getIconAndSet, getting icon from server..");
						doIcon = ServerAdapter.getInstance().getServerIcon(id);
						// Called directly rather than through publishProgress, so the disk save
						// runs here on the worker thread. It runs only for icons fetched from the
						// server, not for icons read from disk.
						onProgressUpdate(doIcon);
					}
					return doIcon;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null ){
						imagesMap.remove(id);
						imagesMap.put(id, result);
						iv.setImageBitmap(result);
					}
					else {
						Log.w("IconsManager" , "Fetching image failed");
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onProgressUpdate(Bitmap... values) {
					if (values[0] != null){
						saveImage(id, values[0]);
					}
					super.onProgressUpdate(values);
				}
				
			}.execute((Void) null);
			
		}
		
	}
	
	/**
	 * A name that resolves outside the icons folder is logged and not written.
	 */
	private void saveImage(String filename, Bitmap image ){
		try{
		File f = iconFile(filename);
		if (f == null) {
			Log.e("IconsManager" , "Cannot save image: invalid icon name " + filename);
			return;
		}
		Log.d("saveImage", f.toString());
		f.createNewFile();
		FileOutputStream out = new FileOutputStream(f);
		 
		image.compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();}
		 catch (Exception e){
			 Log.e("IconsManager" , "Cannot save image: " + e.getMessage());
			 e.printStackTrace();
		 }
	} 
	
	private Bitmap fetchCachedImage(String id){
		Bitmap bitmap = null;
		
		File f = iconFile(id);
		if (f == null) {
			Log.d("fetchCachedImage", "Invalid icon name " + id);
		}
		else if (f.exists() && f.canRead()) {
			bitmap = BitmapFactory.decodeFile(f.toString());
		}
		else {
			Log.d("fetchCachedImage", "Cannot load file " + f.toString()); 
		}
		return bitmap;
	}
	
	/**
	 * Resolves id to id.png inside PATH and returns null when the canonical result lands outside
	 * it. For example, an id of ../x resolves beside the icons folder and is rejected. Both
	 * callers treat null as an invalid name.
	 */
	private File iconFile(String id) {
		try {
			File f = new File(PATH, id + ICONEXTENSION);
			String base = PATH.getCanonicalPath() + File.separator;
			if (f.getCanonicalPath().startsWith(base)) {
				return f;
			}
		} catch (IOException e) {
			Log.e("IconsManager" , "Cannot resolve icon path: " + e.getMessage());
		}
		return null;
	}
    
	
}
