/*
 * A SurfaceView that plays one video through a MediaPlayer and reports completion and errors to
 * native code through a handle. Two state fields drive playback: mCurrentState follows the player,
 * and mTargetState records what callers asked for. That way a play() issued before preparation, or
 * before the surface exists, is carried out later in onPrepared or surfaceChanged. openVideo only
 * runs while a surface holder is present, so a URL set earlier is opened in surfaceCreated, and
 * surface destruction releases the player. An optional caption TextView sits at the bottom of the
 * activity content, and key and touch events are forwarded to native code.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback,MediaPlayer.OnVideoSizeChangedListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	protected KDNativeContext m_NativeContext;
	/**
	 * Native peer for the completion and error callbacks; when it is zero they are skipped, and
	 * destroy sets it to zero.
	 */
	protected int m_NativeHandle;
	/**
	 * Starts non-null so setURL can call equals on it directly.
	 */
	protected String m_URL = new String();
	protected TextView m_TextView;
	/**
	 * Written when window focus is lost and read when it returns, so playback resumes only if it
	 * was running at the moment of loss.
	 */
	protected boolean m_WasPlayingWhenFocusLost;

	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * What the player is doing now; only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED allow
	 * player calls (see isInPlaybackState).
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * What callers last requested; it survives a reopen so a pending play() still takes effect
	 * after preparation.
	 */
	private int mTargetState  = STATE_IDLE;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; openVideo needs it to attach the
	 * display.
	 */
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer;
	/**
	 * Video size from onVideoSizeChanged; zero until known, which makes onMeasure fall back to the
	 * default size.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	public KDNativeVideoWindow(KDNativeContext context, int handle)
	{
		super(context.getActivity());
		setFocusableInTouchMode(true);
		setZOrderMediaOverlay(true);
	    m_NativeContext = context;
	    m_NativeHandle = handle;

	    SurfaceHolder holder = getHolder();
	    holder.addCallback(this);
	    //noinspection deprecation
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    mCurrentState = STATE_IDLE;
	    mTargetState  = STATE_IDLE;
	}

	public void realize()
	{
		// realize may succeed once per attachment; a second call throws Error.
		if (getParent()!=null)
    		throw new Error("Window already realized");
    	Activity activity = (Activity) getContext();
    	activity.addContentView(this,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
		// A caption created before realize is attached now, because realizeText does nothing while
		// this view has no parent.
		realizeText();
		requestFocus();
	}

	private void realizeText()
	{
		if (getParent()!=null && m_TextView!=null)
		{
			Activity activity = (Activity) getContext();
			activity.addContentView(m_TextView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
		}
	}

	public void destroy()
	{
		// Cleared before release so no further native notices are sent, including the one that
		// stop posts.
		m_NativeHandle = 0; // we will receive no further death notice
		if (getParent()!=null)
		{
			if (m_TextView!=null)
				((ViewGroup)m_TextView.getParent()).removeView(m_TextView);
			((ViewGroup)getParent()).removeView(this);
		}    	
		release(true/*clearTargetState*/);
	}

	public String getURL()
	{
		return m_URL;
	}

	public void setURL(String url)
	{
		// The same URL keeps the current player; a new one releases it (keeping the target state)
		// and reopens.
		if (m_URL.equals(url))
			return; // cache hit
		m_URL = url;
		openVideo();
		requestLayout();
		invalidate();
	}

	public String getText()
	{
		return m_TextView==null?null:m_TextView.getText().toString();
	}

	public void setText(String text)
	{
		if (m_TextView==null)
		{
			// An empty string does not create the caption; once it exists, any text, including
			// empty, is set on it.
			if (text.isEmpty())
				return;
			m_TextView = new TextView(getContext()); 
			m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
			m_TextView.setTextColor(Color.WHITE);
			m_TextView.setTypeface(null,Typeface.BOLD);
			m_TextView.setTextSize(KDUtils.isTabletDisplay(getContext())?32.0f:18.0f);
			m_TextView.setShadowLayer(2.0f,0.0f,0.0f,Color.BLACK);
			realizeText();
		}
		m_TextView.setText(text);
	}

	public int getPlaybackTime()
	{
		// Reports 0 while no prepared player exists.
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/*package*/ static native void kdHandleError(int nativeHandle);

	/*package*/ static native void kdHandlePlaybackFinished(int nativeHandle);

	public void play()
	{
		// In a playback state playback starts now; otherwise only the target is recorded and
		// onPrepared starts it.
		if (isInPlaybackState())
		{
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	public void stop()
	{
		release(true/*clearTargetState*/);
		// The finished notice is posted to the main handler, so native code receives it after stop
		// returns; the handle is checked when the runnable runs, so a destroy in between
		// suppresses it.
		KDNativeContext.dispatchMainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (m_NativeHandle!=0)
					kdHandlePlaybackFinished(m_NativeHandle);
			}});
	}

	public void pause()
	{
		// Only a player that is actually playing is paused, but the target is set either way so a
		// pending prepare will not start playback.
		if (isInPlaybackState())
		{
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}

	public boolean isPlaying()
	{
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	private void openVideo()
	{
		if (mSurfaceHolder==null)
			return; // expect surfaceCreated() call
		// Keeps the target state so a play() made before the reopen still applies once preparation
		// finishes.
		release(/*clearTargetState=*/false);
		try
		{
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			if (m_URL.indexOf(':')>=0)
			{
				mMediaPlayer.setDataSource(getContext(),Uri.parse(m_URL));
			} else
			{
				AssetFileDescriptor fd = m_NativeContext.openAssetFd(m_URL);
				try
				{
					mMediaPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
				} finally
				{
					// setDataSource lets the caller close the descriptor once it returns.
					fd.close();
				}
			}
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once; onPrepared or onError follows on a later callback.
			mMediaPlayer.prepareAsync();
			// we don't set the target state here either, but preserve the target state that was there before.
			mCurrentState = STATE_PREPARING;
		} catch (Throwable t)
		{
			Log.w("KDVideoWindow","Unable to open '"+m_URL+"', "+t.toString());
			// Open failures take the same route as player errors, so native code gets one error
			// notice either way.
			onError(mMediaPlayer,MediaPlayer.MEDIA_ERROR_UNKNOWN,0);
		}
	}

	private void release(boolean cleartargetstate)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate)
				mTargetState  = STATE_IDLE;
		}
	}

	/**
	 * True only for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player.
	 */
	private boolean isInPlaybackState()
	{
		return (mMediaPlayer != null && mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			// Zero dimensions mean the size is not yet known, so the buffer and layout are left
			// unchanged.
			getHolder().setFixedSize(mVideoWidth,mVideoHeight);
			requestLayout(); // this will refetch the video size
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		mCurrentState = STATE_PREPARED;

		// With any other target the player stays PREPARED until a later play().
		if (mTargetState==STATE_PLAYING)
			play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		// The target also becomes completed so surfaceChanged will not restart playback.
		mTargetState  = STATE_PLAYBACK_COMPLETED;
		if (m_NativeHandle!=0)
			kdHandlePlaybackFinished(m_NativeHandle);
	}

	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err) 
	{
		mCurrentState = STATE_ERROR;
		mTargetState  = STATE_ERROR;
		if (m_NativeHandle!=0)
			kdHandleError(m_NativeHandle);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		boolean isValidState =  (mTargetState == STATE_PLAYING);
		// Playback resumes only once the surface matches the fixed video size, e.g. 1280x720 on
		// both.
		boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
		if (mMediaPlayer != null && isValidState && hasValidSize)
			play();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		mSurfaceHolder = holder;
		openVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		mSurfaceHolder = null;
		// after we return from this we can't use the surface any more
		release(/*clearTargetState=*/true);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0)
		{
			// scale to fit while keeping the aspect ratio (letterbox).
			float kX = (float) width / (float) mVideoWidth;
			float kY = (float) height / (float) mVideoHeight;
			// Example: a 1920x1080 view and 1800x1000 video give kX≈1.067 and kY=1.08, so k≈1.067,
			// which is snapped to 1.0 and yields 1800x1000. A 1280x720 video gives k=1.5, which
			// yields 1920x1080.
			float k = Math.min(kX,kY);
			if (k>1.0f && k<1.1f)
				k = 1.0f; // avoid to scale up just because we need to take an extra video pixel or two
			width = (int)(mVideoWidth * k);
			height = (int)(mVideoHeight * k);
		}
		setMeasuredDimension(width,height);
    }

    /** keep track of focus in order to pause and resume playback */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (!hasWindowFocus)
		{
			m_WasPlayingWhenFocusLost = isPlaying();
			if (m_WasPlayingWhenFocusLost)
				pause();
		} else
		{
			if (m_WasPlayingWhenFocusLost)
				play();
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return KDNativeWindow.kdHandleKeyEventNative(m_NativeHandle,event.getAction(),event.getKeyCode());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the first pointer's id and coordinates are forwarded.
		return KDNativeWindow.kdHandlePointerEventNative(m_NativeHandle,event.getPointerId(0),event.getAction(),event.getX(0),event.getY(0));
	}
}
