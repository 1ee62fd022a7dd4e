package org.evrero;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Text to speech component.
 */
public final class Speaker implements TextToSpeech.OnInitListener {

	// Storage
	private Context context;
	private String message = "";

	// TTS
	private TextToSpeech tts;

	

/**
 * On Init listener.
 */
public void onInit(final int status) {
	SharedPreferences settings = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
	boolean enable_speech = settings.getBoolean("speech_enabled", false);
	// Speech runs only when speech_enabled is set (off by default) and the engine initialized;
	// otherwise the message is dropped. The engine is shut down once it has spoken, or at once.
	if (enable_speech && status == TextToSpeech.SUCCESS)
	{
		new Thread(new Runnable() {
			public void run() {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.US);
					Log.d(context.getPackageName(), "TTS speaking " + message);
					// Polls once a second until current speech ends; an interrupt stops waiting
					// early. QUEUE_FLUSH then discards anything still queued.
					while(tts.isSpeaking())
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e) { break; }
					}
					tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						public void onStart(String utteranceId) {}
						public void onDone(String utteranceId) { tts.shutdown(); }
						public void onError(String utteranceId) { tts.shutdown(); }
					});
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, message);
					tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
				}
				else
				{
					Log.d(context.getPackageName(), "TTS not available");
				}
			}
		}).start();
	}
	else tts.shutdown();
}
	
	/**
	 * Start text to speech.
	 */
	Speaker(Context context, String message) {
		this.context = context;
		this.message = message;
		this.tts = new TextToSpeech(this.context, this);
	}
}
