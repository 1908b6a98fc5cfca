package com.calvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageButton;

import com.calvaza.android.data.AppSettings;
import com.calvaza.iwtmaster.R;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class containing the logic for playing paragraph by paragraph, and highlight the playing line on the text.
 */
public class AudioServiceTTS implements TextToSpeech.OnInitListener,
		AudioManager.OnAudioFocusChangeListener {

	private final Activity ctx;
	private final TextToSpeech textToSpeech;
	private String currentSentence;

	private Spannable spannable;
	private boolean ttsInitOk = false;

	private String[][] sentences;

	private final BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.LTGRAY);

	// to track play/pause/stop actions
	private final AudioActionListener audioActionListener;

	private int paragraphCounter = 0;
	private int sentenceCounter = 0;
	private int pausePosition = 0;

	private final float speechSpeedValues[] = { 0.5f, 0.75f, 1, 1.25f, };
	private int currentSpeechSpeedIndex;

	private final String ttsPackage = "com.google.android.tts";

	private String textString;

	private final AppSettings appSettings;

	// abandoned at shutdown
	private final AudioFocusRequest mFocusRequest;

	public AudioServiceTTS(Activity ctx, String textString,
			AudioActionListener audioActionListener) {
		super();
		this.ctx = ctx;

		appSettings = AppSettings.getInstance(ctx);

		// keep a reference to the full text to be read
		this.textString = textString;

		this.audioActionListener = audioActionListener;

		// initialize the TextToSpeech object
		this.textToSpeech = new TextToSpeech(this.ctx, this, ttsPackage);

		// set the listener for tracking
		this.textToSpeech.setOnUtteranceProgressListener(new UtteranceListener());

		AudioManager audioManager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);

		mFocusRequest =
				new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setOnAudioFocusChangeListener(this)
						.build();
		// Focus is requested once here, not for each play() call.
		audioManager.requestAudioFocus(mFocusRequest);
	}

	public static void openTTSGlobalSettings(Context context) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			// NEW_TASK lets a non-Activity context start the settings screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.Show.showAlertDialog(context,
					"Unable to open Text-to-Speech settings.");
		}
	}

	private void logMessage(String className, String message) {
		Utils.printMsg("AudioServiceTTS()@" + className + " @ " + message);
	}

	/**
	 * Paragraphs split only on a blank line in CRLF form ("\r\n\r\n"); text using bare "\n\n"
	 * stays a single paragraph.
	 */
	private void prepareSentences() {
		// split by paragraphs
		String paragraphs[] = textString.split("\\r\\n\\r\\n");
		// paragraphs that hold no sentence, such as the gap between several blank lines, are left out
		int count = 0;
		// initialize the first dimension
		sentences = new String[paragraphs.length][];

		// initialize queue to store sentences
		ArrayDeque<String> queue = new ArrayDeque<String>();

		// regex for sentence detection
		Pattern sentencePattern = Pattern
				.compile(
						"[^.!?\\s][^.!?]*(?:[.!?](?!['\"]?\\s|$)[^.!?]*)*[.!?]?['\"]?(?=\\s|$)",
						Pattern.MULTILINE | Pattern.COMMENTS);
		Matcher sentenceMatcher = null;

		for (int i = 0; i < paragraphs.length; i++) {
			// tokenize the paragraph
			sentenceMatcher = sentencePattern.matcher(paragraphs[i]);
			// add the tokens to the queue
			while (sentenceMatcher.find()) {
				queue.offer(sentenceMatcher.group());
			}
			if (queue.isEmpty()) {
				continue;
			}
			// initialize the second dimension to the number of sentences in
			// each paragraph
			sentences[count] = new String[queue.size()];
			// move from the queue, to the array
			for (int j = queue.size(), x = 0; x < j; x++) {
				sentences[count][x] = queue.remove();
			}
			count++;
		}
		sentences = Arrays.copyOf(sentences, count);
	}

	private void resetValues() {
		currentSentence = null;
		paragraphCounter = 0;
		sentenceCounter = 0;
	}

	public void displayRewindForwardButtons() {
		// Rewind is enabled past the first paragraph. Forward needs prepared sentences, a sentence
		// in progress, and a paragraph left after the current one.
		audioActionListener.updateRewindForwardButtons(paragraphCounter > 0,
				((sentences != null) && (currentSentence != null))
						&& (paragraphCounter < (sentences.length - 1)));
		Utils.printMsg("currentSentence#" + currentSentence);
		Utils.printMsg("paragraphCounter#" + paragraphCounter);
		Utils.printMsg("sentenceCounter#" + sentenceCounter);
	}

	/**
	 * AudioFocus has changed from gained to lost. Update the audio icons
	 * accordingly.
	 */
	public void focusChange() {
		if (isAudioPlaying()) {
			// Speech pauses and the listener updates on the UI thread, because it changes views.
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
		logMessage(this.getClass().getName(), "Playback forward.");
		changeParagraph(true);
	}

	public void increasePlaybackSpeed() {
		currentSpeechSpeedIndex++;
		// Cycles through the speeds: 0.5, 0.75, 1, 1.25, then back to 0.5.
		if (currentSpeechSpeedIndex >= speechSpeedValues.length) {
			currentSpeechSpeedIndex = 0;
		}
		appSettings.setSpeechSpeed(currentSpeechSpeedIndex);

		float speed = speechSpeedValues[currentSpeechSpeedIndex];
		// The new rate applies to the next speak call. Pausing trims the sentence, so playback
		// resumes at the current word at the new speed.
		pause();
		setPlaybackSpeed(speed);
		play();
	}

	public boolean isAudioPlaying() {
		// Reflects the listener's flag, not the engine's own speaking state.
		return textToSpeech != null && audioActionListener != null
				&& audioActionListener.isAudioPlaying;
	}

	private void changeParagraph(boolean increase) {
		if (textToSpeech != null) {
			// Cuts the current utterance before the counters move.
			textToSpeech.stop();
		}

		if (increase) {
			paragraphCounter++;
		} else {
			paragraphCounter--;
		}

		// Moving past either end goes back to the first paragraph; it never lands on the last one.
		if ((paragraphCounter < 0) || (paragraphCounter > (sentences.length - 1))) {
			paragraphCounter = 0;
		}
		currentSentence = null;
		sentenceCounter = 0;

		play();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		logMessage(this.getClass().getName(), "onAudioFocusChange: " + focusChange);
		// A loss, transient or for good, pauses speech and updates the icons; any other focus change
		// is just logged.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			focusChange();
		}
	}

	@Override
	public void onInit(int status) {
		// Stays false unless the language is set successfully, so play(String) is a no-op after a
		// failed or unsupported init.
		ttsInitOk = false;

		if (status == TextToSpeech.SUCCESS) {

			// Set preferred language to English.
			// Note that a language may not be available, and the result will
			// indicate this.
			int result = textToSpeech.setLanguage(Locale.ENGLISH);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				logMessage(this.getClass().getName(), "TTS Language is not supported.");
			} else {
				Utils.Show
						.showToastDebug("TTS Initialization OK, getDefaultEngine="
								+ textToSpeech.getDefaultEngine());
				logMessage(this.getClass().getName(), "TTS initialization successfully.");
				ttsInitOk = true;

				// start the playback the first time
				play(textString);
			}
		} else {
			logMessage(this.getClass().getName(), "TTS initialization failed.");
			Utils.Show.showToast(ctx, "TTS failed.");
		}
	}

	public void pause() {
		logMessage(this.getClass().getName(), "Playback paused.");

		// pausePosition is the start of the last word reported by onRangeStart, relative to the
		// spoken string. Trimming makes resume restart at that word: "Hello world." paused at 6
		// resumes with "world.".
		if (currentSentence != null && pausePosition < currentSentence.length()) {
			currentSentence = currentSentence.substring(pausePosition);
			// the trimmed sentence starts at that word, so a second pause keeps it
			pausePosition = 0;
		}

		if (textToSpeech != null) {
			textToSpeech.stop();
		}
	}

	public void play(String textToSpeech) {
		// Ignored until onInit has set the language; onInit then starts playback of textString
		// itself.
		if (!ttsInitOk) {
			return;
		}

		this.textString = textToSpeech;
		this.spannable = new SpannableString(this.textString);
		// Counters are reset before prepareSentences so play() starts at the first sentence of the
		// new text.
		resetValues();
		prepareSentences();
		play();

		// update the toolbar display
		audioActionListener.displayAudioToolbar();
	}

	public void rewind() {
		logMessage(this.getClass().getName(), "Playback rewind.");
		changeParagraph(false);
	}

	public void setPlaybackSpeed(float speed) {
		logMessage(this.getClass().getName(), "Playback speed changed.");
		if (textToSpeech != null) {
			textToSpeech.setSpeechRate(speed);
		}

		// display the current selected playback speed
		DecimalFormat df = new DecimalFormat("#.##");

		audioActionListener.changeSpeechSpeed(df.format(speed));
	}

	public void shutdown() {
		logMessage(this.getClass().getName(), "Playback shutdown.");
		if (textToSpeech != null) {
			// After shutdown this engine instance cannot be reused.
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(mFocusRequest);
	}

	public void stop() {
		logMessage(this.getClass().getName(), "Playback stop.");
		// Resetting here makes the next play() start from the beginning.
		resetValues();
		if (textToSpeech != null) {
			textToSpeech.stop();

			audioActionListener.playbackComplete();
		}
		audioActionListener.hideAudioToolbar();
	}

	/**
	 * Reads the text paragraph by paragraph. The current implementation
	 * splits the text into paragraphs at blank lines.
	 */
	public void play() {
		logMessage(this.getClass().getName(), "Playback started.");
		if (sentences != null && sentences.length >= 1) {
			try {
				// this will be null if it is just started
				// or the rest of a sentence if playback was paused
				if (currentSentence == null) {
					currentSentence = sentences[paragraphCounter][sentenceCounter];
				}

				if (textToSpeech != null) {
					// Positions reported from here on are relative to this utterance.
					pausePosition = 0;
					// QUEUE_FLUSH drops anything still queued. Every utterance uses the id
					// "audio".
					textToSpeech.speak(currentSentence,
							TextToSpeech.QUEUE_FLUSH, null, "audio");
					audioActionListener.playbackStarted();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			logMessage(this.getClass().getName(), "Error, sentences array is empty.");
		}
	}

	public abstract static class AudioActionListener {

		public boolean isAudioPlaying = false;

		/**
		 * Current implementation switches the icon between play and pause.
		 */
		public abstract void changeSpeechSpeed(String value);

		/**
		 * display the audio toolbar
		 */
		abstract void displayAudioToolbar();

		/**
		 * Hide the audio toolbar
		 */
		abstract void hideAudioToolbar();

		/**
		 * highlight the current word being read.
		 */
		abstract void highlightText(CharSequence text);

		/**
		 * Same icon as the play icon since there's either on or the other.
		 */
		abstract void playbackComplete();

		/**
		 * Same icon as the pause icon since there's either on or the other.
		 */
		abstract void playbackFocusChange();

		/**
		 * Current implementation switches the icon between play and pause.
		 */
		abstract void playbackStarted();

		/**
		 * display only if pressing the icons would go to the next or previous
		 * paragraphs.
		 * 
		 * @param previous
		 * @param next
		 */
		public abstract void updateRewindForwardButtons(boolean previous,
				boolean next);
	}

	/**
	 * Class implementation of the UtteranceProgressListener.
	 */
	public class UtteranceListener extends UtteranceProgressListener {

		private int startIndex;

		@Override
		public void onDone(String utteranceId) {

			// Counters and currentSentence change on the UI thread, the same thread that drives
			// play, pause and the rewind/forward actions.
			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Cleared so that play() reads the next sentence from the arrays instead of
					// repeating the trimmed text.
					currentSentence = null;
					// more sentences remain in the current paragraph
					if (sentenceCounter < sentences[paragraphCounter].length - 1) {
						logMessage(
								this.getClass().getName(),
								"Finished playing the current sentence. Moving to the next sentence.");
						sentenceCounter++;
						play();
					}
					// more paragraphs remain
					else if (paragraphCounter < (sentences.length - 1)) {
						logMessage(
								this.getClass().getName(),
								"Finished playing the current paragraph. Moving to the next paragraph");
						changeParagraph(true);
					} else {
						logMessage(this.getClass().getName(),
								"Finished playing text. Resetting the state.");
						resetValues();
						audioActionListener.playbackComplete();
					}
				}
			});
		}

		@Override
		public void onError(String utteranceId) {
			logMessage(this.getClass().getName(), "onError: " + utteranceId);
			// speech stopped: the icons show play again
			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					audioActionListener.playbackComplete();
				}
			});
		}

		@Override
		public void onRangeStart(String utteranceId, int startPos, int endPos,
				int frame) {
			super.onRangeStart(utteranceId, startPos, endPos, frame);
			pausePosition = startPos;
			// Range offsets are relative to the utterance, so startIndex shifts them into
			// textString. The same span object is reused, so setting it moves the single highlight
			// rather than adding another.
			spannable.setSpan(backgroundColorSpan, startPos + startIndex,
					startIndex + endPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					audioActionListener.highlightText(spannable);
				}
			});
		}

		@Override
		public void onStart(String utteranceId) {
			logMessage(this.getClass().getName(), "Starting the playback.");
			// Must run before onRangeStart for this utterance. indexOf returns the first
			// occurrence of the spoken string in textString.
			startIndex = textString.indexOf(currentSentence);
		}
	}

	public static class AudioActionListenerObj extends AudioActionListener {

		public View toolbarLayout;
		public ImageButton playPause;
		public ImageButton rewind;
		public ImageButton forward;

		public AudioActionListenerObj(View toolbarLayout) {
			super();
			this.toolbarLayout = toolbarLayout;

			this.playPause = this.toolbarLayout.findViewById(R.id.play);
			this.rewind = this.toolbarLayout.findViewById(R.id.rewind);
			this.forward = this.toolbarLayout.findViewById(R.id.forward);

			Utils.setOnTouchAlpha(playPause);
			Utils.setOnTouchAlpha(rewind);
			Utils.setOnTouchAlpha(forward);
		}

		@Override
		public void changeSpeechSpeed(String value) {
			// The speed text is ignored; only the icon switches to pause when not already playing.
			if (!this.isAudioPlaying) {
				this.isAudioPlaying = true;
				this.playPause.setImageResource(R.drawable.audio_pause);
			}
		}

		@Override
		public void displayAudioToolbar() {
			this.toolbarLayout.setVisibility(View.VISIBLE);
			this.isAudioPlaying = true;
			this.playPause.setImageResource(R.drawable.audio_pause);
		}

		@Override
		public void hideAudioToolbar() {
			this.toolbarLayout.setVisibility(View.GONE);
		}

		@Override
		public void highlightText(CharSequence text) {
		}

		@Override
		public void playbackComplete() {
			this.isAudioPlaying = false;
			this.playPause.setImageResource(R.drawable.audio_play);
		}

		@Override
		public void playbackFocusChange() {
			// update the audio icons only if it is playing.
			if (this.isAudioPlaying) {
				this.playPause.setImageResource(R.drawable.audio_play);
				this.isAudioPlaying = false;
			}
		}

		@Override
		public void playbackStarted() {
			this.isAudioPlaying = true;
			this.playPause.setImageResource(R.drawable.audio_pause);
		}

		@Override
		public void updateRewindForwardButtons(boolean previous, boolean next) {
			this.rewind.setEnabled(previous);
			// Disabled buttons are dimmed to 30% opacity.
			this.rewind.setAlpha(previous ? 1.0f : 0.3f);
			this.forward.setEnabled(next);
			this.forward.setAlpha(next ? 1.0f : 0.3f);
		}
	}
}
