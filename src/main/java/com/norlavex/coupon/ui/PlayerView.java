/*
 * Compound view that inflates a layout holding an MVideoView and forwards play, pause, resume,
 * stop and listener registration to it. Every constructor calls initView, which attaches a
 * MediaController that is set GONE, so no on-screen controls appear. Each forwarding method checks
 * videoView for null first and does nothing when it is missing.
 */
package com.norlavex.coupon.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.norlavex.coupon.R;

public class PlayerView extends RelativeLayout {

    public MVideoView videoView;

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayerView(Context context) {
        super(context);
        initView();
    }

    public final void initView() {
        // attachToRoot is true, so the inflated children are added straight into this
        // RelativeLayout, which lets the findViewById below find video_view.
        LayoutInflater.from(getContext()).inflate(R.layout.video_player_view, this, true);

        videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
    }

    public void playVideo(String path) {
        if(null != videoView) {
            // VideoView prepares the new path asynchronously; a start() called before preparation
            // finishes is remembered, and playback begins once the video is prepared.
            videoView.setVideoPath(path);
            videoView.start();
        }
    }

    /**
     * Resuming calls start() on the same VideoView, which continues from the paused position
     * rather than reloading the path.
     */
    public void setPaused(boolean paused) {
        if(null != videoView) {
            if(paused)
                videoView.pause();
            else
                videoView.start();
        }
    }

    public void stop() {
        if(null != videoView) {
            videoView.stopPlayback();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if(null != videoView) {
            videoView.setOnCompletionListener(listener);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if(null != videoView) {
            videoView.setOnErrorListener(listener);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if(null != videoView) {
            videoView.setOnPreparedListener(listener);
        }
    }
}
