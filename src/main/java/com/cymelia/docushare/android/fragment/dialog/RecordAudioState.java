/*
 * Drives a record button, a play button and a timer label for one audio file at a fixed path,
 * keeping two flags that say whether the next press starts or stops each action. A record press
 * either hands off to the overwrite listener (when the file already exists) or starts or stops a
 * MediaRecorder that writes AMR narrowband audio. A play press starts or stops a MediaPlayer on
 * the same file. Both actions share one Handler-driven timer showing time since the last start.
 * Callers forward onOverwriteConfirmed after the overwrite prompt, and call onDestroy or
 * onUploadCancel to free the recorder and player.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RecordAudioState {
	private static final String TAG = RecordAudioState.class.getSimpleName();
	/**
	 * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms. It is passed to the recorder as its limit and
	 * shown as "2:00:00" when that limit is reached.
	 */
	private static final int MAX_DURATION_MS = 2 * 60 * 60 * 1000;

	public interface OverwriteAudioListener {
		public void onOverwriteAudio();
	}

	public interface RecordAudioErrorListener {
		public void onRecordAudioError();
		public void onPlayAudioError();
	}

	// state
	private boolean startPlaying = true;
	/**
	 * True means the next record press starts recording. False means a recording is under way,
	 * which isRecording reports. startPlaying works the same way for playback.
	 */
	private boolean startRecording = true;

	private long startedAt;
	private final File file;
	private final String filePath;
	private MediaRecorder recorder;
	private MediaPlayer player;

	// ui
	private Button recordBtn;
	private Button playBtn;
	private TextView timerView;

	private Handler handler = new Handler();
	/**
	 * Rewrites the label with the time since startedAt and reposts itself every 200 ms, so it
	 * keeps running until stopTimer removes it from the handler.
	 */
	private Runnable timerAction = new Runnable() {

		@Override
		public void run() {
			timerView.setText(formatDuration(System.currentTimeMillis() - startedAt));
			handler.postDelayed(this, 200);
		}
	};

	// actions
	private final RecordAudioErrorListener errorListener;
	private final OverwriteAudioListener overwriteListener;
	private View.OnClickListener recordBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Starting a recording would delete the existing file, so the press is handed to the
			// overwrite listener instead. Recording starts only when onOverwriteConfirmed has
			// deleted the file and replays this click.
			if (startRecording && file.exists()) {
				overwriteListener.onOverwriteAudio();
				return;
			}
			// onRecord reads the flag before it is flipped. If starting fails, startRecording sets
			// the flag to false, so this flip brings it back to true and the button stays in its
			// start state.
			onRecord(startRecording);
			startRecording = !startRecording;
			refreshRecordBtn();

			// Playback and recording use the same file. A running player is therefore released and
			// the play button reset whenever recording starts or stops.
			if (!startPlaying) {
				if (player != null) {
					player.release();
					player = null;
				}

				startPlaying = true;
				refreshPlayBtn();

			}

			// Play is enabled only while no recording is running.
			playBtn.setEnabled(startRecording);

			if (mainActionHelper != null) {
				mainActionHelper.evaluateState();
			}
		}
	};
	private View.OnClickListener playBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onPlay(startPlaying);
			startPlaying = !startPlaying;
			refreshPlayBtn();
		}
	};
	/**
	 * Optional. When set, it is told after each record state change so it can re-check its own
	 * state.
	 */
	private MainActionHelper mainActionHelper;

	public RecordAudioState(
			Button recordBtn,
			Button playBtn,
			String filePath,
			RecordAudioErrorListener errorListener,
			OverwriteAudioListener overwriteListener,
			TextView timerView) {

		this.recordBtn = recordBtn;
		this.playBtn = playBtn;
		this.filePath = filePath;
		this.file = new File(filePath);

		recordBtn.setOnClickListener(recordBtnListener);
		playBtn.setOnClickListener(playBtnListener);
		// Play starts disabled when nothing has been recorded yet.
		playBtn.setEnabled(file.exists());

		this.timerView = timerView;
		this.timerView.setText(formatDuration(0));

		// checkNotNull throws NullPointerException for a missing listener.
		this.errorListener = Preconditions.checkNotNull(errorListener);
		this.overwriteListener = Preconditions.checkNotNull(overwriteListener);
	}

	public void setMainActionHelper(MainActionHelper mainActionHelper) {
		this.mainActionHelper = mainActionHelper;
	}

	/**
	 * Moves this state onto new views. The old views lose their click listeners, and the new label
	 * takes over the old timer text. The play button stays disabled if the old one was disabled;
	 * otherwise it is enabled only when no recording runs.
	 */
	public void attachUI(Button recordBtn, Button playBtn, TextView timerView) {
		if (this.recordBtn != null) {
			this.recordBtn.setOnClickListener(null);
		}
		boolean isPlayBtnDisabled = false;
		if (this.playBtn != null) {
			this.playBtn.setOnClickListener(null);
			isPlayBtnDisabled = !this.playBtn.isEnabled();
		}
		// copy state
		timerView.setText(this.timerView.getText());

		this.timerView = timerView;
		this.recordBtn = recordBtn;
		this.playBtn = playBtn;

		recordBtn.setOnClickListener(recordBtnListener);
		playBtn.setOnClickListener(playBtnListener);

		refreshPlayBtn();
		refreshRecordBtn();

		if (isPlayBtnDisabled) {
			playBtn.setEnabled(false);
		} else {
			playBtn.setEnabled(startRecording);
		}
	}

	/**
	 * Deletes the existing file first so the replayed click passes the existence check in the
	 * record listener and actually starts recording.
	 */
	public void onOverwriteConfirmed() {
		if (file.exists()) {
			file.delete();
		}
		recordBtnListener.onClick(recordBtn);
	}

	public boolean isRecording() {
		return !startRecording;
	}

	/**
	 * Stops everything and also removes the recorded file, unlike onDestroy, which keeps it.
	 */
	public void onUploadCancel() {
		Log.d(TAG, "onUploadCancel");
		releaseResources();
		if (file.exists()) {
			file.delete();
		}
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		releaseResources();
	}

	/**
	 * stop throws IllegalStateException when the recorder or player is in no state that can be
	 * stopped. That exception is swallowed so release still runs and the fields end up null.
	 */
	private void releaseResources() {
		stopTimer();
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (IllegalStateException ex) {
			}
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException ex) {
			}
			player.release();
			player = null;
		}
	}

	private void onRecord(boolean start) {
		Log.d(TAG, "onRecord: start = " + start);
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void onPlay(boolean start) {
		Log.d(TAG, "onPlay: start = " + start);
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * Prepares synchronously before starting. On IOException the player is released and
	 * startPlaying is set to false, which the play listener's flip turns back to true.
	 */
	private void startPlaying() {
		player = new MediaPlayer();
		try {
			player.setDataSource(filePath);
			player.prepare();
		} catch (IOException e) {
			Log.e(TAG, "MediaPlayer.prepare() failed", e);
			errorListener.onPlayAudioError();
			player.release();
			player = null;
			startPlaying = false;
			return;
		}

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "MediaPlayer.onError: what = " + what + ", extra = " + extra);
				errorListener.onPlayAudioError();
				return false;
			}
		});

		// When playback ends on its own, everything is reset as a stop press would, and the button
		// is redrawn.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				stopTimer();
				player.release();
				player = null;
				startPlaying = true;
				refreshPlayBtn();
			}
		});

		startTimer();
		player.start();
	}

	/**
	 * Reached from the play listener while startPlaying is false, that is while playback runs.
	 */
	private void stopPlaying() {
		stopTimer();
		player.release();
		player = null;
	}

	/**
	 * The old file is deleted before the recorder opens the path for writing. The setters follow
	 * the order MediaRecorder requires: audio source, then output format, then output file and
	 * encoder, all before prepare.
	 */
	private void startRecording() {
		if (file.exists()) {
			file.delete();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setOutputFile(filePath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setMaxDuration(MAX_DURATION_MS);

		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "MediaRecorder.prepare() failed", e);
			errorListener.onRecordAudioError();
			recorder.release();
			recorder = null;
			startRecording = false;
			return;
		}

		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// startRecording is reset before stopRecording so the button, play state and
				// helper show the idle state. The label is then pinned to the limit, "2:00:00",
				// rather than left at the last 200 ms tick.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					Log.d(TAG, "MediaRecorder.onInfo: max duration reached");

					startRecording = true;

					refreshRecordBtn();
					playBtn.setEnabled(true);
					if (mainActionHelper != null) {
						mainActionHelper.evaluateState();
					}

					stopRecording();
					timerView.setText(formatDuration(MAX_DURATION_MS));
				} else {
					Log.d(TAG, "MediaRecorder.onInfo: what = " + what + ", extra = " + extra);
				}
			}
		});
		// Same reset as the limit case, followed by the error callback.
		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Log.e(TAG, "MediaRecorder.onError: what = " + what + ", extra = " + extra);

				startRecording = true;

				refreshRecordBtn();
				playBtn.setEnabled(true);
				if (mainActionHelper != null) {
					mainActionHelper.evaluateState();
				}

				stopRecording();
				errorListener.onRecordAudioError();
			}
		});

		startTimer();
		recorder.start();
	}

	private void stopRecording() {
		stopTimer();
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Stopped at once after start, or after an error: nothing usable was recorded.
			Log.e(TAG, "MediaRecorder.stop() failed", e);
			file.delete();
		}
		// Release runs whether or not stop succeeded.
		recorder.release();
		recorder = null;
	}

	/**
	 * Removing any pending tick first keeps a single timerAction chain running.
	 */
	private void startTimer() {
		stopTimer();
		startedAt = System.currentTimeMillis();
		handler.post(timerAction);
	}

	private void stopTimer() {
		handler.removeCallbacks(timerAction);
	}

	private void refreshPlayBtn() {
		if (startPlaying) {
			playBtn.setBackgroundResource(R.drawable.btn_audio_playback_start);
		} else {
			playBtn.setBackgroundResource(R.drawable.btn_audio_playback_stop);
		}
	}

	private void refreshRecordBtn() {
		if (startRecording) {
			recordBtn.setBackgroundResource(R.drawable.btn_audio_record_start);
		} else {
			recordBtn.setBackgroundResource(R.drawable.btn_audio_record_stop);
		}
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds and drops leftover milliseconds; hours
	 * are not padded. Example: 3,725,000 ms gives 1 h with 125,000 ms left, then 2 min with 5,000
	 * ms left, then 5 s, so the result is "1:02:05".
	 */
	private String formatDuration(long duration) {
		long hours = TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS);
		duration -= TimeUnit.HOURS.toMillis(hours);

		long minutes = TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
		duration -= TimeUnit.MINUTES.toMillis(minutes);

		long seconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);

		StringBuilder sb = new StringBuilder();
		sb.append(hours).append(":");
		if (minutes < 10) sb.append("0");
		sb.append(minutes).append(":");
		if (seconds < 10) sb.append("0");
		sb.append(seconds);

		return sb.toString();
	}
}
