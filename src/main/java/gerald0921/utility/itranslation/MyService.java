/*
 * Runs as a foreground service that watches the clipboard and turns new text clips into
 * translation requests. onStartCommand registers a clipboard listener. The listener drops non-text
 * clips, blank clips, and repeats of the same text and settings within one second, then hands the
 * text to a background task. For the yahoo method, that task looks the word up in bundled XML
 * assets, then in a cached dictionary preference, then on a fetched web page; for the google
 * method, it builds a Google Translate URL. Results go to the first client Messenger registered
 * through the binder from onBind.
 */
package gerald0921.utility.itranslation;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyService extends Service {
  public static String TAG = "itrans1111";
  static final int MSG_REGISTER_CLIENT = 1;
  static final int MSG_UNREGISTER_CLIENT = 2;
  static final int MSG_TRANSLATED_RESULT = 3;
  static final int MSG_GOOGLE_TRANSLATED_URL = 4;
  static final String TRANSLATED_URL = "TRANSLATED_URL";

  /**
   * Set true in onStartCommand and false in onDestroy; it is static so other code can see whether
   * the service is running.
   */
  static boolean g_Status = false;
  /**
   * The clipboard listener only queries while this is nonzero.
   */
  static int g_Query = 1;
  /**
   * Static time of the last accepted clip, used for the one-second repeat window.
   */
  static Time mlastQueryTime = null;
  /**
   * Sent as errcode in the result bundle; ipcToUI adds an errdesc string only for the two negative
   * codes.
   */
  public static final int RET_SUCCESS = 0;
  public static final int RET_NOT_FOUND = -1;
  public static final int RET_NETWORK_ERROR = -2;

  /**
   * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
   */
  public static MyService g_MyService = null;
  /**
   * Last accepted clip text, and the concatenation trans_method+lang_from+lang_to in force at that
   * time; both start empty, so the first clip is never suppressed.
   */
  public String mCache = "", mCurrentConfig = "";
  /**
   * Number of counted Yahoo queries covered by each failure-ratio report.
   */
  static int MAX_COUNT = 50;
  static int MAX_AD_COUNT = 1;
  /**
   * Copy-on-write lets the handler add or remove clients while the background task reads index 0
   * without locking; results are only ever sent to index 0.
   */
  CopyOnWriteArrayList<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();
  /**
   * Clients reach IncomingHandler through this Messenger's binder, returned from onBind.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "Service onStartCommand");
    Log.d(TAG, "Service Reached");
    g_Status = true;
    ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // onStartCommand can run many times, so the listener is created and registered only once.
    if(listener == null)
    {
      listener = new PrimaryClipChangedListener();
      cb.addPrimaryClipChangedListener(listener);
    }
    // Kept so onDestroy can unregister the listener from the same manager.
    clipboard = cb;
    // Display a notification about us starting. We put an icon in the status
    // bar.
    Notification note = new Notification(R.drawable.ic_launcher,
        getString(R.string.notification_starting), System.currentTimeMillis());
    Intent i = new Intent(this, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pi = PendingIntent.getActivity(this, 0,
        i, 0);
    note.setLatestEventInfo(this, getString(R.string.app_name),
        getString(R.string.notification_in_active), pi);
    
    note.flags |= Notification.FLAG_NO_CLEAR;
    // The FLAG_NO_CLEAR notification with id 1337 keeps the service in the foreground, and tapping
    // it reopens MainActivity.
    startForeground(1337, note);
    return START_STICKY_COMPATIBILITY;    
  }
  @Override
  public IBinder onBind(Intent intent) {
    return mMessenger.getBinder();
  }
  @Override
  public void onCreate()
  {
    Log.d(TAG, "Service onCreate");
    g_MyService = this;
  }
  @Override
  public void onDestroy()
  {
    Log.d(TAG, "Service onDestroy");
    g_MyService = null;
    stopForeground(true);
    if(listener != null)
    {
      // clipboard is assigned whenever listener is, so it is set here.
      clipboard.removePrimaryClipChangedListener(listener);
      listener = null;
    }
    if(MyPreference.explanationView != null)
    {      
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // Removes the overlay view held in MyPreference and nulls it so a later destroy does not
        // remove it twice.
        if (MyPreference.explanationView != null) {
            wm.removeView(MyPreference.explanationView);
            MyPreference.explanationView = null;
        }      
    }    
    g_Status = false;
  }
  /**
   * Packs the result into a Bundle and sends MSG_TRANSLATED_RESULT to the first client. It returns
   * explanation on success and null on any exception, such as an empty client list or a failed
   * send.
   */
  public String ipcToUI(String word, String explanation, int errcode, boolean align_right, String speak_word, String speak_explanation) {
    Log.d(TAG, "ipcToUI...");
    String errdesc;
    try {
      Bundle b = new Bundle();
      b.putString("word", word);
      b.putString("result", explanation);
      b.putString("speak_word", speak_word);
      b.putString("speak_explanation", speak_explanation);
      b.putInt("errcode", errcode);
      b.putBoolean("align_right", align_right);
      if(errcode == RET_NOT_FOUND)
      {
        errdesc = getApplicationContext().getResources().getString(R.string.RET_NOT_FOUND);
        b.putString("errdesc", errdesc);
      }
      else if(errcode == RET_NETWORK_ERROR)
      {
        errdesc = getResources().getString(R.string.RET_NETWORK_ERROR);
        b.putString("errdesc", errdesc);
      }
      Message msg = Message.obtain(null, MSG_TRANSLATED_RESULT);
      msg.setData(b);
      // get(0) throws when no client is registered; the catch below turns that into a null return.
      mClients.get(0).send(msg);
    } catch (Exception e) {
      Log.d(TAG, "exception in cache:" + e);
      e.printStackTrace();
      explanation = null;
    }
    return explanation;
  }
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_REGISTER_CLIENT:
        // replyTo is the client's Messenger; registering twice adds it twice, and unregistering
        // removes one matching entry.
        mClients.add(msg.replyTo);
        Log.d(TAG,"register client");
        break;
      case MSG_UNREGISTER_CLIENT:
        mClients.remove(msg.replyTo);
        Log.d(TAG,"unregister client");
        break;
      default:
        // Any other message code falls through to the base Handler.
        super.handleMessage(msg);
      }
    }
  }
  class PrimaryClipChangedListener implements
      ClipboardManager.OnPrimaryClipChangedListener {
    @Override
    public void onPrimaryClipChanged() {
      String pasteData;
      SharedPreferences app_setting = getSharedPreferences(MyPreference.getDefaultSharedPreferencesName(MyService.this), MODE_PRIVATE);

      if(g_Query == 0)
      {
        //do not query if the flag is disabled.
        Log.d(TAG, "g_Query 0");
      }
      else
      {
        Log.d(TAG, "copyclip reached");
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
        Log.d(TAG, "clip type:"+clipboard.getPrimaryClip().getDescription().getMimeType(0));
        // Only the first item is used, and a clip with no text is dropped before coercion.
        if(item.getText() == null)
        {
          Log.e(TAG,"current copyclip is not string");
          return;
        }
        pasteData = item.coerceToText(MyService.this).toString();
        Log.d(TAG, "pasteData:" + pasteData);
        Log.d(TAG, "mCache:"+mCache+", Myservice:"+MyService.this);
        // Blank clips stop here, which guarantees postData gets at least one non-space character.
        if(pasteData == null || pasteData.trim().isEmpty())
        {
          Log.e(TAG,"pasteData is null!!!");
          return;
        }
        if(mCache == null)
          mCache = pasteData;
        String trans_method = app_setting.getString("trans_method", "");
        String lang_from = app_setting.getString("lang_from", "");
        String lang_to = app_setting.getString("lang_to", "");
        
        Log.d(TAG,"trans_method:"+trans_method+", lang_from:"+lang_from+", lang_to:"+lang_to);
        if(mCurrentConfig == null)
        {
          mCurrentConfig = trans_method+lang_from+lang_to;
        }
        
        // On the first clip, the last-query time is set to now, so the elapsed time is zero.
        if(mlastQueryTime == null)
        {
          mlastQueryTime = new Time();
          mlastQueryTime.setToNow();
        }
        Time current = new Time();
        current.setToNow();  
        // Example: copying "Test" and then "test" 800 ms later with unchanged settings matches
        // ignoring case, and 800 <= 1000, so the second copy is ignored. After 1200 ms, or after
        // lang_to changes, it is queried.
        if(!mCache.isEmpty() && mCache.compareToIgnoreCase(pasteData) == 0 && !mCurrentConfig.isEmpty() &&
            mCurrentConfig.compareToIgnoreCase(trans_method+lang_from+lang_to) == 0 && 
            (current.toMillis(false)-mlastQueryTime.toMillis(false) <= 1000))
        { 
          //do not query within the same query data if time interval is not more than 1 second
          Log.d(TAG,"ignore the clip request!!!");
          return;
        }
        // State is updated before the task starts, so a repeat copy during a slow request is still
        // suppressed, measured from this accepted query.
        mlastQueryTime.setToNow();
        mCache = pasteData; 
        mCurrentConfig = trans_method+lang_from+lang_to; 

        // The lookup and its network access run in doInBackground, off the main thread.
        new MyAsyncTask().execute(mCache);
      }
    }
  }
  ClipboardManager clipboard = null;

  PrimaryClipChangedListener listener = null;
  /**
   * Runs postData on a background thread; onPostExecute only logs the returned text.
   */
  private class MyAsyncTask extends AsyncTask<String, Integer, String> {
    protected String doInBackground(String... params) {
      return postData(params[0]);
    }
    protected void onPostExecute(String result) {
      Log.d(TAG,"onPostExecute: "+result);
    }

    protected void onProgressUpdate(Integer... progress) {
    }
    
    /**
     * Sends the bundle as MSG_GOOGLE_TRANSLATED_URL to the first client and always returns null.
     */
    String ipcUrlToUI(Bundle param) {
      Log.d(TAG, "ipcUrlToUI...");
      try {
          Message msg = Message.obtain(null, MSG_GOOGLE_TRANSLATED_URL);
          msg.setData(param);
          mClients.get(0).send(msg);
      } catch (Exception e) {
        Log.d(TAG, "exception in cache:" + e);
        e.printStackTrace();
      }
      return null;
    }
    /**
     * Maps a one-letter prefix to the asset file whose name contains it. For example, "k" gives
     * "klm.xml" and "x" gives "uvwxyz.xml". Digits or other characters give null, which skips the
     * asset lookup.
     */
    String getXmlFile(String prefix)
    {
      String[] xmlfiles = new String[] { "ab", "cd", "ef", "ghij", "klm", "no", "pqr", "st", "uvwxyz"};
      int index = 0;
      Log.d(TAG,"prefix:"+ prefix);
      for(index = 0 ; index < xmlfiles.length ; index++)
      {
        if(xmlfiles[index].indexOf(prefix, 0) != -1)
        {
          Log.d(TAG,"match file:"+xmlfiles[index]);
          return xmlfiles[index] + ".xml";
        }
      }
      return null;
    }    
    /**
     * Scans for string elements whose name attribute equals word, ignoring case, and returns the
     * next TEXT event. For example, word "Apple" with <string name="apple">fruit</string> returns
     * "fruit". It returns null when nothing matches or parsing fails.
     */
    public String parse(InputStream is, String word) {
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        try {
          factory = XmlPullParserFactory.newInstance();
          factory.setNamespaceAware(true);
          parser = factory.newPullParser();

          parser.setInput(is, null);
          int eventType = parser.getEventType();
          boolean bMatch = false;
          while (eventType != XmlPullParser.END_DOCUMENT) {
              // getName is null for TEXT events, but it is only dereferenced under START_TAG.
              String tagname = parser.getName();
              switch (eventType) {
                  case XmlPullParser.START_TAG:                    
                      if (tagname.equalsIgnoreCase("string")) {
                        String name = parser.getAttributeValue(null, "name");
                        if(name.compareToIgnoreCase(word) == 0) {
                          bMatch = true;
                        }
                      }
                      break;
                  case XmlPullParser.TEXT:
                      if(bMatch)
                      {
                        Log.d(TAG,"text:"+parser.getText());
                        return parser.getText();
                      }
                      break;
              }
              

              eventType = parser.next();
          }
      } catch (XmlPullParserException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return null;
    }

    public String postData(String word) {
      String ret = null;
      SharedPreferences dictionary = getSharedPreferences("dictonary", MODE_PRIVATE);  
      SharedPreferences app_setting = getSharedPreferences(MyPreference.getDefaultSharedPreferencesName(MyService.this), MODE_PRIVATE);
      Log.d(TAG,"trans_method:"+app_setting.getString("trans_method", ""));
      // ad_count is incremented on every query, whatever the method; -1 means absent, and the
      // first stored value is 1.
      long ad_count = app_setting.getLong("ad_count", -1);
      if(ad_count == -1)
      {
        SharedPreferences.Editor editor = app_setting.edit();
        ad_count = 1;
        editor.putLong("ad_count", ad_count);        
        editor.commit();
      }
      else
      {
        SharedPreferences.Editor editor = app_setting.edit();
        editor.putLong("ad_count", ++ad_count);        
        editor.commit();
      }
      Log.d(TAG, "ad_count:"+ad_count);
      if(app_setting.getString("trans_method", "").compareToIgnoreCase("yahoo") == 0)
      {
        long count = app_setting.getLong("query_count", -1);
        // Every MAX_COUNT Yahoo queries, report failed_count (none while it holds -1) divided by
        // query_count as the failure ratio, then reset both counters.
        if(count == -1 || count == MAX_COUNT)
        {
          SharedPreferences.Editor editor = app_setting.edit();
          if(count == MAX_COUNT)
          {
            long failed_count = app_setting.getLong("failed_count", -1);
            // For example, 50 queries with failed_count 10 sends 0.2; a failed_count of -1 becomes
            // 0 through Math.max, giving 0.0.
            double fail_ratio = (double)Math.max(failed_count, 0)/count;
            final Tracker tracker = EasyTracker.getInstance(MyService.this);
            final Map<String, String> map = MapBuilder.createEvent("query_ratio_feedback", 
				       null, null, null).set(Fields.customDimension(1), String.valueOf(fail_ratio)).build();
	    		
            tracker.send(map);
            Log.d(TAG,"send tracker!!! ");
            editor = app_setting.edit();
            editor.putLong("failed_count", -1);
            editor.commit();
          }
          // The counter restarts at 1, so it runs -1, 1 … 50 and the 51st query triggers the
          // report.
          editor.putLong("query_count", 1);
          editor.commit();
				}
        else
        {
          SharedPreferences.Editor editor = app_setting.edit();
          editor.putLong("query_count", ++count);
          editor.commit();
        }
        // With no client, the lookup stops and returns null, although ad_count and query_count
        // were already incremented.
        if(mClients.size() == 0)
        {
        	Log.e(TAG,"IPC count is zero!!! ");
        	return null;
        }        
        String ret_shared = null;
        Log.d(TAG, "before word("+ word + ")");
        word = word.trim();
        Log.d(TAG, "after word("+ word + ")");
        // The listener ignores blank clips, so the trimmed text keeps at least one character.
        String fileName = getXmlFile(word.toLowerCase().substring(0, 1));
        
        if(fileName != null)
        {
          try {            
            InputStream is = getAssets().open(fileName);

            ret = parse(is, word);
            is.close();
            if(ret != null)
            {
              Log.d(TAG,"found in asset!!!");
              // ret becomes the asset text, or null if the send to the client failed.
              ret = ipcToUI(word, ret, RET_SUCCESS, false,"","");
              return ret;
            }            
          } catch (IOException e) {
            Log.e(TAG,"parse error!!!:"+e.getMessage());
            e.printStackTrace();
          }
        }
        // Any asset miss counts as a failure, even when the cache or web lookup then succeeds.
        long failed_count = app_setting.getLong("failed_count", -1);
        if(failed_count == -1)
        {
          SharedPreferences.Editor editor = app_setting.edit();
          editor.putLong("failed_count", 1);
          editor.commit();
        }
        else
        {
          failed_count++;
          SharedPreferences.Editor editor = app_setting.edit();            
          editor.putLong("failed_count", failed_count);
          editor.commit();
        }

        // The "dictonary" preferences map a trimmed word to text from earlier web lookups; the
        // default "" means not cached.
        ret_shared = dictionary.getString(word, "");  
        if(ret_shared == null || ret_shared.isEmpty()) {

          // The base URL can be overridden by the dictionary_url setting. The single-argument
          // encode uses the platform default charset.
          String url = app_setting.getString("dictionary_url", "https://tw.dictionary.yahoo.com/dictionary?p=") + URLEncoder.encode(word);
          try {
            Log.d(TAG,"start request");
            Connection conn = Jsoup.connect(url).userAgent("Mozilla");            
            // Response bodies over 1,000,000 bytes are truncated by Jsoup.
            conn.maxBodySize(1000 * 1000);
            // Connection or HTTP errors from this POST reach the catch below and are reported as
            // RET_NETWORK_ERROR.
            final Document doc = conn.post();       
            Log.d(TAG,"response:"+conn.response().body().length());
            // This is an exact attribute match, so an element with class "explanation extra" is
            // not selected.
            final Element explanation = doc.select("[class=explanation]").first();
            if(explanation == null) {
              Log.e(TAG,"did not have explantion class!!!");
              // A not-found result is not cached, so copying the same word again after the
              // one-second window fetches again.
              ipcToUI(word, "", RET_NOT_FOUND, false,"","");
              return null;
            }
            else {
              Log.d(TAG,"selected:"+explanation.text());
              ipcToUI(word, explanation.text(), RET_SUCCESS, false,"","");
              ret = explanation.text();
              // Caching under the trimmed word lets later copies skip the network; ret is the
              // fetched text even if the send failed.
              SharedPreferences.Editor editor = dictionary.edit();
              editor.putString(word, ret);
              editor.commit();
            }
          } catch (Exception e) {
            Log.d(TAG,"exception:"+e);
            e.printStackTrace();
            // ret stays null here, so the task returns null.
            ipcToUI(word, "", RET_NETWORK_ERROR, false,"","");
          }         
        }
        else {
          Log.d(TAG,"found in prefence!!!");
          // The cached text is sent with RET_SUCCESS.
          ret = ipcToUI(word, ret_shared, RET_SUCCESS, false,"","");
        }        
      }
      else if(app_setting.getString("trans_method", "").compareToIgnoreCase("google") == 0)
      {        
        String url = "https://translate.google.com/";
        String lang_from = app_setting.getString("lang_from", "");
        String lang_to = app_setting.getString("lang_to", "");    
        Log.d(TAG,"lang_from:"+lang_from);
        Log.d(TAG,"lang_to:"+lang_to);
        //https://translate.google.com/#en/zh-TW/test%20123
        url+="#";
        url+=lang_from;
        url+="/";
        url+=lang_to;
        url+="/";
        url+=URLEncoder.encode(word);
        Bundle b = new Bundle();
        b.putString(TRANSLATED_URL, url);
        // The client receives the URL under TRANSLATED_URL, and ret is null.
        ret = ipcUrlToUI(b);
        
      }
      // ret is also null when trans_method is neither yahoo nor google.
      return ret;
    }
  }
}
