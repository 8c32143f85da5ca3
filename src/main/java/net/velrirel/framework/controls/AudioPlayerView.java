package net.velrirel.framework.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.velrirel.story.recorder.R;

/**
 * Plays a recorded sound: a play/pause button, a seek bar and the time.
 */
public class AudioPlayerView extends LinearLayout {

	private ImageView playButton;
	private SeekBar seekBar;
	private TextView timeText;
	private MediaPlayer player;
	private boolean bPrepared;
	private long estimate;
	private final Handler progressHandler = new Handler();

	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (player != null && bPrepared) {
				seekBar.setProgress(player.getCurrentPosition());
				showTime(player.getCurrentPosition());
				if (player.isPlaying())
					progressHandler.postDelayed(this, 200);
			}
		}
	};

	public AudioPlayerView(Context context) {
		this(context, null);
	}

	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_audio_player_view, this, true);
		playButton = (ImageView) findViewById(R.id.play_button);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		timeText = (TextView) findViewById(R.id.time_text);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePlay();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && player != null && bPrepared) {
					player.seekTo(progress);
					showTime(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	/** Prepares the local file; getEstimate then gives its length, 0 when it can't be played. */
	public void initPlay(String pathname) {
		initPlay(pathname, null);
	}

	/** Plays the local file, or streams url when the file is not there (yet). */
	public void initPlay(String pathname, String url) {
		stopPlaying();
		estimate = 0;
		bPrepared = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playButton.setImageResource(android.R.drawable.ic_media_play);
				seekBar.setProgress(0);
				showTime(0);
			}
		});
		try {
			if (pathname != null && new File(pathname).exists()) {
				player.setDataSource(pathname);
				player.prepare();
				onPrepared();
			} else if (url != null) {
				player.setDataSource(url);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						AudioPlayerView.this.onPrepared();
					}
				});
				player.prepareAsync();
			}
		} catch (Exception e) {
			Log.d("AudioPlayerView", "cannot play " + pathname, e);
		}
	}

	private void onPrepared() {
		bPrepared = true;
		estimate = Math.max(player.getDuration(), 0);
		seekBar.setMax((int) estimate);
		showTime(0);
	}

	/** The length in milliseconds. */
	public long getEstimate() {
		return estimate;
	}

	private void togglePlay() {
		if (player == null || !bPrepared)
			return;
		if (player.isPlaying()) {
			player.pause();
			playButton.setImageResource(android.R.drawable.ic_media_play);
		} else {
			player.start();
			playButton.setImageResource(android.R.drawable.ic_media_pause);
			progressHandler.post(progressUpdater);
		}
	}

	public void stopPlaying() {
		progressHandler.removeCallbacks(progressUpdater);
		if (player != null) {
			if (bPrepared && player.isPlaying())
				player.stop();
			player.release();
			player = null;
		}
		bPrepared = false;
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlaying();
		super.onDetachedFromWindow();
	}

	private void showTime(long position) {
		timeText.setText(String.format("%d:%02d / %d:%02d", position / 60000, position / 1000 % 60,
				estimate / 60000, estimate / 1000 % 60));
	}
}
