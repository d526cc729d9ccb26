package com.valmelia.wsfdffghhfff;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands over with setPlaylist. The screens bind it to read its
 * state and start it with the play, pause, stop, previous and next actions. Every change is sent
 * as an app broadcast: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
 * and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.valmelia.wsfdffghhfff.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valmelia.wsfdffghhfff.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valmelia.wsfdffghhfff.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valmelia.wsfdffghhfff.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valmelia.wsfdffghhfff.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.broadcast.ERROR";

    static final String EXTRA_STATE = "com.valmelia.wsfdffghhfff.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "com.valmelia.wsfdffghhfff.extra.TRACK_INDEX";

    /**
     * The screens set this to 0 whenever they hand over a playlist or act on the current track.
     */
    public int startIndex;

    private Playlist playlist;
    /**
     * The track in the player. It stays the same when a reloaded copy of the playlist is handed
     * over, until another track is prepared.
     */
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoStart;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps this very object, so the screen and the service share its current index
     * and modes. With auto start on, its current track starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track in the player, null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the track in ms, -1 while no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in ms, -1 while no track is prepared or when it is unknown.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            mediaPlayer.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is in the player, playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The track is read over the network: a remote file or a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at index, or its first track when index is not valid. Play on
     * the paused track resumes it, and on the playing track leaves it playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (isPrepared() && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /**
     * An asset is read from its file descriptor at folder + "/" + uri; a remote file or a live
     * stream is read from its uri.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /**
     * Stops, then reports the track that could not be played; the screens show the message as
     * the title, which the Stopped state would otherwise clear.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_access_file, currentItem.uri)));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist picks the next track under its repeat and shuffle modes; when it has none
     * left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() == -1) {
            stop();
            return;
        }
        prepare(playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }
}
