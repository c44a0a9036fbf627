/*
 * Wraps an Android TextToSpeech engine and links it to two on/off list preferences. When the
 * engine reports ready in onInit, it attaches the stored progress listener, applies the default
 * locale and writes the on/off values into both preferences. speak works only after that, and
 * destroy detaches the listener and shuts the engine down.
 */
package gerald0921.utility.itranslation;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener {
	
	private TextToSpeech tts;
    private static final String TAG = "SpeakerTts";
	/**
	 * Only onInit sets this; until it is true, speak drops text without any signal.
	 */
	private boolean ready = false;

    private boolean allowed = false;
    private Locale mDefault = Locale.US;
    
    MyListPreference mFromPref = null;
    MyListPreference mToPref = null;
    String mFromOnOff = null;
    String mToOnOff = null;
    UtteranceProgressListener mlistener = null;

    public boolean isAllowed(){
        return allowed;
    }

    public void allow(boolean allowed){
        this.allowed = allowed;
    }

    public Speaker(Context context, MyListPreference fromPref, MyListPreference toPref, 
    		Locale aDefault, String fromOnOff, String toOnOff, UtteranceProgressListener aListener){
    	this.mFromPref = fromPref;
    	this.mToPref = toPref;
    	this.mDefault = aDefault;
        // The engine calls onInit asynchronously, so every field onInit reads is set before it
        // returns; mFromOnOff and mToOnOff are assigned after this line, so onInit relies on the
        // callback arriving later.
        tts = new TextToSpeech(context,this);
    	this.mFromOnOff = fromOnOff;
    	this.mToOnOff = toOnOff;
		this.mlistener = aListener;
    }
    
    @Override
    public void onInit(int status) {
    	// These defaults reach the preferences when init fails.
    	String fromValue = "off";
    	String toValue = "off";
    	Log.d( TAG, "onInit: status:" + status );

        if(status == TextToSpeech.SUCCESS){
			tts.setOnUtteranceProgressListener(mlistener);
            tts.setLanguage(mDefault);
            ready = true;
            // Only a case-insensitive "on" maps to "on"; anything else, including failure to init,
            // stores "off". A null mFromOnOff or mToOnOff throws here.
            fromValue = mFromOnOff.compareToIgnoreCase("on") == 0 ? "on" : "off";
            toValue = mToOnOff.compareToIgnoreCase("on") == 0 ? "on" : "off";
        } else
            ready = false;


        // Both preferences must be present; if either is null, neither is updated.
        if (null != mFromPref && null != mToPref){
        	mFromPref.setValue(fromValue);
	    	// The summary is refreshed from the entry label that matches the value just set.
	    	mFromPref.setSummary(mFromPref.getEntry());
	    	mToPref.setValue(toValue);
	    	mToPref.setSummary(mToPref.getEntry());
	    	
        } else {
        	Log.e(TAG, " mFromPref or mToPref is null! ");
        }
    }

    public void speak(String text, boolean flush, String tag){
    	if(ready){
            //Speech parameters
            HashMap<String, String> hash = new HashMap<String, String>();
            // The stream goes in as a string, so speech plays on the notification stream.
            hash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION) );
            // The tag becomes the utterance id that the progress listener callbacks receive.
            hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, tag);
            // flush drops pending speech, otherwise the text is queued.
            tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, hash);
        }
    }

    public void pause(int duration){
        // Unlike speak, this does not check ready; the duration in milliseconds is queued after
        // pending speech.
        tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
    }

    public void destroy(){
    	// The listener is cleared before shutdown so no callbacks reach it afterwards.
    	tts.setOnUtteranceProgressListener(null);
        tts.shutdown();
    }

	public boolean isSpeaking() {
		
		return tts.isSpeaking();
	}

	public int stop() {
		return tts.stop();
	}

	/**
	 * Returns the engine's language availability code.
	 */
	public int setLanguage(Locale lang) {
		return tts.setLanguage(lang);
	}

	public void setOnUtteranceProgressListener(UtteranceProgressListener aListener) {
		// Only stores the listener; it reaches the engine only when onInit runs afterwards.
		mlistener = aListener;
	}
}
