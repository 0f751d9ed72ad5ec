/*
 * A WebView that acts as a native-owned window, reporting page start, finish, errors and URL loads
 * to native code through a handle. Scripts run through evaluateJavascript or javascript: URLs, and
 * results return through m_ScriptCallback, which is both a ValueCallback and a JavaScript
 * interface named KDWebWindow; the calling thread waits up to 2000 ms for them. Realization and
 * destruction either add a panel through the WindowManager (for NativeActivity) or use the
 * activity content view, and the two methods must take the same branch. System keys are routed
 * back to the activity unless the loaded HTML has a close link. onDraw and isReadyToShow work
 * together so a splash screen waits until a real frame has been drawn.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class KDNativeWebWindow extends WebView implements KDActivity.SplashDelayer
{
	/**
	 * View that had focus before this window was added; system keys go to it when the activity is
	 * not a NativeActivity.
	 */
	protected View m_MainView;
	protected int m_NativeHandle;
	/**
	 * Set by the first completed onDraw and cleared by destroy; read by loadUrl and isReadyToShow.
	 */
	protected boolean m_IsRealized;
	protected boolean m_IsKeyHandlingEnabled;
	/**
	 * Holds 0 when idle, 1 when pending, or the start time in milliseconds of the one-second draw
	 * delay in onDraw.
	 */
	protected long m_IsXPHackNeeded; // 0: no, 1: pending, otherwise timestamp
	/**
	 * Written by m_ScriptCallback while holding its monitor and returned by the runScript methods
	 * after their wait.
	 */
	private String m_ScriptResult;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public KDNativeWebWindow(Context context)
	{
		super(context);

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// A transparent background is set only below API 17.
		if (Build.VERSION.SDK_INT<17)
			setBackgroundColor(0x00000000);
		WebSettings settings = getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(context.getDatabasePath("web").getParent());
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT>=16)
		{
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		if (KDUtils.isTabletDisplay(context))
			settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\)"," like Xoom\\)"));

		WebViewClient client = new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view,String url,Bitmap favicon)
			{
				kdHandlePageStarted(m_NativeHandle);
			}

			@Override
			public void onPageFinished(WebView view,String url)
			{
				kdHandlePageFinished(m_NativeHandle);
			}

			@Override
			public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
			{
				kdHandleReceivedError(m_NativeHandle);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url)
			{
				// hand "vnd." URLs to an external app instead of letting the web engine load them
				if (url.startsWith("vnd."))
				{
					Uri uri = Uri.parse(url);
					// Each failure either retries once with a web address for the vnd.youtube
					// scheme or sets uri to null. When the loop ends without success, native code
					// decides the load.
					do
					{
						try 
						{
							getContext().startActivity(new Intent(Intent.ACTION_VIEW,uri));
							return true;
						} catch (Exception e)
						{
							e.printStackTrace();
							// when the native youtube app isn't installed, switch to m.youtube.com instead
							if (uri.getScheme().equals("vnd.youtube"))
								uri = Uri.parse("http://m.youtube.com/watch?v="+uri.getSchemeSpecificPart());
							else
								uri = null;
						}
					} while (uri!=null);
				}
				
				// Returning true stops the WebView from loading the URL itself.
				return kdHandleUrlLoad(m_NativeHandle,url);
			}
		};
		setWebViewClient(client);
		addJavascriptInterface(m_ScriptCallback,"KDWebWindow");
	}

	public KDNativeWebWindow(Context context, int handle)
	{
		this(context);
		m_NativeHandle = handle;
	}

	public void realize()
	{
    	if (getParent()!=null)
    		throw new Error("Window already realized");

    	Activity activity = (Activity) getContext();
    	// With a NativeActivity the view goes in as a full-screen, translucent application panel.
    	// Otherwise the focused view is saved before this one takes focus.
    	if (activity instanceof NativeActivity)
    	{
    		WindowManager windowManager = activity.getWindowManager();
    		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_FULLSCREEN,PixelFormat.TRANSPARENT);
    		windowManager.addView(this,layoutParams);
    	} else
    	{
    		m_MainView = activity.getCurrentFocus();
    		activity.addContentView(this,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.FILL));
    	}
		requestFocus();
	}

	@Override
	public void destroy()
	{
		m_NativeHandle = 0;
		Activity activity = (Activity) getContext();
		if (activity instanceof NativeActivity)
		{
			WindowManager windowManager = activity.getWindowManager();
			windowManager.removeView(this);
		} else
		{
			m_MainView = null;
			ViewGroup parent = (ViewGroup)getParent();
			if (parent!=null)
				parent.removeView(this);
		}

		m_IsRealized = false;
		// WebView's own destroy is deferred to a posted runnable, so it runs after the view has
		// been removed.
		KDNativeContext.dispatchMainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				KDNativeWebWindow.super.destroy();
			}});
	}

	public boolean setScrollingEnabled(boolean isEnabled)
	{
		setHorizontalScrollBarEnabled(isEnabled);
		setVerticalScrollBarEnabled(isEnabled);
		return isEnabled;
	}
	
	public void loadHtml(String html)
	{
		// A page with a close link turns on key handling, so system keys such as Back reach this
		// view, and onKeyDown turns Back into "ui:close".
		if (html.contains("href='ui:close'"))
			m_IsKeyHandlingEnabled = true;
		// Uri.encode percent-encodes the markup, so characters such as '#' and '%' survive
		// loadData.
		loadData(Uri.encode(html),"text/html;charset=UTF-8",null);
	}

	public String runScript(String script,boolean wantsResult) throws InterruptedException
	{
		// Calls that want a result always take the javascript: URL path; on API 19+ calls without
		// one use evaluateJavascript.
		return (Build.VERSION.SDK_INT>=19 && !wantsResult) ? runScriptNew(script,wantsResult) : runScriptOld(script,wantsResult);
	}

	private String runScriptOld(String script,boolean wantsResult) throws InterruptedException
	{
		StringBuilder url = new StringBuilder();
		url.append("javascript:");
		if (wantsResult)
			url.append("try{KDWebWindow.onReceiveValue(");
		url.append("eval('");
		// Escapes the script for a single-quoted string literal. Backslashes are doubled first so
		// the added escapes are not doubled again; CR is dropped, LF becomes a space, and it's
		// becomes it\'s.
		url.append(script.replace("\\","\\\\").replace("\r","").replace('\n',' ').replace("'","\\'"));
		url.append("')");
		if (wantsResult)
			url.append(");}catch(e){console.log(e);KDWebWindow.onReceiveValue(null);}");

		// The lock is held across the load and the wait; wait releases it so onReceiveValue can
		// enter. Clearing the result first means a timeout returns null, not a stale value.
		synchronized(m_ScriptCallback)
		{
			m_ScriptResult = null;
			super.loadUrl(url.toString());
			if (wantsResult)
				m_ScriptCallback.wait(2000/*ms*/);
		}
		return m_ScriptResult;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String runScriptNew(String script,boolean wantsResult) throws InterruptedException
	{
		synchronized(m_ScriptCallback)
		{
			m_ScriptResult = null;
			evaluateJavascript(script,wantsResult ? m_ScriptCallback : null);
			if (wantsResult)
				m_ScriptCallback.wait(2000/*ms*/);
		}
		return m_ScriptResult;
	}

	@Override
	public void loadUrl(String url)
	{
		if (url!=null)
			m_IsXPHackNeeded = !m_IsRealized && (url.endsWith("xpromo/main.html") || url.endsWith("xpromo/more_games.html")) ? 1 : 0;
		super.loadUrl(url);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Non-system keys, and every key once key handling is on, take the normal WebView path.
		if (!event.isSystem() || m_IsKeyHandlingEnabled)
			return super.dispatchKeyEvent(event);
		// HACK: if we hand the events to ourselves, then we won't get them in the nativeactivity, so we need to hand them to the activity directly.
		Activity activity = (Activity) getContext();
		if (activity instanceof NativeActivity)
		{
		    try
		    {
			    // Reflection reaches the NativeActivity input queue so the key is delivered to the
			    // native side; any failure falls back to the activity's dispatchKeyEvent.
			    Field field = NativeActivity.class.getDeclaredField("mCurInputQueue");
			    field.setAccessible(true);
			    Method iqgetNativePtr = InputQueue.class.getDeclaredMethod("getNativePtr");
			    Method nativeSendKeyEventMethod = InputQueue.class.getDeclaredMethod("nativeSendKeyEvent",int.class,KeyEvent.class,boolean.class);
			    nativeSendKeyEventMethod.setAccessible(true);
		    	nativeSendKeyEventMethod.invoke(InputQueue.class,iqgetNativePtr.invoke(field.get(getContext())),event,false);
		    	return true;
		    } catch (Throwable e)
		    {
		    	// fall back to handing the event to the activity directly
		    	return ((NativeActivity)getContext()).dispatchKeyEvent(event);
		    }
		} else if (m_MainView!=null)
			return m_MainView.dispatchKeyEvent(event);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// the back hasn't been handled by us, so treat as close instead
		if (keyCode==KeyEvent.KEYCODE_BACK)
			return kdHandleUrlLoad(m_NativeHandle,"ui:close");
		return super.onKeyDown(keyCode,event);
	}

	private final ValueCallback<String> m_ScriptCallback = new ValueCallback<String>()
	{
		@JavascriptInterface
		@Override
		public synchronized void onReceiveValue(String result)
		{
			m_ScriptResult = result;
			// Wakes a runScript call waiting on this same object's monitor.
			notifyAll();
		}};

	static native void kdHandlePageStarted(int nativeHandle);
	static native void kdHandlePageFinished(int nativeHandle);
	static native void kdHandleReceivedError(int nativeHandle);
	static native boolean kdHandleUrlLoad(int nativeHandle, String url);

	@Override
	protected void onDraw(Canvas canvas)
	{
		// for xpromo pages loaded before the first draw, keep invalidating for a second before drawing
		if (m_IsXPHackNeeded!=0)
		{
			// The first draw after a pending load stores the time. For 1000 ms each draw
			// invalidates and skips drawing, then drawing proceeds; e.g. pending at t=5000 delays
			// until t=6000.
			if (m_IsXPHackNeeded==1)
				m_IsXPHackNeeded = System.currentTimeMillis();
			if (System.currentTimeMillis()-m_IsXPHackNeeded<1000)
			{
				invalidate();
				return;
			}
			m_IsXPHackNeeded = 0;
		}
		// Set only when a frame is actually drawn, which isReadyToShow relies on.
		m_IsRealized = true;
		super.onDraw(canvas);
	}

	@Override
	public boolean isReadyToShow()
	{
		// The splash can end only when layout has settled, the view is visible and it has drawn at
		// least once.
		return !isLayoutRequested() && isShown() && m_IsRealized;
	}
}
