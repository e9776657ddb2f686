/*
 * Talks to the book server over HTTP. getServerBookList downloads a JSON array and turns each
 * element into a BookItem, and getServerIcon fetches one PNG and decodes it. Both go through
 * openConnection, which yields null instead of throwing on failure. Two further methods test
 * whether a fixed external host is reachable, one of them after checking the device's active
 * network. getInstance returns one shared instance, and no field changes after construction.
 */
package biz.mitetra.neobook.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.booklist.BookListManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAdapter {

	private static ServerAdapter instance ; 
	
	private final String SERVER = "http://api.library.example/books/"  ;
	private final String ICONFOLDER = "geticon/" ;
	private final String ICONEXTENSION =".png"  ;

	public static ServerAdapter getInstance(){
		if ( instance == null) instance = new ServerAdapter();
		return instance;
	}
	
	public ServerAdapter(){
		
	}
	
	/** Server request of all books
	 * 
	 * @param _books empty ArrayList to fill 
	 * @return true if success<br> 
	 * null if network connection or parsing failed
	 */
	public Boolean getServerBookList(ArrayList<BookItem> _books ){
		
		// A null stream means the URL or the connection failed; the method then returns null
		// rather than false, as documented.
		InputStream is = openConnection(SERVER);
		if (is == null)
			return null;
		try{
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads the whole response into memory in 1 KB chunks before parsing, because
			// JSONArray needs the complete text.
			for (int read = bis.read(buffer); read > -1; read = bis
					.read(buffer)) {
				bytes.write(buffer, 0, read);
			}
			JSONArray jsonArray = new JSONArray(bytes.toString("UTF-8").trim());
			if (jsonArray == null){
				return null;
			}
			JSONObject json = null;
			// A malformed element is logged and skipped. The list can then end up shorter than the
			// array while the method still returns true.
			for ( int i = 0 ; i  < jsonArray.length() ; i ++){
				
				try{
					json = jsonArray.getJSONObject(i);
					boolean isNew ;
					// Array position decides the new flag: the first NEW_BOOKS_COUNT elements in
					// server order are flagged new and the rest are not.
					if (i < BookListManager.NEW_BOOKS_COUNT) isNew = true;
					else isNew = false;
					// (int)(random*3) gives 0 to 2, so the mark is 40, 45 or 50.
					int mark = (int) (Math.random()* 3) * 5 + 40 ;
					_books.add( new BookItem(  json, mark,
							isNew));
				}
				catch (JSONException e){
					Log.e("", "Cannot parse Book object from " + jsonArray.opt(i));
				}
			}
		}
		catch (IOException e){
			Log.e("","Cannot read server response");
			e.printStackTrace();
			return null;
		}
		catch (JSONException e){
			Log.e("", "Cannot parse JSON server response");
			e.printStackTrace();
			return null;
		}
		finally{
			// Runs on every path, including the error returns, so the opened stream is closed
			// either way.
			if (is != null)
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return true;
	}
	
	public Bitmap getServerIcon(String id ){
		// For id 17 the request goes to SERVER followed by geticon/17.png.
		InputStream is = openConnection(SERVER + ICONFOLDER + id + ICONEXTENSION );
		if (is == null)
			return null;
		// decodeStream returns null for data that is not an image, which callers see the same way
		// as a failed connection.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	

	/**
	 * Returns null on a malformed URL or an I/O error, and otherwise the open stream, which the
	 * caller must close.
	 */
	private InputStream openConnection(String _url) {
		URL mURL;
		InputStream in = null;
		try {
			mURL = new URL(_url);
			URLConnection connection = mURL.openConnection();
			connection.setDoInput(true);
			in = connection.getInputStream();

		} catch (MalformedURLException e) {
			Log.e("ServerAdapter" , "Cannot parse url " + _url);
		} catch (IOException e) {
			Log.e("ServerAdapter" , "Cannot open connection to " + _url);
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * Checks if device has available Internet connect
	 * 
	 * @param checkPing
	 *            - true = do ping ya.ru
	 * @return - boolean
	 */
	public boolean checkInternetConnection(
			ConnectivityManager connectivityManager, boolean checkPing) {
		// check if has connected Network Active
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With no active network, or one that is neither connected nor connecting, the method
		// returns false without making any request.
		if (info == null || (!info.isConnectedOrConnecting()))
			return false;
		// check ability to connect to ya.ru
		if (!checkPing)
			return true;
		try {
			URL url = new URL("http://ya.ru");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "Android");
			urlc.setRequestProperty("Connection", "close");
			urlc.connect();
			int responseCode = urlc.getResponseCode();
			urlc.disconnect();

			// Only HTTP 200 counts; a redirect, an error status or any exception yields false.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/** pings Internet to ya.ru
	 * 
	 * @return TRUE if device can ping and FALSE if not
	 */
	public boolean ping() {
		// Makes the same request as checkInternetConnection without checking the network first,
		// but caps the connect step with a timeout. Reading the response has no timeout set.
		try {
			URL url = new URL("http://ya.ru");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "Android");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(3000); // 3 sec
			
			urlc.connect();
			int responseCode = urlc.getResponseCode();
			urlc.disconnect();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return false;
	}
	
	
	
}
