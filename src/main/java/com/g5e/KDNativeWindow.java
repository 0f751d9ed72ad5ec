/*
 * Hosts native rendering and input in a SurfaceView. After construction with a native handle,
 * realize installs the view as the activity's content and returns its SurfaceHolder, and setSize
 * fixes the buffer resolution. Touch, key and input-method text are forwarded to native functions
 * tagged with m_NativeHandle, with touch coordinates rescaled from the view size to that
 * resolution. Soft keyboard visibility is tracked from the input method's asynchronous results. As
 * a splash delayer, the window reports ready once the native side has swapped a frame.
 */
package com.g5e;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback, KDActivity.SplashDelayer {
    /**
     * Receives the asynchronous result of each showKeyboard request; its callback runs on the
     * thread that constructed the window, since the Handler binds to that thread's looper.
     */
    protected ResultReceiver m_KeyboardResultReceiver;
    /**
     * Changes only when the input method manager reports a result for a showKeyboard call, so it
     * lags the request; isKeyboardShown returns it.
     */
    protected boolean m_IsKeyboardShown;
    /**
     * Armed by onWindowFocusChanged on the listed boards and consumed by the next shown result,
     * which then hides and reshows the keyboard once.
     */
    protected boolean m_DoHTCKeyboardWorkaround;
    /**
     * Native render size set by setSize; while either is zero, touch coordinates pass through
     * unscaled.
     */
    protected int m_NativeWidth;
    protected int m_NativeHeight;
    /**
     * Passed to every native call; destroy sets it to zero, and later callbacks still forward with
     * that zero.
     */
    protected int m_NativeHandle;

    static native void kdHandleSurfaceDestroyedNative(int handle);
    static native boolean kdHandlePointerEventNative(int handle, int pointerId, int action, float x, float y);
    static native boolean kdHandleKeyEventNative(int handle, int action, int keyCode);
    static native boolean kdHandleCharEventNative(int handle, int charCode);
    static native int kdGetSwapCountNative(int handle);

    private KDNativeWindow(Context context)
    {
        super(context);

        // Lets the view take focus in touch mode, which requestFocus in realize and showSoftInput
        // rely on for key and IME input.
        setFocusableInTouchMode(true);

        m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only the two hidden codes mean hidden; any other code, such as shown or
                // unchanged-shown, counts as shown.
                if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN)
                    m_IsKeyboardShown = false;
                else
                    m_IsKeyboardShown = true;

                if (m_IsKeyboardShown && m_DoHTCKeyboardWorkaround) {
                    // Cleared before reshowing because the second showKeyboard(true) reports back
                    // to this same receiver; if the flag stayed set, each shown result would
                    // trigger another hide and show.
                    m_DoHTCKeyboardWorkaround = false;

                    // The following is a workaround for some keyboards on HTC devices
                    showKeyboard(false);
                    showKeyboard(true);
                }
            }
        };

        // Make sure we receive the callbacks.
        getHolder().addCallback(this);
    }

    public KDNativeWindow(Context context, int handle)
    {
        this(context);

        m_NativeHandle = handle;
    }

    public SurfaceHolder realize()
    {
        // Throws ClassCastException if the window was created with any other context type.
        final KDNativeActivity activity = (KDNativeActivity)getContext();

        // Replace layout of activity with this native window
        DisplayMetrics dm = KDUtils.getDisplayMetrics(activity);
        // Sized from KDUtils.getDisplayMetrics, which reports the longer side as width, so the
        // view is laid out in landscape.
        activity.setContentView(this, new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels));
        // If the window already has focus, no change event will arrive, so the check below calls
        // onWindowFocusChanged directly to arm the keyboard workaround.
        requestFocus();

        // Send window focus change events if the activity already has window focus.
        if (hasWindowFocus())
            onWindowFocusChanged(true);

        // Native code draws into this holder's surface; of the surface callbacks, only destruction
        // is reported back.
        return getHolder();
    }

    public void destroy()
    {
        // Only clears the handle; the surface and its callbacks stay registered.
        m_NativeHandle = 0;
    }

    public void setSize(int width, int height)
    {
        m_NativeWidth = width;
        m_NativeHeight = height;
        // Fixes the surface buffer at the native resolution, which the system scales to the view
        // size; onTouchEvent applies the inverse scale to touch coordinates.
        getHolder().setFixedSize(m_NativeWidth, m_NativeHeight);
    }

    public void showKeyboard(boolean show)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The result arrives later through m_KeyboardResultReceiver, so isKeyboardShown does not
        // reflect this call right away.
        if (show)
            imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
        else
            imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
    }

    public boolean isKeyboardShown()
    {
        return m_IsKeyboardShown;
    }

    //
    // SurfaceHolder.Callback methods.
    //
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        kdHandleSurfaceDestroyedNative(m_NativeHandle);
    }

    //
    // SurfaceView methods.
    //
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int idxBegin, idxEnd;

        // Pointer down and up actions carry the index of the changed pointer in these bits; a
        // plain down or up gives 0. Example: action 0x0105 (second pointer down) gives index 1.
        idxBegin = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        idxEnd = idxBegin + 1;

        // Compares the whole action word: a move carries no index bits, so every active pointer is
        // reported instead of one.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Report move events for all active pointers
            idxBegin = 0;
            idxEnd = idxBegin + event.getPointerCount();
        }

        for (int idx = idxBegin; idx < idxEnd; ++idx) {
            float x, y;

            x = event.getX(idx);
            y = event.getY(idx);

            if (m_NativeWidth > 0 && m_NativeHeight > 0) {
                // Maps view coordinates to native ones. Example: native 800x480 in a 1600x960 view
                // turns a touch at (1000, 500) into (500, 250).
                x *= (float)m_NativeWidth / (float)getWidth();
                y *= (float)m_NativeHeight / (float)getHeight();
            }

            // The unmasked action, index bits included, is passed through; the first pointer that
            // native code rejects stops the loop and marks the whole event unhandled.
            if (!kdHandlePointerEventNative(m_NativeHandle, event.getPointerId(idx), event.getAction(), x, y))
                return false;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key event goes first and only its result is returned; the results of the character
        // events below are ignored.
        boolean retVal = kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());

        switch (event.getKeyCode()) {
        // Enter and delete are mapped explicitly to newline and backspace; other keys use
        // getUnicodeChar, where 0 means no character and nothing is sent.
        case KeyEvent.KEYCODE_ENTER:
            kdHandleCharEventNative(m_NativeHandle, '\n');
            break;
        case KeyEvent.KEYCODE_DEL:
            kdHandleCharEventNative(m_NativeHandle, '\b');
            break;
        default:
            int unichar = event.getUnicodeChar();
            if (unichar != 0)
                kdHandleCharEventNative(m_NativeHandle, unichar);
            break;
        }

        return retVal;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key releases produce no character event, so each character is sent once, on key down.
        return kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // An unknown key code carries a character sequence; forward each character.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // Repeated known keys are not reported here; only the text of a KEYCODE_UNKNOWN event
            // is forwarded, one UTF-16 unit per native call.
            String s = event.getCharacters();

            for (int i = 0; i < s.length(); ++i)
                kdHandleCharEventNative(m_NativeHandle, s.charAt(i));
        }
        // Reports the event as unhandled even after forwarding its characters.
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Tell IME to use the Done action when the input button is pressed.
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        // Keeps the input method from opening its fullscreen extracted text editor, so typing
        // stays over the game view.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        // With fullEditor false, committed text reaches the view as key events; text longer than
        // one character arrives as a single multiple-key event with KEYCODE_UNKNOWN, which
        // onKeyMultiple unpacks.
        return new BaseInputConnection(this, false) {
            private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // Deleting through this call sends no DEL key, so one synthetic DEL down and up is
                // routed through the key handlers, giving native code one backspace per call
                // whatever the lengths.
                KDNativeWindow.this.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
                KDNativeWindow.this.onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);
                return super.deleteSurroundingText(leftLength, rightLength);
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // On some HTC devices workaround is needed for keyboard to work correctly
        if ((Build.BOARD.equals("inc") ||
            Build.BOARD.equals("mecha") ||
            Build.BOARD.equals("marvel") ||
            Build.BOARD.equals("marvelc") ||
            Build.BOARD.equals("supersonic")) &&
            hasFocus)
        {
            // Set only on gaining focus and never cleared on losing it; the receiver clears it
            // after the next shown result.
            m_DoHTCKeyboardWorkaround = true;
        }
    }

    @Override
    public boolean isReadyToShow() {
        // Holds the splash until a surface exists and native code reports at least one buffer
        // swap, that is, a presented frame.
        return getHolder().getSurface() != null && kdGetSwapCountNative(m_NativeHandle) > 0;
    }
}
