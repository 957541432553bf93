/*
 * Turns a list of maps into list rows. An empty map becomes a placeholder row showing the "coming
 * soon" text. Any other map fills a blog row from its "title", "subtitle" and "display_datetime"
 * strings, and its "cover" URL starts a background download that fills the image later. The list
 * is kept by reference, not copied.
 */
package com.alrotro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultAdapter extends BaseAdapter {

	/*private instance variables*/
	private ArrayList<HashMap<String,Object>> myList;
	private LayoutInflater myInflater;
	private Context myContext;
	private DisplayMetrics displayMetrics;
	
	/*constructor*/
	public SearchResultAdapter(Context context,ArrayList<HashMap<String,Object>> list) {
		myInflater = LayoutInflater.from(context);
		myList = list;
		myContext = context;
		displayMetrics = context.getResources().getDisplayMetrics();
	}
	
	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public HashMap<String,Object> getItem(int item) {
		return myList.get(item);
	}

	@Override
	public long getItemId(int item) {
		// The id is the first index whose map is equal to the item. For example, two equal maps at
		// positions 1 and 3 both give id 1.
		return myList.indexOf(getItem(item));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String,Object> item = myList.get(position);
		View v;
		// an empty entry shows a "coming soon" placeholder row
		if(item.isEmpty()){
			v = myInflater.inflate(R.layout.blank_list,null);
			TextView message = (TextView) v.findViewById(R.id.message);
			message.setText(myContext.getResources().getString(R.string.coming_soon));			
		}
		else{
			v = myInflater.inflate(R.layout.blog_list,null);
			ProportionalImageView cover = (ProportionalImageView)v.findViewById(R.id.blog_cover);
			// The "cover" value must be a String URL for the cast to succeed. Each call starts its
			// own download task for the row's image view.
			DownloadImageTask imageLoader = new DownloadImageTask(cover);
			imageLoader.execute(new String[]{(String) item.get("cover")});	
			TextView title = (TextView)v.findViewById(R.id.blog_title);
			title.setText((String) item.get("title"));
			TextView subtitle = (TextView)v.findViewById(R.id.blog_subtitle);
			subtitle.setText((String) item.get("subtitle"));
			TextView datetime = (TextView)v.findViewById(R.id.blog_datetime);
			datetime.setText((String) item.get("display_datetime"));
		}
		return v;
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        // Any failure leaves bitmap null, and onPostExecute then clears the image.
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // Runs on the main thread, so the view can be updated directly.
	        bmImage.setImageBitmap(result);
	    }
	}

}
