/*
 * Connects native code to Android's SpeechRecognizer, with one recognizer wrapper per integer
 * instance id kept in a static map. createInstance asks for RECORD_AUDIO once and caches the
 * AudioManager. It then runs initInstanceImpl on the UI thread, which replaces any earlier
 * instance for that id, checks that recognition is available, turns a two-letter language code
 * into a locale tag and reports the outcome through nutsSpeechInit. start and stop look up the id
 * and post startListening or stopListening to the UI thread. The inner listener sends status, RMS
 * levels and partial or final text back through the native callbacks.
 */
package com.calvivel.nuts.androidframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;

import java.util.ArrayList;

public class SpeechRecognition {
    private static final String TAG = "NUTS-SR";
    private static AudioManager mAudioManager;
    /**
     * Static, so the permission dialog is requested at most once per process, even if the user
     * refuses it.
     */
    private static boolean askedPermission;
    private static final int LOG = 0;
    /**
     * The music volume that a pending restore will set, or -1 when music is not muted; a start
     * while muted keeps it rather than reading the muted 0.
     */
    private static int mutedMusicVolume = -1;
    private static final SparseArray<SpeechRecognition> mapInstances = new SparseArray<>(); // All instances of this class. Key is instance id.
    /**
     * The body is empty, so every log and logInstance call in this class has no effect.
     */
    private static void log(int mInstanceId, String message) {
        // Logging is disabled.
    }

    private native static void nutsSpeechLog(int mInstanceId, String s);
    private native static void nutsSpeechInit(int mInstanceId, boolean isSupported);
    /**
     * jsonResult is null after a speech timeout or an error other than no-match; the other calls
     * pass the recognized or partial text.
     */
    private native static void nutsSpeechResult(int mInstanceId, boolean isPartial, String jsonResult);
    private native static void nutsSpeechRms(int mInstanceId, float rms);
    /**
     * Status 1 is sent when the recognizer is ready for speech; 0 is sent on any error and when a
     * live recognizer is stopped.
     */
    private native static void nutsSpeechStatus(int mInstanceId, int mStatus);

    private final int mInstanceId;
    /**
     * Holds the top hypothesis from the latest partial callback. It is cleared on start, on stop
     * and at the beginning of each onPartialResults.
     */
    private String mPartialResults;
    /**
     * Created lazily by startListening and set back to null by stopListening and destroy, so each
     * start after a stop builds a fresh recognizer.
     */
    private SpeechRecognizer mSpeechRecognizer = null;
    public String languagePreference = "en";

    /**
     * Runs on the UI thread when reached through createInstance, or on the caller's thread when
     * reached through initInstance.
     */
    private static void initInstanceImpl(int instanceId, final String lang) {
        SpeechRecognition speech = mapInstances.get(instanceId);
        if (speech != null) { // Instance already exists. Destroy the instance and proceed with new instance creation
            log(instanceId,TAG + ": createInstance: " +instanceId + " already in instance map, destroying instance");
            destroyInstance(instanceId);
        }
        log(instanceId,TAG + ": createInstance instance: " + instanceId + ", creating new instance");
        speech = new SpeechRecognition(instanceId);
        // An unsupported instance never enters the map, so later start or stop calls for this id
        // do nothing.
        if (!speech.isSupported()) // Recognition is not available
        {
            log(instanceId,TAG + ": Speech recognition is not supported");
            nutsSpeechInit(instanceId, false);
            return;
        }
        mapInstances.put(instanceId, speech); // Store instance to dynamic array
        log(instanceId,TAG + ": createInstance instance: " + instanceId + " success");
        // Maps the code to a locale tag, for example "de" becomes "de-DE". Any code not listed,
        // such as "ja", falls back to "en-US". A null lang throws NullPointerException, because a
        // String switch rejects null.
        switch (lang) {
            case "en":
                speech.languagePreference = "en-US";
                break;
            case "de":
                speech.languagePreference = "de-DE";
                break;
            case "ar":
                speech.languagePreference = "ar-AE";
                break;
            case "zh":
                speech.languagePreference = "zh-Hans";
                break;
            case "nl":
                speech.languagePreference = "nl-NL";
                break;
            case "fr":
                speech.languagePreference = "fr-FR";
                break;
            case "it":
                speech.languagePreference = "it-IT";
                break;
            case "pt":
                speech.languagePreference = "pt-PT";
                break;
            case "ru":
                speech.languagePreference = "ru-RU";
                break;
            case "tr":
                speech.languagePreference = "tr-TR";
                break;
            case "cs":
                speech.languagePreference = "cs-CZ";
                break;
            case "es":
                speech.languagePreference = "es-ES";
                break;
            case "fi":
                speech.languagePreference = "fi-FI";
                break;
            case "hu":
                speech.languagePreference = "hu-HU";
                break;
            case "sv":
                speech.languagePreference = "sv-SE";
                break;
            case "pl":
                speech.languagePreference = "pl-PL";
                break;
            default:
                speech.languagePreference = "en-US";
                break;
        }
        // Reported only after the instance is in the map and its language is set, so native code
        // may call start right after this.
        nutsSpeechInit(instanceId, true);
    }

    public static void createInstance(final int instanceId, final String lang) {
        final Activity activity = NutsActivityContainer.getActivity();
        String [] appPermissions = new String[] {
                android.Manifest.permission.RECORD_AUDIO
        };
        // Only requests the permission and does not wait for the answer, so the instance is still
        // created while the dialog is open.
        if (!NutsActivityContainer.hasPermissions(appPermissions) && !askedPermission) {
            NutsActivityContainer.requestAppPermissions(false, appPermissions);
            askedPermission = true;
        }
        // startListening uses this cached service to mute music, so createInstance must run at
        // least once before any start.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        // Posted to the main thread because SpeechRecognizer must be created and used there.
        activity.runOnUiThread(() -> initInstanceImpl(instanceId, lang));
    }

    /**
     * For an id that is not in the map, only the remove runs, and it does nothing for a missing
     * key.
     */
    public static void destroyInstance(int instanceId) {
        log(instanceId,TAG + ": destroyInstance, closing instance: " + instanceId);
        SpeechRecognition speech = mapInstances.get(instanceId);
        if (speech != null) {
            try {
        	// Releases the recognizer without reporting status 0, unlike stopListening.
        	speech.destroy();
            } catch (Exception e) {
        	log(instanceId,TAG + ": destroyInstance, exception: " + e);
            }
            log(instanceId,TAG + ": destroyInstance, closed speech instance: " + instanceId);
        }
        // Remove instance from map.
        mapInstances.remove(instanceId);
        log(instanceId,TAG + ": destroyInstance, instance: " + instanceId + " removed from instance map. " + mapInstances.size() + " instances remain.");
    }

    public SpeechRecognition(int instanceId) {
        log(instanceId,TAG + ": Constructor, instanceId: " + instanceId);
        mInstanceId = instanceId;
    }

    /**
     * Does nothing for an id never created or found unsupported; otherwise it clears the partial
     * text and posts startListening.
     */
    public static void start(int instanceId) {
        SpeechRecognition speechInstance = mapInstances.get(instanceId);
        if (speechInstance != null) {
            speechInstance.start_int();
        }
    }

    public static void stop(int instanceId) {
        SpeechRecognition speechInstance = mapInstances.get(instanceId);
        if (speechInstance != null) {
            speechInstance.stop_int();
        }
    }

    /**
     * Each callback reads the id from the outer instance, so every report is tagged with the
     * instance that owns this listener.
     */
    public class listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onReadyForSpeech");
            reportStatus(getInstanceId(SpeechRecognition.this), 1);
        }
        public void onBeginningOfSpeech() {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onBeginningOfSpeech");
        }
        public void onRmsChanged(float rmsdB) {
            reportRms(getInstanceId(SpeechRecognition.this), rmsdB);
        }
        public void onBufferReceived(byte[] buffer) {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onBufferReceived");
        }
        public void onEndOfSpeech() {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onEndOfSpeech");
        }
        public void onError(int error) {
            reportStatus(getInstanceId(SpeechRecognition.this), 0);
            // On timeout, a null final result is reported and the recognizer is torn down; native
            // code has to call start again to listen.
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
		logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onError: timeout.");
        	reportResult(getInstanceId(SpeechRecognition.this), false, null);
                SpeechRecognition.this.stop_int();
                return;
            }
            else if (error == SpeechRecognizer.ERROR_NO_MATCH)
            {
                logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onError: no match.");
                reportResult(getInstanceId(SpeechRecognition.this), true, getPartialResults(SpeechRecognition.this));
            }
            else {
                logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: error " + error + ". Restarting");
        	reportResult(getInstanceId(SpeechRecognition.this), false, null);
                SpeechRecognition.this.stop_int();
            }
        }
        /**
         * Reports the first, highest-ranked hypothesis as final. If it is missing or empty, the
         * last partial text is used instead. For example, ["hello world", "hello word"] gives
         * "hello world", while an empty list after a partial "hello wor" gives "hello wor".
         */
        public void onResults(Bundle b) {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onResults " + b);
            // Retrieve results.
            ArrayList<String> results = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = "";
            if (results != null && results.size() > 0)
            {
                text += results.get(0);
            }
            if (text.isEmpty())
                text = getPartialResults(SpeechRecognition.this);
            reportResult(getInstanceId(SpeechRecognition.this), false, text);
            // Stopping after the final result means each start delivers at most one utterance.
            SpeechRecognition.this.stop_int();
        }
        public void onPartialResults(Bundle b) {
            // The reset before appending makes the stored text the latest top hypothesis rather
            // than a sum. For example, partials "he" and then "hello" leave "hello", not
            // "hehello".
            setPartialResults(SpeechRecognition.this, "");
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onPartialResults " + b);
            // Retrieve results.
            ArrayList<String> results = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (results != null && results.size() > 0) {
                // Update partial results
                setPartialResults(SpeechRecognition.this, getPartialResults(SpeechRecognition.this) + results.get(0));
            }
            reportResult(getInstanceId(SpeechRecognition.this), true, getPartialResults(SpeechRecognition.this));
        }
        public void onEvent(int i, Bundle b) {
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: onEvent " + i);
        }
    }

    public static void logInstance(int instanceId, String msg)
    {
        SpeechRecognition.log(instanceId, msg);
    }

    public static void reportResult(int id, boolean isPartial, String result)
    {
        SpeechRecognition.nutsSpeechResult(id, isPartial, result);
    }

    public static void reportRms(int id, float rms)
    {
        SpeechRecognition.nutsSpeechRms(id, rms);
    }

    /**
     * Suppressed because recording may start before the asked-for permission is granted; a refusal
     * then shows up as a recognizer error.
     */
    @SuppressLint("MissingPermission")
    private void startListening()
    {
	// Start listening.
        Context context = NutsActivityContainer.getActivity();
        // A recognizer that is still alive is reused, with its listener already attached.
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            mSpeechRecognizer.setRecognitionListener(new listener());
        }
        Intent intent  = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePreference);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);

        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Up to 5 hypotheses are requested, but onResults only reads the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // These three extras use raw string keys. The two timing extras ask for at least 5000 ms
        // of input and 5000 ms of silence before speech counts as complete.
        intent.putExtra("android.speech.extra.DICTATION_MODE", true);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 5000);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);

        // Mute the music stream while the recognizer starts.
        int volumeMusic = mutedMusicVolume >= 0 ? mutedMusicVolume
                : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mutedMusicVolume = volumeMusic;
        // Music is muted while the recognizer starts, and the previous volume is captured first so
        // that it can be restored.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Wait and restore the volume after some time.
        new Handler().postDelayed(() -> {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMusic, 0);
            mutedMusicVolume = -1;
        }, 1000);
        try {
        	// Also covers the case where createSpeechRecognizer returned null; exceptions from
        	// startListening are caught and only logged.
        	if (mSpeechRecognizer != null) {
        	    mSpeechRecognizer.startListening(intent);
                    logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: Started");
        	}
        }
        catch (Exception e) {
        	logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: startListening, exception: " + e);
        }
        return;
    }

    public static void reportStatus(int id, int status)
    {
        SpeechRecognition.nutsSpeechStatus(id, status);
    }

    /**
     * Called by destroyInstance. The field is nulled only if destroy succeeds; after an exception
     * it keeps the old recognizer.
     */
    public void destroy() {
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            } catch (Exception e) {
                logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: destroy, exception: " + e);
            }
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: destroy done");
        }
    }

    /**
     * Asks the system whether any recognition service exists for the current activity's context.
     */
    public boolean isSupported() {
        Context context = NutsActivityContainer.getActivity();
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Partial text is cleared on the calling thread before listening is posted, and nothing is
     * posted when there is no activity.
     */
    public void start_int() {
        final Activity activity = NutsActivityContainer.getActivity();
        mPartialResults = "";
        if (activity != null) {
            activity.runOnUiThread(SpeechRecognition.this::startListening);
        }
    }

    public void stop_int() {
        mPartialResults = "";
        final Activity activity = NutsActivityContainer.getActivity();
        if (activity != null) {
            activity.runOnUiThread(SpeechRecognition.this::stopListening);
        }
    }

    /**
     * Uses cancel and then destroy so that no late results come back. Status 0 is reported only
     * when a recognizer existed, so repeated stops report once.
     */
    private void stopListening() {
        mPartialResults = "";
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.cancel();
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            } catch (Exception e) {
                logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: stop_int, exception: " + e);
            }
            logInstance(getInstanceId(SpeechRecognition.this),"NUTS-SR: Stopped");
            reportStatus(getInstanceId(SpeechRecognition.this), 0);
        }
    }

    /**
     * Static accessors that let the inner listener and outside callers reach per-instance state by
     * reference.
     */
    public static String getPartialResults(SpeechRecognition speechRecognition) {
        return speechRecognition.mPartialResults;
    }

    public static void setPartialResults(SpeechRecognition speechRecognition, String mPartialResults) {
        speechRecognition.mPartialResults = mPartialResults;
    }

    public static int getInstanceId(SpeechRecognition speechRecognition) {
        return speechRecognition.mInstanceId;
    }

    /**
     * Calls startListening directly on the caller's thread, skipping runOnUiThread, so the caller
     * must already be on the main thread.
     */
    public static void startRecognition(SpeechRecognition speechRecognition) {
        speechRecognition.startListening();
    }

    /**
     * Skips the permission request and AudioManager caching done by createInstance, so it relies
     * on createInstance having run earlier in the process.
     */
    public static void initInstance(final int instanceId, final String lang) {
            SpeechRecognition.initInstanceImpl(instanceId, lang);
    }

    /**
     * Calls stopListening directly on the caller's thread, with the same main-thread requirement
     * as startRecognition.
     */
    public static void stopRecognition(SpeechRecognition speechRecognition) {
        speechRecognition.stopListening();
    }
}
