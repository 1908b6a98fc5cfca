/*
 * Robolectric tests of AudioServiceTTS reading TEXT through ShadowTextToSpeech. start builds a
 * service and then calls the engine's init listener directly with the given status, so nothing can
 * be spoken before that call. The listener subclass keeps the Spanned passed to highlightText, and
 * assertHighlight checks that it holds exactly one background span. The tests cover reading
 * sentence by sentence, moving word ranges from an utterance onto TEXT, resuming from the last
 * word, paragraph skips that wrap around, focus loss, and the stored cycle of speech rates.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvaza.iwtmaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTTSTest {
    // three paragraphs; the bare "\n\n" does not split the second one, and three blank lines are one gap
    private static final String TEXT = "One. Two words!\r\n\r\nThree?\n\nFour.\r\n\r\n\r\n\r\nFive.";

    private AppCompatActivity activity;
    private AudioServiceTTS.AudioActionListenerObj listener;
    private Spanned highlighted;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        // English has to be marked available, or the service speaks nothing;
        // engineErrorOrMissingLanguageSpeaksNothing relies on reset clearing this.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        listener = new AudioServiceTTS.AudioActionListenerObj(
                activity.getLayoutInflater().inflate(R.layout.audio_toolbar, null)) {
            @Override
            public void highlightText(CharSequence text) {
                highlighted = (Spanned) text;
            }
        };
    }

    private AudioServiceTTS start(int status) {
        AudioServiceTTS service = new AudioServiceTTS(activity, TEXT, listener);
        // The service makes its engine in its constructor, so the last shadow instance belongs to
        // this service.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return service;
    }

    private String spoken() {
        return shadowOf(tts).getLastSpokenText();
    }

    private int icon() {
        return shadowOf(listener.playPause.getDrawable()).getCreatedFromResId();
    }

    /**
     * start and end are offsets into the whole of TEXT, not into the utterance being spoken.
     */
    private void assertHighlight(int start, int end) {
        BackgroundColorSpan[] spans = highlighted.getSpans(0, highlighted.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, highlighted.getSpanStart(spans[0]));
        assertEquals(end, highlighted.getSpanEnd(spans[0]));
    }

    @Test
    public void readsSentenceBySentenceOnceTheEngineIsReady() {
        AudioServiceTTS service = start(TextToSpeech.SUCCESS);
        assertEquals("One.", spoken());
        assertEquals(View.VISIBLE, listener.toolbarLayout.getVisibility());
        assertEquals(R.drawable.audio_pause, icon());
        shadowOf(Looper.getMainLooper()).idle(); // the engine finishes each utterance
        // TEXT splits into five sentences across three paragraphs, with "Two words!" kept as one
        // sentence and the blank lines left out.
        assertEquals(Arrays.asList("One.", "Two words!", "Three?", "Four.", "Five."),
                shadowOf(tts).getSpokenTextList());
        assertEquals(R.drawable.audio_play, icon());
        assertFalse(service.isAudioPlaying());
    }

    @Test
    public void engineErrorOrMissingLanguageSpeaksNothing() {
        start(TextToSpeech.ERROR);
        assertNull(spoken());
        assertEquals("TTS failed.", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.reset(); // English not available
        // Here play is given its own text after init. With English unavailable nothing is spoken
        // and the toolbar stays hidden.
        start(TextToSpeech.SUCCESS).play("Hello.");
        assertNull(spoken());
        assertEquals(View.GONE, listener.toolbarLayout.getVisibility());
    }

    @Test
    public void highlightsTheSpokenWordAndPauseResumesAtIt() {
        AudioServiceTTS service = start(TextToSpeech.SUCCESS);
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        engine.onStart("audio");
        // Range 0 to 3 of "One." is "One", which sits at 0 to 3 in TEXT as well.
        engine.onRangeStart("audio", 0, 3, 0);
        assertHighlight(0, 3);

        engine.onDone("audio");
        assertEquals("Two words!", spoken());
        engine.onStart("audio");
        engine.onRangeStart("audio", 4, 9, 0); // "words" inside "Two words!"
        // "Two words!" starts at offset 5 in TEXT, after "One. ", so the utterance range 4 to 9
        // becomes 9 to 14.
        assertHighlight(9, 14);

        service.pause();
        assertTrue(shadowOf(tts).isStopped());
        service.increasePlaybackSpeed(); // pauses again, then plays
        // Speech resumes from the last highlighted word, so the rest of the sentence is spoken
        // starting at "words".
        assertEquals("words!", spoken());
        engine.onStart("audio");
        service.pause(); // again, before the engine reports a word of "words!"
        service.play();
        assertEquals("words!", spoken()); // fault: gives "s!", pausePosition is left from before
        engine.onRangeStart("audio", 0, 5, 0);
        // The resumed utterance begins at TEXT offset 9, so its range 0 to 5 maps back to 9 to 14.
        assertHighlight(9, 14);
    }

    @Test
    public void forwardAndRewindMoveByParagraphAndStopResets() {
        AudioServiceTTS service = start(TextToSpeech.SUCCESS);
        service.forward();
        // The first paragraph holds "One." and "Two words!", so forward moves to "Three?", the
        // first sentence of the second paragraph.
        assertEquals("Three?", spoken());
        service.forward();
        // The second paragraph is "Three?\n\nFour.", so the next paragraph starts with "Five.".
        assertEquals("Five.", spoken());
        service.forward(); // past the end: the first paragraph
        assertEquals("One.", spoken());
        service.rewind(); // before the start: the first paragraph too
        assertEquals("One.", spoken());

        // onDone moves on to the next sentence within the same paragraph.
        shadowOf(tts).getUtteranceProgressListener().onDone("audio");
        assertEquals("Two words!", spoken());
        service.stop();
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(R.drawable.audio_play, icon());
        assertEquals(View.GONE, listener.toolbarLayout.getVisibility());
        // stop resets the reading position, so play starts again at the first sentence.
        service.play();
        assertEquals("One.", spoken());
    }

    @Test
    public void focusLossPausesAndShutdownAbandonsFocus() {
        AudioServiceTTS service = start(TextToSpeech.SUCCESS);
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // Calling play before each loss restarts speech. Both transient and full loss then stop
        // the engine and switch the icon back to play.
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS}) {
            service.play();
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(loss);
            assertTrue(shadowOf(tts).isStopped());
            assertEquals(R.drawable.audio_play, icon());
        }
        service.shutdown();
        // shutdown abandons the same focus request object that was last made.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void increasePlaybackSpeedCyclesAndIsStored() {
        AudioServiceTTS service = start(TextToSpeech.SUCCESS);
        // Index 0 is rate 50, and each call moves to the next rate, wrapping around: indexes 1, 2,
        // 3 and 0 give 75, 100, 125 and 50.
        int[] rates = {75, 100, 125, 50};
        for (int i = 0; i < rates.length; i++) {
            service.increasePlaybackSpeed();
            // The rate is read from the engine's private mParams bundle, where 100 stands for
            // normal speed.
            Bundle params = ReflectionHelpers.getField(tts, "mParams");
            assertEquals(rates[i], params.getInt("rate"));
            // What is stored under speechSpeed is the index, not the rate.
            assertEquals(String.valueOf((i + 1) % 4),
                    SharedPrefUtils.getKeyValue(activity, "Master", "speechSpeed"));
        }
        // Each speed change pauses and then plays the current sentence again, so it is still
        // "One.".
        assertEquals("One.", spoken());
    }

    @Test
    public void openTTSGlobalSettingsStartsTheSettingsScreen() {
        AudioServiceTTS.openTTSGlobalSettings(activity);
        assertEquals("com.android.settings.TTS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // which is the case that brings up the error dialog.
        shadowOf(activity.getApplication()).checkActivities(true); // no settings app
        AudioServiceTTS.openTTSGlobalSettings(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to open Text-to-Speech settings.", ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
    }
}
