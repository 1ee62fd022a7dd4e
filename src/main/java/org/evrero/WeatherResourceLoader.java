/*
 * Downloads a JSON catalogue of themed images and caches the images it names on disk:
 * loadResourceList must run first, since every lookup maps a category and position to a name
 * through resourceData, and before that succeeds all lookups see empty arrays. The load and
 * prepare methods turn that name into a path under the app's files directory, use the file if it
 * exists, and otherwise call downloadFile and then test whether the file appeared. The prepare
 * methods fetch whole image sets on a background thread behind a progress dialog held in the
 * shared progressDialog field, which dismissProgress closes. Color lookups read other objects from
 * the same catalogue.
 */
package org.evrero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherResourceLoader {
	public static String flipClockDir = "flipclock";
	public static String weatherIconsDir = "weathericons";
	public static String transPanelsDir = "trans_panels";
	public static String backgroundsDir = "backgrounds";
	public static String logTag = "WIDGET:networkio";
	/**
	 * Shared by both prepare methods and dismissProgress; each new prepare call that starts
	 * downloads replaces it, so dismissProgress closes only the latest dialog.
	 */
	ProgressDialog progressDialog;
	/**
	 * Stays null until loadResourceList parses a response, and a failed parse leaves the earlier
	 * value in place.
	 */
	JSONObject resourceData = null;
	
	public WeatherResourceLoader(){
		Log.d(logTag, "Network IO Started");
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline and rounds, so on a 320 dpi screen 120 dp
	 * becomes 240 px.
	 */
	public static int dpToPx(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
		return Math.round(scale / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 * The trailing separator keeps a sibling from matching: base "/f/icons" becomes "/f/icons/",
	 * so "/f/icons2/a.png" is rejected.
	 */
	private static boolean isWithin(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns the body with line breaks removed, because readLine drops them. It returns an empty
	 * string on a non-200 status or on any protocol or I/O error.
	 */
	private static String fetchText(String data_url) {
		
		// From Honeycomb on, network calls on the main thread throw, so the policy is loosened for
		// whichever thread calls this.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}	
		
		String ret = "";
		StringBuilder builder = new StringBuilder();

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 7000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(data_url);

		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}
		} catch (ClientProtocolException e) {
			return ret;
		} catch (IOException e) {
			return ret;
		} finally {
			// Runs on every path, including the early returns, so the client's connections are
			// always released.
			client.getConnectionManager().shutdown();
		}
		ret = builder.toString();
		return ret;
	}
	
	/**
	 * Any failure after the URL parses deletes the target file, so callers treat the file's
	 * existence afterwards as success. A malformed URL is ignored and leaves any existing file
	 * alone.
	 */
	public static void downloadFile(String fileUrl, String downloadDir, String fileName) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}	
		
		try {
			URL url = new URL(fileUrl);
			try {
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				
				c.setRequestMethod("GET");
				c.setDoInput(true);
				c.connect();

				// The directory is created only after connect succeeds, so a connection failure
				// never creates empty directories.
				File dirs = new File(downloadDir);
				if(!dirs.exists())
					dirs.mkdirs();
				
				File file = new File(downloadDir, fileName);
				// An older copy is removed before writing, so a failed download never leaves a
				// stale file behind.
				if(file.exists())
					file.delete();
	
				FileOutputStream fos = new FileOutputStream(file);
	
				InputStream is = c.getInputStream();
	
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((len1 = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
				}
				fos.close();
				is.close();
				System.gc();
				
	
				}
			catch (Exception e){ e.printStackTrace(); new File(downloadDir, fileName).delete();}
			} catch (MalformedURLException e) {}
	}
	
	/**
	 * Blocks the calling thread for the whole fetch. With no active network, resourceData keeps
	 * its earlier value.
	 */
	public final void loadResourceList(Context cntx){
		Log.d(logTag, "Downloading external data");
		
		boolean netStatus = false;
	    ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	        netStatus = true;
	    else netStatus = false;
		
		if(netStatus) {
			String data = fetchText("http://data.resources.example/api/weather_icons/resources.json");
			// Responses of 40 characters or fewer are not parsed, which also covers the empty
			// string fetchText returns on failure.
			if(data.length() > 40) {
				Log.d(logTag, "Downloaded data lenght " + data.length());
			   	try {
					resourceData = new JSONObject(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}
	
	/**
	 * Receives the category and zero-based tile index when a tile built by buildCategoryView is
	 * tapped.
	 */
	public abstract class ResourceSelectionListener {
		public abstract void onResourceSelected(String category, int posstionId);
	}
	 
	/**
	 * Never returns null. A missing catalogue or a category key that is absent or not an array
	 * both give an empty array.
	 */
	private JSONArray getResourceArray (String category) {
		JSONArray resourceArray;
		if(resourceData != null){
			try {
				resourceArray = resourceData.getJSONArray(category);
			} catch(Exception e) {
				// returning empty array
				resourceArray = new JSONArray();
			} 
		} else {
			// returning empty array
			resourceArray = new JSONArray();
		}
		
		return resourceArray;
	}
	
	/**
	 * Resolves the name at resourceId to icons/<category>/<name>.png under the files directory and
	 * downloads it there if absent. It returns null when the index is out of range, the name is
	 * empty, the path leaves the category directory, or the download or decode fails.
	 */
	public final Bitmap loadIcon(Context context, int resourceId, String category){
		Log.d(logTag, "Requesting icon for "+category+"("+resourceId+")");
		Bitmap mIcon = null;
		JSONArray resourceArray = getResourceArray(category);
		
		// A negative resourceId passes this check, but getString then throws and the catch returns
		// null.
		if(resourceArray.length() > 0 && resourceId < resourceArray.length()) {
			try {
				String iconPath = resourceArray.getString(resourceId);
				if(iconPath != null && iconPath.length() > 0) {
					File iconDir = new File(context.getFilesDir() + "/icons/"+category+"/");
					
					File icoFile = new File(context.getFilesDir() + "/icons/"+category+"/" + iconPath + ".png");
					// Checked before mkdirs, so a name that resolves outside the category
					// directory creates nothing on disk.
					if(!isWithin(iconDir, icoFile))
						return null;
					if(!iconDir.exists())
						iconDir.mkdirs();
					if(icoFile.exists()) {
						Log.d(logTag, "Icon on disk! "+icoFile.getAbsolutePath());
						mIcon = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
					} else {
						downloadFile("http://data.resources.example/api/weather_icons/" + category + "/" + iconPath + ".png", context.getFilesDir() + "/icons/"+category+"/", iconPath+".png");
						// downloadFile does not report failure, so the file's existence is the
						// only success signal.
						if(icoFile.exists()) {
							Log.d(logTag, "Icon downloaded!");
							mIcon = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
						} else {
							Log.d(logTag, "There is no icon! Ooops!");
						}
					}
				}			
			} catch (Exception e){}
		}
		
		return mIcon;
	}
	
	/**
	 * Returns the raw catalogue name for the position, or null when the index is out of range or
	 * not a string.
	 */
	public final String getIconName(int resourceId, String category){
		String path = null;
		JSONArray resourceArray = getResourceArray(category);
		
		if(resourceArray.length() > 0 && resourceId < resourceArray.length()) {
			try{path = resourceArray.getString(resourceId);}catch (Exception e){}
		}
		
		return path;
	}

	/**
	 * Must be called where a dialog can be shown. It returns the set name at once, even while the
	 * background download is still running, so callers can get the name before all images exist.
	 * The set counts as cached only if widget_01.png exists.
	 */
	public final String prepareWidgetIcons(Context context, int resourceId, String category){
		String ret = null;
		JSONArray resourceArray = getResourceArray(category);
		
		if(resourceArray.length() > 0 && resourceId < resourceArray.length()) {
			try {
				final String iconPath = resourceArray.getString(resourceId);
				// The set name doubles as a directory under weathericons, the same layout
				// loadWidgetIcon reads with its category argument.
				final File iconDir = new File(context.getFilesDir() + "/weathericons/"+iconPath+"/");

				final File icoFile = new File(context.getFilesDir() + "/weathericons/"+iconPath+"/widget_01.png");
				// The check is against the weathericons root, not the set directory, because each
				// set has its own subdirectory.
				if(!isWithin(new File(context.getFilesDir(), "weathericons"), icoFile))
					return null;
				if(!iconDir.exists())
					iconDir.mkdirs();
				if(icoFile.exists()) {
					ret = iconPath;
					Log.d(logTag, "Opening file "+icoFile.getAbsolutePath());
				} else {
					progressDialog =  new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Requesting Remote Resources Cloud...");
					progressDialog.setCancelable(false);
					
					// Download all widget icons in the background once the dialog is visible
					progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			            @Override
			            public void onShow(DialogInterface dialog) {
			                new Thread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	// Single digits are zero-padded to match the stored names, so
			                    	// 1 becomes widget_01.png and 50 stays widget_50.png.
			                    	int elem[] = {1,2,3,4,9,10,11,13,50};
			        				for(int  i = 0; i < 9; i++){
			        					String el = elem[i] + "";
			        					if(elem[i] < 10)
			        						el = "0" + elem[i] + "";
			        					
			        					String fileUrl = "http://data.resources.example/api/weather_icons/weathericons/"+iconPath+"/widget_"+el+".png";
			        					Log.d(logTag, "Downloading file "+fileUrl);
			        					downloadFile(fileUrl, iconDir.getAbsolutePath(), "widget_"+el+".png");
			        				}
			        				// Runs after all nine downloads, whether or not each one
			        				// succeeded.
			        				dismissProgress();
			                    }
			                }).start();
			            }
			        });	
					progressDialog.show();	
					ret = iconPath;
				}
			} catch (Exception e){}
		}
		
		return ret;
	}
	
	/**
	 * Works like prepareWidgetIcons but for flip-clock sets under flipclock/<name>/. It treats
	 * flip1.png as the marker that the set is already present.
	 */
	public final String prepareFlipClockIcons(Context context, int resourceId, String category){
		String ret = null;
		JSONArray resourceArray = getResourceArray(category);
		
		if(resourceArray.length() > 0 && resourceId < resourceArray.length()) {
			try {
				final String iconPath = resourceArray.getString(resourceId);
				final File iconDir = new File(context.getFilesDir() + "/flipclock/"+iconPath+"/");

				final File icoFile = new File(context.getFilesDir() + "/flipclock/"+iconPath+"/flip1.png");
				if(!isWithin(new File(context.getFilesDir(), "flipclock"), icoFile))
					return null;
				if(!iconDir.exists())
					iconDir.mkdirs();
				if(icoFile.exists()) {
					ret = iconPath;
					Log.d(logTag, "Opening file "+icoFile.getAbsolutePath());
				} else {
					progressDialog =  new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Requesting Remote Resources Cloud...");
					progressDialog.setCancelable(false);
					
					// Download all flip clock frames in the background once the dialog is visible
					progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			            @Override
			            public void onShow(DialogInterface dialog) {
			                new Thread(new Runnable() {
			                    @Override
			                    public void run() {
								// Frame numbers are not padded: frames flip0.png through
								// flip59.png, then flip_pad.png, 61 requests in all.
								for(int  i = 0; i < 60; i++){
									String fileUrl = "http://data.resources.example/api/weather_icons/flipclock/"+iconPath+"/flip"+i+".png";
									Log.d(logTag, "Downloading file "+fileUrl);
									downloadFile(fileUrl, iconDir.getAbsolutePath(), "flip"+i+".png");
			        			}
		        				String fileUrl = "http://data.resources.example/api/weather_icons/flipclock/"+iconPath+"/flip_pad.png";
		        				Log.d(logTag, "Downloading file "+fileUrl);
		        				downloadFile(fileUrl, iconDir.getAbsolutePath(), "flip_pad.png");

			        				dismissProgress();
			                    }
			                }).start();
			            }
			        });	
					progressDialog.show();	
					ret = iconPath;
				}
			} catch (Exception e){}
		}
		
		return ret;
	}

	public final void dismissProgress() {
		if(progressDialog != null)
			progressDialog.dismiss(); 
	}

	/**
	 * The category argument is a set directory name, such as the value prepareWidgetIcons returns.
	 * It pads resourceId as the downloads do, so 9 reads widget_09.png and 13 reads widget_13.png.
	 */
	public final Bitmap loadWidgetIcon(Context context, int resourceId, String category){
		Bitmap ret = null;
			final  File icoFile;
			if(resourceId < 10)
				icoFile = new File(context.getFilesDir() + "/weathericons/"+category+"/widget_0" + resourceId + ".png");
			else
				icoFile = new File(context.getFilesDir() + "/weathericons/"+category+"/widget_" + resourceId + ".png");

			if(icoFile.exists()) {
				ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
				} else {
				// When the requested icon is missing, the whole set of nine is fetched on the
				// calling thread before decoding. decodeFile then yields null if that icon still
				// does not exist.
				int elem[] = {1,2,3,4,9,10,11,13,50};
				for(int  i = 0; i < 9; i++){
					String el = elem[i] + "";
					if(elem[i] < 10)
						el = "0" + elem[i] + "";
					
					String fileUrl = "http://data.resources.example/api/weather_icons/weathericons/"+category+"/widget_"+el+".png";
					Log.d(logTag, "Downloading file "+fileUrl);
					downloadFile(fileUrl, context.getFilesDir() + "/weathericons/"+category+"/", "widget_"+el+".png");
				}
				ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
			}
		
		return ret;
	}

	/**
	 * Reads flip<resourceId>.png without padding, so 5 maps to flip5.png. If that frame is
	 * missing, only that one frame is downloaded.
	 */
	public final Bitmap loadFlipFrame(Context context, int resourceId ,String category){
		Bitmap ret = null;
		final File icoFile;
		icoFile = new File(context.getFilesDir() + "/flipclock/"+category+"/flip" + resourceId + ".png");
		if(icoFile.exists()) {
			ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
		} else {
			String el = "flip" + resourceId + ".png";
			
			String fileUrl = "http://data.resources.example/api/weather_icons/flipclock/"+category+"/"+el;
			Log.d(logTag, "Downloading file "+fileUrl);
			downloadFile(fileUrl, context.getFilesDir() + "/flipclock/"+category+"/", el);
			ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
		}
		
		return ret;
	}
	/**
	 * The same cache-or-download step as loadFlipFrame, for the single flip_pad.png of a set.
	 */
	public final Bitmap loadFlipPad(Context context, String category){
		Bitmap ret = null;
		final File icoFile;
		icoFile = new File(context.getFilesDir() + "/flipclock/"+category+"/flip_pad.png");
		if(icoFile.exists()) {
			ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
		} else {
			String fileUrl = "http://data.resources.example/api/weather_icons/flipclock/"+category+"/flip_pad.png";
			Log.d(logTag, "Downloading file "+fileUrl);
			downloadFile(fileUrl, context.getFilesDir() + "/flipclock/"+category+"/", "flip_pad.png");
			ret = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
		}
		
		return ret;
	}
	/**
	 * Builds an opaque color from the r, g and b fields of flipclock_colors.<category>. It returns
	 * 0 (fully transparent) when the catalogue is not loaded or any field is missing.
	 */
	public final int getFlipColor(String category) {
		int ret = 0;
		
		try {
			JSONObject colors  = resourceData.getJSONObject("flipclock_colors");
			ret = Color.argb(255, colors.getJSONObject(category).getInt("r"), colors.getJSONObject(category).getInt("g"), colors.getJSONObject(category).getInt("b"));
		} catch(Exception e) {e.printStackTrace();}
		return ret;
	}
	
	/**
	 * Returns the background color from br, bg and bb first, and the foreground color from fr, fg
	 * and fb second. Any missing data falls back to black on white.
	 */
	public final int[] getBackgroundColors(String category) {
		int[] ret = null;
		
		try {
			JSONObject colors  = resourceData.getJSONObject("background_colors");
			ret = new int[]{
					Color.argb(255, colors.getJSONObject(category).getInt("br"), colors.getJSONObject(category).getInt("bg"), colors.getJSONObject(category).getInt("bb")),
					Color.argb(255, colors.getJSONObject(category).getInt("fr"), colors.getJSONObject(category).getInt("fg"), colors.getJSONObject(category).getInt("fb"))
					};
		} catch(Exception e) {
			e.printStackTrace();
			ret = new int[]{Color.BLACK, Color.WHITE};
		}
		
		return ret;
	}
	
	/**
	 * Each background lives in its own directory named after it, as backgrounds/<name>/<name>.jpg.
	 * Failures return null, as in loadIcon.
	 */
	public final Bitmap loadBackground(Context context, int resourceId, String category){
		Bitmap mIcon = null;
		JSONArray resourceArray = getResourceArray(category);
		
		if(resourceArray.length() > 0 && resourceId < resourceArray.length()) {
			try {
				String iconPath = resourceArray.getString(resourceId);
				if(iconPath != null && iconPath.length() > 0) {
					File iconDir = new File(context.getFilesDir() + "/backgrounds/"+iconPath+"/");
					
					File icoFile = new File(context.getFilesDir() + "/backgrounds/"+iconPath+"/" + iconPath + ".jpg");
					if(!isWithin(new File(context.getFilesDir(), "backgrounds"), icoFile))
						return null;
					if(!iconDir.exists())
						iconDir.mkdirs();
					if(icoFile.exists()) {
						Log.d(logTag, "Opening file "+icoFile.getAbsolutePath());
						mIcon = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
					} else {
						String fileUrl = "http://data.resources.example/api/weather_icons/backgrounds/"+iconPath+"/" + iconPath + ".jpg";
						String saveDir = context.getFilesDir() + "/backgrounds/"+iconPath+"/";
						Log.d(logTag, "Downloading file "+fileUrl+" and stroring in "+saveDir);
						downloadFile(fileUrl, saveDir, iconPath+".jpg");
						if(icoFile.exists()) {
							Log.d(logTag, "Opening file "+icoFile.getAbsolutePath());
							mIcon = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
						}
					}
				}			
			} catch (Exception e){}
		}
		
		return mIcon;
	}
	
	/**
	 * Reads only what is already on disk and never downloads, so it needs no catalogue and returns
	 * null for an uncached id.
	 */
	public static Drawable loadBackgroundDrawable(Context context, String id){
		Drawable mIcon = null;
	
			File icoFile = new File(context.getFilesDir() + "/backgrounds/"+id+"/" + id + ".jpg");
			if(icoFile.exists()) {
				Log.d(logTag, "Opening file "+icoFile.getAbsolutePath());
				Bitmap back = BitmapFactory.decodeFile(icoFile.getAbsolutePath());
				// Scale the background to the screen size
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Stretches to the exact screen size, so the image's aspect ratio is not kept.
				back = Bitmap.createScaledBitmap(back, dm.widthPixels, dm.heightPixels, true);
				mIcon = new BitmapDrawable(back);
			}		
		return mIcon;
	}
	
	/**
	 * The context must be an Activity because of the casts below. Tiles are added on the UI
	 * thread, so the returned view may still be empty when called from another thread.
	 */
	public final HorizontalScrollView buildCategoryView(final Context context, final String category, final ResourceSelectionListener listener){
		Log.d(logTag, "Downloading category " + category);
		final HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dpToPx(context, 120)));
		final LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 120)));
		row.setOrientation(LinearLayout.HORIZONTAL);
		
			try {
				final JSONArray resources = getResourceArray(category);
				// getResourceArray never returns null, so an empty category yields an empty row
				// rather than this else branch.
				if(resources != null) {
					((Activity) context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Log.d(logTag, "Resources found!");
							for (int i=0; i<resources.length(); i++) {
								Log.d(logTag, "Resource square at "+i);
								final ImageView sq = new ImageView(context);
								sq.setLayoutParams(new ViewGroup.LayoutParams(dpToPx(context, 69), dpToPx(context, 110)));
								sq.setAdjustViewBounds(true);
								final int position = i;
								sq.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										listener.onResourceSelected(category, position);
									}});
								// Icons not on disk yet download off the UI thread
								new Thread(new Runnable() {
									@Override
									public void run() {
										final Bitmap icon = loadIcon(context, position, category);
										((Activity) context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												sq.setImageBitmap(icon);
											}});
									}}).start();
								row.addView(sq);
							}
							scroll.addView(row);
						}
					});	
				} else {
					Log.d(logTag, "Ooops! There is now resources :/.");
					}
			} catch(Exception e) {e.printStackTrace();}
		
	
		return scroll;
	}
}
