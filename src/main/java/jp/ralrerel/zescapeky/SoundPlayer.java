/*
 * Plays raw sound resources through MediaPlayer instances pooled in a static four-slot array
 * indexed by channel, so after loading, every instance on the same channel shares one player;
 * create always picks channel 1. load must run before play: it resets and prepares the slot's
 * player and, on failure, silences the instance so play, pause and setVolume do nothing.
 */
package jp.ralrerel.zescapeky;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

final class SoundPlayer {
	private static MediaPlayer[] players = new MediaPlayer[4];
	MediaPlayer player;
	private boolean silenced;
	public int channel;	// index into players
	private long lastPlayTime;

	public final void setVolume(int volume) {
		if (!silenced && player != null) {
			// Volume is on a 0–100 scale; 50 becomes 0.5 for left and right.
			float vol = (float)volume / 100;
			player.setVolume(vol, vol);
		}
	}

	public final void load(IntBox soundId) {
		if (players[channel] == null) {
			players[channel] = new MediaPlayer(); 
		}
		player = players[channel];
		if (player != null) {
			player.reset();
		}
		try {
			int id = soundId.value;
			AssetFileDescriptor afd = GameView.appContext.getResources().openRawResourceFd(id);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
			} finally {
				afd.close();
			}
			player.prepare();
		} catch (Exception e) {
			Log.e("MyInfo", "Exception in setSound");
			// An unprepared player must not be started, so the player stays silenced.
			silenced = true;
			return;
		}
		silenced = false;
	}

	public final void play() {
		if (!silenced && player != null) {
			long currentTime = System.currentTimeMillis();
			// Restarts are throttled, so a play within 30 ms of the previous one is dropped.
			if (currentTime - lastPlayTime >= 30) {
				player.seekTo(0);
				player.start();
				lastPlayTime = currentTime;
			}
		}
	}

	public final void pause() {
		if (!silenced && player != null && player.isPlaying()) {
			player.pause();
			try {
				Thread.sleep(30);
			} catch (Exception exception) {}
		}
	}
	
	public static SoundPlayer create() {
		SoundPlayer soundPlayer = new SoundPlayer();
		soundPlayer.channel = 1;
		return soundPlayer;
	}

}
