/*
 * Wraps one process-wide Android TextToSpeech engine kept in static fields, created by create and
 * released by destroy. The engine starts up asynchronously. Until onInit reports success, speak
 * only stores its text and pitch, each call overwriting the last, and the init callback replays
 * that single stored request. Once initialized, speak appends utterances to the engine queue,
 * while stop and cancelAll act only while the engine is speaking.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

public class NutsTTS {
    final private static int LOG = 0;
    final private static String TAG = "NUTS-TTS";
    static private TextToSpeech mSpeech;
    static private boolean mInitialized = false;
    static private String mSpeakAfterInit = null;
    static private float mSpeakAfterInitPitch = 1;

    public static String getSpeakAfterInit() {
        return mSpeakAfterInit;
    }

    public static float getSpeakAfterInitPitch() {
        return mSpeakAfterInitPitch;
    }

    public static void setInitialized() {
        NutsTTS.mInitialized = true;
    }

    public static void cancelAll() {
        // Speaking a one-character string with QUEUE_FLUSH drops everything queued and replaces it
        // with that short utterance.
        if (mSpeech != null && mSpeech.isSpeaking())
            mSpeech.speak("A", TextToSpeech.QUEUE_FLUSH, null, "utteranceId");

    }

    public static void create(String lang) {
        // Repeated create calls reuse the existing engine, and the lang argument is not applied
        // here.
        if (mSpeech == null) {
            final Context activity = NutsActivityContainer.getActivity();
            mSpeech = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Any status other than ERROR counts as ready. On failure mInitialized stays
                    // false, so later speak calls keep being stored instead of spoken.
                    if (status != TextToSpeech.ERROR) {
                        NutsTTS.setInitialized();
                        if (NutsTTS.getSpeakAfterInit() != null) {
                            NutsTTS.speak(NutsTTS.getSpeakAfterInit(), NutsTTS.getSpeakAfterInitPitch());
                        }
                    }
                }
            });
        }
    }

    public static void destroy() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        // After destroy, a speak call is stored until a later create finishes initializing; one
        // stored before is dropped with the engine.
        mInitialized = false;
        mSpeakAfterInit = null;
    }

    public static boolean isSpeaking() {
        if (mSpeech != null)
            return mSpeech.isSpeaking();
        return false;
    }

    public static void speak(String text, float pitch) {
        if (!mInitialized) {
            // remember the text until the engine is ready
            NutsTTS.mSpeakAfterInit = text;
            NutsTTS.mSpeakAfterInitPitch = pitch;
            return;
        }

        if (mSpeech != null) {
            // Texts of one character or none are dropped, so "A" is never spoken through here.
            if (text.length() > 1) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                mSpeech.setAudioAttributes(attributes);
                mSpeech.setPitch(pitch);
                // QUEUE_ADD plays after whatever is already queued, and every utterance shares the
                // same id.
                mSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "utteranceId");
            }
        }

    }

    public static void stop() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }

    }
}
