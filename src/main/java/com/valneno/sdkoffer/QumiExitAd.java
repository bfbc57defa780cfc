/*
 * Shows a dialog holding one centred ad image, rotating through a cached JSON array of pictures.
 * showAd reads the array and the last shown index from two SA stores, picks the current entry
 * through Qmmt.getptoshownum and schedules background downloads of the next two entries. It loads
 * the current image from a local file cache via getBitmapFromLocal. The dialog is shown by posting
 * a Runnable to the Handler, and the stored index advances by one per call. If the current image
 * is not cached yet, popReady is cleared and a download is scheduled instead.
 */
package com.valneno.sdkoffer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalsarix.kdy.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QumiExitAd extends Dialog {
	Handler mHandler = new Handler();

	private RelativeLayout container;
	private ImageView mimage1;
	/**
	 * Static, so every instance shares the value taken from QuMiConnect.displayAdURLParams at the
	 * most recent construction.
	 */
	private static String popUpAdURLParams;
	private Context mctx;
	/**
	 * Set once in the constructor: external storage when mounted, otherwise the app files
	 * directory. getBitmapFromLocal repeats the same choice itself rather than reading this field.
	 */
	private String filesavepath = "";
	private Button btn1, btn2, btn3;
	private Dialog alertDialog;

	/**
	 * Cache directory relative to the storage root; the leading and trailing slashes let it be
	 * joined directly to the root path and a file name.
	 */
	private static String TEMP_STORGE_PATH_DIR = "/qumi/";
	/**
	 * Rewritten on every image lookup to the directory plus the last URL path segment.
	 */
	private String TEMP_STORGE_PATH_FILE = null;

	public QumiExitAd(Context context) {
		super(context);
		mctx = context;
		container = new RelativeLayout(mctx);
		mimage1 = new ImageView(mctx);
		btn1 = new Button(mctx);
		btn2 = new Button(mctx);
		btn3 = new Button(mctx);
		popUpAdURLParams = QuMiConnect.displayAdURLParams;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filesavepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			filesavepath = mctx.getFilesDir().getPath();
		}
	}

	/**
	 * mHandler was bound to the Looper of the thread that constructed this object, so the dialog
	 * is shown on that thread after this method returns.
	 */
	public void showAd(Context context, QMExitListener exitListener) {
		mctx = context;
		
		// The old container is emptied and replaced with a fresh one on the new context, so the
		// image view can be added without already having a parent.
		if (container != null) {
			container.removeAllViews();
			container = new RelativeLayout(mctx);
		} else {
			container = new RelativeLayout(mctx);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				-2, -2);
		DisplayMetrics dm = new DisplayMetrics();
		dm = mctx.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int ttemp;
		// Width and height are swapped in landscape so that screenWidth is always the shorter
		// side. For example, 1280x720 becomes 720x1280, giving a 504 by 896 size at seven tenths.
		if (screenWidth > screenHeight) {
			ttemp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = ttemp;
		}
		params = new RelativeLayout.LayoutParams(screenWidth * 7 / 10,
				screenHeight * 7 / 10);
		// The image is a fixed 400 by 400 pixels, centred in the container.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				400, 400);
			    imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			    // This icon shows only when there is no cached array; otherwise the view is
			    // replaced below.
			    mimage1.setImageResource(R.drawable.icon);
		
		                  SA adcache2=new SA(mctx,"qupoptuarray");
                             String tempStr=adcache2.getValue("previousarr");
                             SA adcache3=new SA(mctx,"qupoptu");
                             int lastsh2=adcache3.getInt("previous");
                             int lastshow=0;
                             String image_url = null;
                             String image_url2;
                             String image_url3;
                            
                             // Without a cached array no rotation happens: the icon is shown and
                             // the stored index is set to 1.
                             if(tempStr!=null){
                            	 JSONArray mobj3;
                              try {
                                  mobj3 = new JSONArray(tempStr);
                                  // Wraps a stored index that has run past the array once; with 5
                                  // pictures, a stored 6 becomes 1.
                                  if(lastsh2>=mobj3.length()){
                                      lastsh2=lastsh2-mobj3.length();
                                  }
                                  // The current entry and the next two are each found by calling
                                  // getptoshownum starting one past the previous result. A result
                                  // of -1 for the current entry falls back to the wrapped stored
                                  // index.
                                  lastshow=Qmmt.getptoshownum(mctx,mobj3, lastsh2);
                                  int nexttoshownum=Qmmt.getptoshownum(mctx,mobj3, lastshow+1);
                                  int thirdtoshownum=Qmmt.getptoshownum(mctx,mobj3, nexttoshownum+1);
                                  JSONObject nextPicture = (JSONObject) mobj3.get(nexttoshownum);
                                  image_url2 = nextPicture.getString("picture_url");
                                  JSONObject thirdPicture = (JSONObject) mobj3.get(thirdtoshownum);
                                  image_url3 = thirdPicture.getString("picture_url");
                                  
                                   // 预先下载后面两张广告图片
                                   Timer timercd = new Timer();  
                                   // The two follow-up downloads run one and two seconds later on
                                   // their own Timer threads, and each cancels its timer after one
                                   // run so the thread ends.
                                   timercd.schedule(new TimerTask(){  
                                        public void run()   
                                         {   
                                             Qmmt.downimg(mctx, image_url2);
                                             timercd.cancel();
                                    }   
                                 }, 1*1000);
                                   Timer timercde = new Timer();  
                                   timercde.schedule(new TimerTask(){  
                                        public void run()   
                                         {   
                                             Qmmt.downimg(mctx, image_url3);
                                             timercde.cancel();
                                    }   
                                 }, 2*1000);
                                   
                                   if(lastshow==-1){
                                	   lastshow=lastsh2;
                                   }
                                  JSONObject picture = (JSONObject) mobj3.get(lastshow);
                                  
                                   image_url  = picture.getString("picture_url");
                             } catch (JSONException e) {
                                  e.printStackTrace();
                             }
                    
                    // A new ImageView replaces the earlier one, so the view added to the container
                    // is fresh on each call.
                    mimage1 = new ImageView(mctx);
			    
		Bitmap bitmapImage = getBitmapFromLocal(image_url);
			    final String mur=image_url;
		         // When the current image is not cached, popReady is set false and the file is
		         // fetched one second later. The ImageView still receives the null bitmap and
		         // shows nothing this time.
		         if(bitmapImage==null){
		             // 本地没有图片时稍后下载
		             QuMiConnect.popReady=false;
		             Timer timercdes = new Timer();  
                     timercdes.schedule(new TimerTask(){  
                          public void run()   
                           {   
                               Qmmt.downimg(mctx, mur);
                               timercdes.cancel();
                      }   
                   }, 1*1000);
		         }		    
		         mimage1.setImageBitmap(bitmapImage);
		         
                             }
		mimage1.setId(1789535535);
		container.addView(mimage1, imageParams);
		

		// This call targets this dialog's own window, while the ad content goes into a separate
		// AlertDialog built on the container.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog = new AlertDialog.Builder(mctx).setView(container)
				.create();
		
		 // Showing is posted rather than done directly, so it happens after showAd returns, on the
		 // Handler's thread.
		 mHandler.post(mUpdateResults);
		 // The stored index is one past the entry just shown, so the next call starts from the
		 // following picture; showing entry 2 stores 3.
		 lastshow++;
		 adcache3.putInt("previous",lastshow);

	}

	 
/**
 * Maps the URL to a file under the qumi directory named by the URL's last path segment, so a URL
 * ending in /p7.jpg maps to /qumi/p7.jpg under the storage root. It decodes that file if present.
 * Any failure, including a malformed or null URL, returns null.
 */
private Bitmap getBitmapFromLocal(String image_url) {
    Bitmap bitmap=null;
    try{
        URL downloadURL = new URL(image_url);
        String[] urlArr = downloadURL.toString().split("/");
        // 本地缓存文件名取自URL的最后一段
        TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
                + urlArr[urlArr.length - 1];
        {
            String mfilepath;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                mfilepath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + TEMP_STORGE_PATH_FILE;
            } else {
                mfilepath = mctx.getFilesDir().getPath() + TEMP_STORGE_PATH_FILE;
            }
            File tmpFile = new File(mfilepath);
                // When the file is missing, the directory is created so a later download has
                // somewhere to write. The check that follows still finds no file, so null is
                // returned.
                if (!tmpFile.exists()) {
                    File filetocr;
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        filetocr = new File(
                                Environment.getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + TEMP_STORGE_PATH_DIR);
                    } else {
                        filetocr = new File(mctx.getFilesDir().getPath(),
                                "/qumi");
                    }
                    filetocr.mkdirs();
                }

                if (tmpFile.exists()) {
                    FileInputStream fis = new FileInputStream(tmpFile);
                    // decodeStream returns null for data it cannot decode, so a corrupt cache file
                    // behaves like a missing one.
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                } else {
                    bitmap = null;
                }
            }

    } catch (Exception e) {
    }
    return bitmap;
}

	/**
	 * Posted by showAd; it only shows the AlertDialog built there, so it must not run before
	 * showAd has assigned alertDialog.
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
        public void run() {
			updateResultsInUi();
		}
	};

	protected void updateResultsInUi() {
		alertDialog.show();
	}

}
