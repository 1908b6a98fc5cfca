/*
 * Plays one MP3 file with MediaPlayer and keeps a toolbar of play, rewind and forward buttons in
 * step with it through an AudioActionListener. The constructor prepares the file synchronously
 * and, on success, starts playback, shows the toolbar and requests audio focus. While playing, a
 * runnable on a main-looper Handler samples the position each second and enables or disables the
 * seek buttons. Seeking pauses, moves position by 15 s and seeks, and the seek-complete callback
 * starts playback again. Loss of focus pauses; stop hides the toolbar and keeps the player, while
 * shutdown releases it.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.calvaza.iwtmaster.R;

public class AudioServiceMP3 implements AudioManager.OnAudioFocusChangeListener {
	
	private final String mp3File;
	private final Activity ctx;
	
	private MediaPlayer mPlayer;
	private final AudioActionListener audioActionListener;
	
	/**
	 * Shared by forward, rewind and the button checks, so changing it moves both the seek distance
	 * and the limits.
	 */
	final private int seekStep = 15 * 1000; // 15sec
	/**
	 * Runs the position-polling runnable on the main thread. pause, stop, shutdown and play clear
	 * its queue with removeCallbacksAndMessages(null).
	 */
	final private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The track duration and the last known position, both in milliseconds.
	 */
	private int duration = 0;
	private int position = 0;
	/**
	 * Held from a successful start until stop() or shutdown() abandons it.
	 */
	private AudioFocusRequest focusRequest;
	
    public AudioServiceMP3(Activity ctx, String mp3File, final AudioActionListener audioActionListener) {
    	
        this.ctx = ctx;
        this.mp3File = mp3File;
        this.audioActionListener = audioActionListener;
        
        // On failure no focus is requested and the toolbar is not shown, but mPlayer stays
        // assigned to the player that was never started.
        if (initPlayer(mp3File)) {
        	
           	logMsg(getClass().getName(), "MediaPlayer initialization successfully.");
        	            
            play();
            audioActionListener.displayAudioToolbar();

            // Focus is requested only after a successful start. Of the focus changes, only a
            // loss is acted on.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            		.setOnAudioFocusChangeListener(this)
            		.build();
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(focusRequest);

        } else {
        	
           	logMsg(getClass().getName(), "MediaPlayer initialization failed.");
        	Utils.Show.showAlertDialog(ctx, "Unable to run MediaPlayer.");
        }
    }
    
    /**
     * Prepares synchronously, so this blocks the calling thread until the file is read. It returns
     * false when setDataSource or prepare throws, or when getDuration reports no positive length,
     * such as -1 for an unknown duration.
     */
    private boolean initPlayer(String mp3File) {
    	
		mPlayer = new MediaPlayer();
		
		mPlayer.setAudioAttributes(new AudioAttributes.Builder()
   				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
       			.build());

		try {
			mPlayer.setDataSource(mp3File);
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
	        	logMsg(getClass().getName(), "MediaPlayer.OnCompletionListener()");
				audioActionListener.playbackComplete();
			}
		});
		
		// Each forward or rewind pauses before seeking, so this restart is what resumes playback
		// at the new position.
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mediaPlayer) {
	        	logMsg(getClass().getName(), "MediaPlayer.onSeekComplete()");
	        	play();
			}
		});		

		duration = mPlayer.getDuration();
		return (duration > 0);
    }
    
    private void logMsg(String tag, String msg) {
    	Utils.printMsg("AudioServiceMP3()@" + tag + " @ " + msg);
    }

    /**
     * Reposts itself every 1000 ms, so the rewind and forward buttons follow the real position.
     * play clears the queue before posting it, which keeps a second chain from starting.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
    		position = mPlayer.getCurrentPosition();
    		logMsg(getClass().getName(), "handler.position=" + position);
    		displayRewindForwardButtons();
            handler.postDelayed(this, 1000); // update
        }
    };
	
    /**
     * The isAudioPlaying flag lives here rather than in the service. isAudioPlaying() and the
     * focus handling read it, and the implementing methods keep it in sync with the play and pause
     * icons.
     */
    public static abstract class AudioActionListener {
    	
    	public boolean isAudioPlaying = false;
    	
    	abstract void displayAudioToolbar();
    	abstract void hideAudioToolbar();
    	
    	abstract void playbackComplete();
    	abstract void playbackFocusChange(); 
    	abstract void playbackStarted(); 
    	
    	abstract public void updateRewindForwardButtons(boolean rewindBtnEnabled, boolean forwardBtnEnabled); 
    }
    
    public static class AudioActionListenerObj extends AudioActionListener {    	
    	
    	public View toolbarLayout;
    	public ImageButton playPause;
    	public ImageButton rewind;
    	public ImageButton forward;

    	/**
    	 * The toolbar must contain the play, rewind and forward ids, since findViewById returns
    	 * null for a missing id and the later calls use these fields directly.
    	 */
    	public AudioActionListenerObj(View toolbarLayout) {
    		this.toolbarLayout = toolbarLayout;
    		playPause = toolbarLayout.findViewById(R.id.play);
    		rewind = toolbarLayout.findViewById(R.id.rewind);
    		forward = toolbarLayout.findViewById(R.id.forward);

            Utils.setOnTouchAlpha(playPause);
            Utils.setOnTouchAlpha(rewind);
            Utils.setOnTouchAlpha(forward);
    	}

		@Override
		public void displayAudioToolbar() {
			toolbarLayout.setVisibility(View.VISIBLE);
			isAudioPlaying = true;
			playPause.setImageResource(R.drawable.audio_pause);
		}
		
		@Override
		public void hideAudioToolbar() {
			toolbarLayout.setVisibility(View.GONE);
		}

		@Override
		public void playbackComplete() {
			isAudioPlaying = false;
			playPause.setImageResource(R.drawable.audio_play);
		}
		
		@Override
		public void playbackFocusChange() {
			// A focus loss while already paused leaves the flag and the play icon as they are.
			if (isAudioPlaying) {
            	isAudioPlaying = false;
    			playPause.setImageResource(R.drawable.audio_play);
            }
		}
		
		@Override
		public void playbackStarted() {
			isAudioPlaying = true;
			playPause.setImageResource(R.drawable.audio_pause);
		}

		@Override
		public void updateRewindForwardButtons(boolean rewindBtnEnabled, boolean forwardBtnEnabled) {
			rewind.setEnabled(rewindBtnEnabled);
			// Disabled buttons stay visible but are dimmed to 30% opacity.
			rewind.setAlpha(rewindBtnEnabled ? 1F : 0.3f);
			
			forward.setEnabled(forwardBtnEnabled);
			forward.setAlpha(forwardBtnEnabled ? 1F : 0.3f);
		}	
    }

    public void displayRewindForwardButtons() {
    	// Example: position=20000 and duration=30000. Rewind is enabled because 5000 > 0, and
    	// forward is disabled because 35000 > 30000. Rewind needs more than 15 s played, and
    	// forward needs at least 15 s left.
    	audioActionListener.updateRewindForwardButtons(position - seekStep > 0, position + seekStep <= duration);
    }
    
	public void focusChange() {
		if (isAudioPlaying()) {
			// The player pauses and the listener's flag and icon change, on the UI thread because
			// they touch views.
			ctx.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					pause();
					audioActionListener.playbackFocusChange(); 
			    }
			});		
        }
	}
	
	public void forward() {
    	logMsg(getClass().getName(), "Playback forward.");
    	// Uses the position from the last one-second tick. Example: position=10000 and
    	// duration=30000 give 25000 <= 30000, so it seeks to 25000.
    	if (mPlayer != null && position + seekStep <= duration) {
    		pause();
    		// position is moved before the seek, so the button checks already use the target.
    		position += seekStep;
    		mPlayer.seekTo(position);
		}
    }
	
	public boolean isAudioPlaying() {
		// Follows the listener's flag, not MediaPlayer.isPlaying(), and is false when either the
		// player or the listener is null.
		return mPlayer != null && audioActionListener != null && audioActionListener.isAudioPlaying;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		logMsg(getClass().getName(), "onAudioFocusChange: " + focusChange);

		// when focus is lost, temporarily or for good
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			focusChange();
		}
	}
    
    public void rewind() {
		logMsg(getClass().getName(), "Playback rewind.");
		// Example: position=20000 seeks back to 5000, while position=15000 gives 0, which is not
		// above 0, so nothing happens.
		if (mPlayer != null && position - seekStep > 0) {
			pause();
			position -= seekStep;
			mPlayer.seekTo(position);
		}
    }
	
	public void pause() {
		logMsg(getClass().getName(), "Playback paused.");
    	try {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				// Removing callbacks here stops the position polling, so position keeps its paused
				// value until play posts the runnable again.
				handler.removeCallbacksAndMessages(null);
			}       		    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public void play() {
		logMsg(getClass().getName(), "Playback started.");
    	try {
    		// Calling this while already playing does nothing, so the listener and the handler are
    		// not touched twice.
    		if (mPlayer != null && !mPlayer.isPlaying()) {
    			mPlayer.start();
    			audioActionListener.playbackStarted();
    			
    			handler.removeCallbacksAndMessages(null);
    			handler.post(runnable);
    		}       		    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Unlike stop, this releases the player and neither notifies the listener nor hides the
     * toolbar.
     */
    public void shutdown() {
    	logMsg(getClass().getName(), "Playback shutdown.");
    	try {
			if (mPlayer != null) {
					if (mPlayer.isPlaying())
						mPlayer.stop();

				mPlayer.release();
				handler.removeCallbacksAndMessages(null);
			}       		    		
			abandonAudioFocus();
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the MediaPlayer instance. The toolbar is hidden and focus abandoned even when no
	 * player exists.
	 */
	public void stop() {
		logMsg(getClass().getName(), "Playback stop.");
		if (mPlayer != null) {
			mPlayer.stop();
			audioActionListener.playbackComplete();
			handler.removeCallbacksAndMessages(null);
		}
		audioActionListener.hideAudioToolbar();
		abandonAudioFocus();
	}

	private void abandonAudioFocus() {
		if (focusRequest != null) {
			((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focusRequest);
		}
	}

}
