/*
 * Robolectric tests of AudioServiceMP3, playing a 40-second track known to ShadowMediaPlayer and
 * driven through the R.layout.audio_toolbar views the listener holds. The create listener keeps
 * the newest MediaPlayer, so player belongs to whichever service was built last. Advancing the
 * main looper clock by some milliseconds advances the shadow player by the same amount. The tests
 * cover starting, pausing and resuming, the limits on 15-second skips, the play/pause icon, giving
 * up audio focus, and the error dialog.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceMP3Test {
    private static final String MP3 = "/sdcard/guide/track.mp3";

    private AppCompatActivity activity;
    private AudioServiceMP3.AudioActionListenerObj listener;
    private MediaPlayer player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        listener = new AudioServiceMP3.AudioActionListenerObj(
                activity.getLayoutInflater().inflate(R.layout.audio_toolbar, null));
        // MediaInfo(40000, 0) means a 40000 ms duration and a preparation delay of 0 ms, so
        // preparing finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(40000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    /**
     * Returns the id of the resource the play/pause drawable came from: audio_pause while playing,
     * audio_play otherwise.
     */
    private int icon() {
        return shadowOf(listener.playPause.getDrawable()).getCreatedFromResId();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A disabled skip button is also dimmed to alpha 0.3, and an enabled one sits at 1.
     */
    private void assertButtons(boolean rewind, boolean forward) {
        assertEquals(rewind, listener.rewind.isEnabled());
        assertEquals(rewind ? 1f : 0.3f, listener.rewind.getAlpha(), 0f);
        assertEquals(forward, listener.forward.isEnabled());
        assertEquals(forward ? 1f : 0.3f, listener.forward.getAlpha(), 0f);
    }

    @Test
    public void playsAtOnceShowsToolbarAndPausesAndResumes() {
        AudioServiceMP3 service = new AudioServiceMP3(activity, MP3, listener);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, listener.toolbarLayout.getVisibility());
        assertEquals(R.drawable.audio_pause, icon());

        service.pause();
        assertFalse(player.isPlaying());
        service.play();
        assertTrue(player.isPlaying());
    }

    @Test
    public void rewindAndForwardMoveBy15SecondsWithinTheTrack() {
        AudioServiceMP3 service = new AudioServiceMP3(activity, MP3, listener);
        idle();
        // At position 0 a 15 s rewind would go before the start, so rewind begins disabled and
        // calling it leaves the position at 0.
        assertButtons(false, true);
        service.rewind();
        idle();
        assertEquals(0, player.getCurrentPosition());

        idleFor(15000); // exactly 15 s played: rewind still off
        assertButtons(false, true);
        // At 16000 ms played, rewind enables, so it needs more than 15000 ms behind the current
        // position.
        idleFor(1000);
        assertButtons(true, true);

        // 16000 + 15000 = 31000, which leaves 9000 ms of the 40000 ms track. Forward therefore
        // disables, and the service keeps playing after the seek.
        service.forward();
        idle();
        assertEquals(31000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertButtons(true, false);

        service.forward(); // less than 15 s left: nothing happens
        idle();
        assertEquals(31000, player.getCurrentPosition());

        // 31000 - 15000 = 16000, which leaves 24000 ms, so both buttons enable.
        service.rewind();
        idle();
        assertEquals(16000, player.getCurrentPosition());
        assertButtons(true, true);

        // The position becomes 25000, so forward's 15 s limit is met when exactly that much
        // remains, whereas rewind stays off when exactly 15000 ms have been played.
        idleFor(9000); // exactly 15 s left: forward still on
        assertButtons(true, true);
    }

    @Test
    public void completionStopAndFocusLossSetThePlayIcon() {
        AudioServiceMP3 service = new AudioServiceMP3(activity, MP3, listener);
        // 41000 ms runs past the 40000 ms end, so completion has fired.
        idleFor(41000);
        assertEquals(R.drawable.audio_play, icon());
        assertFalse(service.isAudioPlaying());

        service.play();
        assertEquals(R.drawable.audio_pause, icon());
        service.stop();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.audio_play, icon());
        assertEquals(View.GONE, listener.toolbarLayout.getVisibility());
        // stop abandons the same focus request object the service last asked for.
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());

        service = new AudioServiceMP3(activity, MP3, listener);
        // The new service asks for focus again, and its focus listener is then driven directly.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(R.drawable.audio_pause, icon());
        // A transient loss pauses playback and clears listener.isAudioPlaying. A full loss after
        // play also stops the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(R.drawable.audio_play, icon());
        assertFalse(listener.isAudioPlaying);
        assertFalse(player.isPlaying());
        service.play();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.audio_play, icon());
    }

    @Test
    public void unplayableFileShowsTheErrorDialog() {
        // Setting this data source throws, so the service shows its error dialog and the toolbar
        // stays GONE.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IOException("bad"));
        new AudioServiceMP3(activity, "/sdcard/bad.mp3", listener);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unable to run MediaPlayer.",
                ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        assertEquals(View.GONE, listener.toolbarLayout.getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/empty.mp3"), new ShadowMediaPlayer.MediaInfo(0, 0));
        new AudioServiceMP3(activity, "/sdcard/empty.mp3", listener); // no duration
        idle();
        // A zero-length track leads to another dialog, which shows a new one was raised rather
        // than the first staying the latest.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, listener.toolbarLayout.getVisibility());
    }
}
