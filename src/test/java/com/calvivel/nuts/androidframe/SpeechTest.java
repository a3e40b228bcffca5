/*
 * Tests NutsTTS text handling and SpeechRecognition callbacks against Robolectric's speech
 * shadows. Each test builds the activity and grants RECORD_AUDIO; tearDown advances the main
 * looper by a second so delayed work started by a test gets to run. Work posted to the main looper
 * only runs when the tests call idle, and the shadow TTS engine only reports init when onInit is
 * invoked by hand. NutsTTS is static, so TTS tests call destroy first to clear any state left by
 * an earlier test. Recognition only starts if a RecognitionService resolves, which
 * addRecognitionService registers with the shadow package manager.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private NutsAndroidActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Lets a start's delayed restore of the music volume run, as it would on a device. */
    @After
    public void tearDown() {
        // Advancing by one second runs any delayed task that is due, so no test leaves a pending
        // volume restore behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after create so the TextToSpeech instance exists before the shadow is fetched, then
     * delivers the chosen init status through the stored listener.
     */
    private ShadowTextToSpeech createTts(int initStatus) {
        NutsTTS.create("en");
        idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(initStatus);
        return tts;
    }

    @Test
    public void textRequestedBeforeInitIsSpokenOnceReadyThenQueued() {
        NutsTTS.destroy();
        // Spoken before any engine exists, so the text has to be kept and spoken once an init
        // succeeds.
        NutsTTS.speak("Turn left", 1.2f);
        ShadowTextToSpeech tts = createTts(TextToSpeech.SUCCESS);
        assertEquals("Turn left", tts.getLastSpokenText());
        NutsTTS.speak("Then right", 1f);
        // Only "Turn left" and "Then right" end up in the spoken list, so the one-letter text is
        // not passed to the engine.
        NutsTTS.speak("A", 1f);
        assertEquals(Arrays.asList("Turn left", "Then right"), tts.getSpokenTextList());
        // QUEUE_ADD means each new text plays after the ones already queued instead of cutting
        // them off.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        NutsTTS.stop();
        NutsTTS.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void failedInitKeepsTextStored() {
        NutsTTS.destroy();
        ShadowTextToSpeech tts = createTts(TextToSpeech.ERROR);
        // After a failed init nothing is spoken, and the text stays available through
        // getSpeakAfterInit.
        NutsTTS.speak("Not yet", 1f);
        assertNull(tts.getLastSpokenText());
        assertEquals("Not yet", NutsTTS.getSpeakAfterInit());
        NutsTTS.destroy();
        // the next engine does not speak the text stored for the destroyed one
        tts = createTts(TextToSpeech.SUCCESS);
        assertNull(tts.getLastSpokenText());
        NutsTTS.destroy();
    }

    private void addRecognitionService() {
        // Without this entry, recognition is reported as unsupported and no recognizer is created,
        // as the last test shows.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.recognizer";
        info.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    private static Bundle results(String... texts) {
        // Puts the texts under RESULTS_RECOGNITION; calling it with no texts gives an empty list.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    /**
     * Idles after createInstance and after start so the posted main-looper work runs before the
     * latest shadow recognizer is fetched.
     */
    private ShadowSpeechRecognizer createAndStart(int id, String lang) {
        addRecognitionService();
        SpeechRecognition.createInstance(id, lang);
        idle();
        SpeechRecognition.start(id);
        idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void recognitionReportsInitStatusRmsAndResults() throws Exception {
        long mark = EngineLog.mark();
        ShadowSpeechRecognizer recognizer = createAndStart(5, "de");
        // The two-letter code "de" is sent to the recognizer as the locale "de-DE".
        assertEquals("de-DE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(3.5f);
        recognizer.triggerOnPartialResults(results("hello wor"));
        // The final results are empty, yet the logged final result repeats the last partial text
        // "hello wor"; the log also shows status 1 after ready-for-speech, rms with six decimals,
        // and status 0 at the end, after which the recognizer is destroyed.
        recognizer.triggerOnResults(results());
        idle();
        String calls = EngineLog.since(mark);
        assertTrue(calls, calls.contains("ENGINE SpeechRecognition.nutsSpeechInit mInstanceId=5 isSupported=true\n"
                + "ENGINE SpeechRecognition.nutsSpeechStatus mInstanceId=5 mStatus=1\n"
                + "ENGINE SpeechRecognition.nutsSpeechRms mInstanceId=5 rms=3.500000\n"
                + "ENGINE SpeechRecognition.nutsSpeechResult mInstanceId=5 isPartial=true jsonResult=\"hello wor\"\n"
                + "ENGINE SpeechRecognition.nutsSpeechResult mInstanceId=5 isPartial=false jsonResult=\"hello wor\"\n"
                + "ENGINE SpeechRecognition.nutsSpeechStatus mInstanceId=5 mStatus=0\n"));
        assertTrue(recognizer.isDestroyed());
        SpeechRecognition.destroyInstance(5);
    }

    @Test
    public void noMatchKeepsListeningWhileTimeoutStops() throws Exception {
        ShadowSpeechRecognizer recognizer = createAndStart(6, "ja");
        // "ja" is sent as "en-US", the fallback for this code.
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnPartialResults(results("stop"));
        long mark = EngineLog.mark();
        // ERROR_NO_MATCH logs status 0 and then repeats the last partial text as a partial result,
        // but the recognizer is not destroyed.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertFalse(recognizer.isDestroyed());
        assertTrue(EngineLog.since(mark).endsWith("mStatus=0\nENGINE SpeechRecognition.nutsSpeechResult mInstanceId=6 isPartial=true jsonResult=\"stop\"\n"));
        // A speech timeout logs a null final result and then status 0, and this time it destroys
        // the recognizer.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertTrue(recognizer.isDestroyed());
        assertTrue(EngineLog.since(mark).endsWith("isPartial=false jsonResult=null\nENGINE SpeechRecognition.nutsSpeechStatus mInstanceId=6 mStatus=0\n"));
        SpeechRecognition.destroyInstance(6);
    }

    @Test
    public void quickSecondStartStillRestoresTheMusicVolume() {
        addRecognitionService();
        SpeechRecognition.createInstance(8, "en");
        idle();
        AudioManager audio =
                ReflectionHelpers.getStaticField(SpeechRecognition.class, "mAudioManager");
        // The volume is set to 7 so that the restored value can be told apart from the 0 that
        // start sets.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SpeechRecognition.start(8);
        idle();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The second start comes while the stream is already muted; the check after 2 s is that
        // the volume saved before the first start (7) is restored, not the 0 in effect at the
        // second start.
        SpeechRecognition.start(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SpeechRecognition.destroyInstance(8);
    }

    @Test
    public void unsupportedRecognitionIsReportedAndNotStarted() throws Exception {
        long mark = EngineLog.mark();
        // No recognition service is registered here, so init logs isSupported=false and start
        // creates no recognizer.
        SpeechRecognition.createInstance(7, "en");
        idle();
        SpeechRecognition.start(7);
        idle();
        assertTrue(EngineLog.since(mark).contains("nutsSpeechInit mInstanceId=7 isSupported=false"));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
