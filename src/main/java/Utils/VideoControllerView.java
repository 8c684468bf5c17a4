/*
 * Draws a bar of playback controls along the bottom of a video area and drives a player through
 * the MediaPlayerControl callbacks. The host calls setMediaPlayer and setAnchorView first. show()
 * attaches the view to the anchor, starts a once-a-second progress refresh and schedules the
 * auto-hide, and hide() detaches it and stops the refresh. The seek bar uses a 0-1000 scale mapped
 * to the player's millisecond duration, and the drag flag keeps the refresh from moving the thumb
 * under the user's finger.
 */
package Utils;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Video controls shown over the video frame: play/pause, seek bar with times and a full-screen
 * button. It shows on show() and hides itself after a few seconds.
 */
public class VideoControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds before mFadeOut hides the controls; each show() call restarts this count.
     */
    private static final int TIMEOUT = 3000;

    private MediaPlayerControl mPlayer;
    private FrameLayout mAnchor;
    private boolean mShowing, mDragging;
    private final ImageButton mPauseButton, mFullscreenButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime, mEndTime;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Runs at once from show() and then re-posts itself every 1000 ms, but only while the controls
     * are showing and the player is playing; after a pause, the next show() starts it again.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (mShowing && mPlayer != null && mPlayer.isPlaying())
                postDelayed(this, 1000);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xCC000000);
        mPauseButton = new ImageButton(context);
        mCurrentTime = new TextView(context);
        mProgress = new SeekBar(context);
        mEndTime = new TextView(context);
        mFullscreenButton = new ImageButton(context);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mFullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        mCurrentTime.setTextColor(Color.WHITE);
        mEndTime.setTextColor(Color.WHITE);
        // A per-mille scale: progress 250 means a quarter of the duration, whatever its length.
        mProgress.setMax(1000);
        bar.addView(mPauseButton);
        bar.addView(mCurrentTime);
        bar.addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mEndTime);
        bar.addView(mFullscreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null)
                    return;
                if (mPlayer.isPlaying())
                    mPlayer.pause();
                else
                    mPlayer.start();
                // show() refreshes the play/pause icon through updateButtons and restarts the hide
                // timer.
                show();
            }
        });
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null)
                    return;
                mPlayer.toggleFullScreen();
                show();
            }
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
                // The controls must not fade while the thumb is being dragged.
                removeCallbacks(mFadeOut);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (mPlayer != null && fromUser) {
                    // Example: a duration of 200000 ms at progress 250 gives 200000 * 250 / 1000 =
                    // 50000 ms, shown as 00:50. The long arithmetic keeps long durations from
                    // overflowing int.
                    int position = (int) ((long) mPlayer.getDuration() * progress / 1000L);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                // mDragging is cleared before show() so that the restarted refresh can move the
                // thumb again.
                show();
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updateButtons();
    }

    // the controls cover the anchor's video area of the given size, the bar along its bottom
    public void setAnchorView(FrameLayout anchor, int width, int height) {
        // A view can have only one parent, so it is removed from the old anchor before show() adds
        // it to a new one.
        if (mShowing && mAnchor != anchor)
            hide();
        mAnchor = anchor;
        setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    public void show() {
        // Without an anchor there is nowhere to attach the controls, so show() does nothing until
        // setAnchorView has run.
        if (mAnchor == null)
            return;
        if (!mShowing) {
            mAnchor.addView(this, getLayoutParams());
            mShowing = true;
        }
        updateButtons();
        // Pending copies are removed first, so only one refresh loop and one hide timer stay
        // alive, however often show() is called.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, TIMEOUT);
    }

    public void hide() {
        if (mAnchor != null && mShowing)
            mAnchor.removeView(this);
        removeCallbacks(mShowProgress);
        mShowing = false;
    }

    private void setProgress() {
        // Skipped while dragging so that the timer does not fight the thumb; the time text keeps
        // what onProgressChanged last set.
        if (mPlayer == null || mDragging)
            return;
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A zero duration leaves the bar where it was instead of dividing by zero, and 1000L keeps
        // position * 1000 in long range.
        if (duration > 0)
            mProgress.setProgress((int) (1000L * position / duration));
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
        mEndTime.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    private void updateButtons() {
        if (mPlayer == null)
            return;
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        mPauseButton.setEnabled(mPlayer.canPause());
        // Seeking is enabled if the player supports either direction.
        mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
        mFullscreenButton.setImageResource(mPlayer.isFullScreen() ? android.R.drawable.ic_menu_close_clear_cancel
                : android.R.drawable.ic_menu_zoom);
    }
}
