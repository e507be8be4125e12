/*
 * Shows one raw-resource video full screen over the activity. All of its state is static, so only
 * one video can play at a time. play adds a new view and listeners, and the video is removed by
 * clear. Completion, or two taps within two seconds, calls clear(true), which tells JavaScript
 * through sendToJS_PlayVideoResult. pause and resume keep the playback position across
 * interruptions. resume replays the same resource when resuming fails.
 */
package us.brivitra.interaction;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import us.brivitra.interaction.ui.CustomVideoView;
import us.brivitra.magician.R;
import us.brivitra.utils.LogUtil;

public class PlayVideoWrapper {
    /**
     * The bridge is held through a weak reference. clear(true) and resume both call get on it when
     * they reply or replay.
     */
    private static WeakReference<EgretNativeAndroid> nativeAndroid;
    private static VideoView mVideoView;

    /**
     * This player is set only once onPrepared has run, and resume relies on it.
     */
    public static MediaPlayer mMediaPlayer;
    private static int mCurrentPosition = 0;
    private static long touchTime = 0;
    /**
     * The value is 1 while a video view is showing and 0 otherwise. It protects clear and touch
     * handling from running twice.
     */
    private static byte videoState = 0;
    private static Toast toast;
    private static int videoId = 0;

    /**
     * Nothing happens unless a video is showing, so completion followed by a skip tap notifies
     * JavaScript only once. The saved position is reset to 0, so the next video starts from the
     * beginning.
     */
    public static void clear(boolean callback){
        if(videoState == 1) {
            videoState = 0;
            mCurrentPosition = 0;
            if (mVideoView != null) {
                ViewGroup parent = (ViewGroup) mVideoView.getParent();
                if (parent != null) {
                    parent.removeView(mVideoView);
                }
                mVideoView.setVisibility(View.GONE);
                mVideoView = null;
            }
            if(callback) {
                nativeAndroid.get().callExternalInterface("sendToJS_PlayVideoResult","");
            }
        }
    }

    public static void play(final Context context, int id, EgretNativeAndroid _nativeAndroid) {
        videoId = id;
        nativeAndroid = new WeakReference<>(_nativeAndroid);
        // Any earlier video is removed without a callback before the new view is added.
        clear(false);
        mVideoView = new CustomVideoView(context);
        // The video surface is placed above the activity window so that the game view does not
        // cover it.
        mVideoView.setZOrderOnTop(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.FILL;
        ((Activity) context).addContentView(mVideoView, lp);

        String path = "android.resource://" + context.getPackageName() + File.separator + id;
        mVideoView.setVideoURI(Uri.parse(path));

        mVideoView.start();
        videoState = 1;

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mMediaPlayer = mediaPlayer;
                // Seeking to the saved position resumes an interrupted video where it stopped.
                // After clear, the position is 0.
                mMediaPlayer.seekTo(mCurrentPosition);
                if (!mVideoView.isPlaying()) {
                    mVideoView.start();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LogUtil.d("PlayVideoWrapper","play video onCompletion");
                clear(true);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if(videoState == 1) {
                        PlayVideoWrapper.onTouch(context);
                    }
                }
                // Returning false leaves the touch for the video view's own handling as well.
                return false;
            }
        });
    }

    //暂停播放并记录当前位置
    public static void pause() {
            if (mVideoView != null && mVideoView.isPlaying()) {
            mCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    //从记录的位置继续播放，失败时重新播放
    public static void resume(Context context){
        // A failure, such as mMediaPlayer still being null before prepare, makes the catch call
        // play again. play clears the old view, which resets the position, so the video restarts
        // from the beginning.
        try {
            if (mVideoView != null && !mVideoView.isPlaying()) {
                mMediaPlayer.seekTo(mCurrentPosition);
                mVideoView.start();
            }
        }catch(Exception e){
            e.printStackTrace();
            play(context, videoId, nativeAndroid.get());
        }
    }

    private static void clearToast(){
        if(toast != null){
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The first tap shows a skip hint and records its time, and a second tap within 2000 ms closes
     * the video. For example, taps at 10000 and 11500 ms are 1500 apart, so the video closes. A
     * second tap at 12500 ms is 2500 apart, so it shows the hint again and becomes the new first
     * tap.
     */
    public static void onTouch(Context context) {
        clearToast();
        long curTime = System.currentTimeMillis();
        final long spacing = 2000;
        if (touchTime > 0 && (curTime - touchTime) <= spacing) {
            LogUtil.d("JS PlayVideoWrapper","play video close");
            clear(true);
        } else {
            touchTime = System.currentTimeMillis();
            toast = Toast.makeText(context, R.string.game_video_skip, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
}
