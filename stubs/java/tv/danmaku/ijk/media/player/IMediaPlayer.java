/*
 * Stand-in for ijkplayer's IMediaPlayer (the library is not served here): only the listener
 * interfaces that the app's ijk VideoView exposes.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
