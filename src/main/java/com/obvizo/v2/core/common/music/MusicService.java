/*
 * Controllers add items, then play, pause, stop, reset or skip. SessionCallback funnels each
 * command into play and setState, which share mQueue and mCurrentIndex. Only play starts the
 * notification, for the current item's section. onCreate must run first, since it builds the
 * session and notification manager that every later call uses.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the media session and plays its queue, as far as the session shows it: metadata and
 * playback state. MusicNotificationManager shows it.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    /**
     * Items are only ever appended. Each item's queue id is the list size before it was added, so
     * ids run 0, 1, 2 and match positions.
     */
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * This is -1 until the first play. After that it always indexes into mQueue, since nothing
     * here removes items.
     */
    private int mCurrentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag, MediaControllerCompat refuses addQueueItem, so onAddQueueItem would
        // never be reached.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // Rethrown unchecked, so a failed notification setup fails onCreate outright.
            throw new IllegalStateException("Could not create the media notification", e);
        }
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets this same root, and onLoadChildren gives it no children.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private long getPosition() {
        // The session's controller advances the position of a playing state to the current time.
        PlaybackStateCompat state = mSession.getController().getPlaybackState();
        // A session that has never had a state reports 0.
        return state == null ? 0 : state.getPosition();
    }

    private void setState(int state, long position) {
        // Example with two queued items: at index 0 the only skip added is SKIP_TO_NEXT, at index
        // 1 only SKIP_TO_PREVIOUS. The bounds match onSkipToNext and onSkipToPrevious, so an
        // offered skip is always accepted.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex + 1 < mQueue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Speed 0 freezes the reported position in paused, stopped and reset states, so a later
        // resume reads back the exact point where it stopped.
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, speed)
                .build());
    }

    private void startNotification() {
        // This needs a valid mCurrentIndex and an item with an extras bundle, or it throws.
        // Missing keys just pass null.
        Bundle extras = mQueue.get(mCurrentIndex).getDescription().getExtras();
        mMusicNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
    }

    private void play(int index) {
        // Resuming the current item keeps its position; another item starts at 0.
        long position = index == mCurrentIndex ? getPosition() : 0;
        mCurrentIndex = index;
        MediaDescriptionCompat description = mQueue.get(index).getDescription();
        Bundle extras = description.getExtras();

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, description.getSubtitle());
        // Every String extra is copied under its own key, for example __SECTION_ID__, into the
        // metadata. Extras of other types are left out.
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                builder.putString(key, extras.getString(key));
            }
        }
        MediaMetadataCompat metadata = builder.build();
        mSession.setMetadata(metadata);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        startNotification();

        // Once the art is cached, setting the same metadata again posts the notification with it.
        String thumbnail = extras.getString("__LARGE_THUMBNAIL__");
        // A fetch is started only when a thumbnail is given and not yet cached.
        if (!TextUtils.isEmpty(thumbnail) && AlbumArtCache.getInstance().getBigImage(thumbnail) == null) {
            AlbumArtCache.getInstance().fetch(thumbnail, (artUrl, bigImage) -> {
                // The listener runs later on the main thread. If playback has moved on, say from
                // item 0 to item 1 before the art arrived, the old item's metadata is not put
                // back.
                if (index == mCurrentIndex) {
                    mSession.setMetadata(metadata);
                }
            });
        }
    }

    private boolean hasMediaId(int index, String mediaId) {
        return Objects.equals(mediaId, mQueue.get(index).getDescription().getMediaId());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
            mSession.setQueue(mQueue);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The current item when it has that media id, else the first queued one that has it.
            int index = mCurrentIndex >= 0 && hasMediaId(mCurrentIndex, mediaId) ? mCurrentIndex : 0;
            // Example with queue ids [1, 1, 3] and current index 1: a request for 1 resumes index
            // 1 in place. A request for 3 scans from 0 and plays index 2. An unknown id runs past
            // the end and nothing plays.
            while (index < mQueue.size() && !hasMediaId(index, mediaId)) {
                index++;
            }
            if (index < mQueue.size()) {
                play(index);
            }
        }

        @Override
        public void onPause() {
            if (mCurrentIndex >= 0) {
                setState(PlaybackStateCompat.STATE_PAUSED, getPosition());
            }
        }

        @Override
        public void onStop() {
            // Unlike onPause, this does not require a current item. With mCurrentIndex -1 and
            // items queued, setState still offers skip-to-next, which then plays index 0.
            setState(PlaybackStateCompat.STATE_STOPPED, getPosition());
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stream that keeps no buffer starts over.
            if ("ACTION_RESET".equals(action)) {
                // Position 0 and speed 0 mean that a later play of the same item resumes from the
                // start, since getPosition then reads 0.
                setState(PlaybackStateCompat.STATE_NONE, 0);
            }
        }

        @Override
        public void onSkipToNext() {
            if (mCurrentIndex + 1 < mQueue.size()) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }
    }
}
