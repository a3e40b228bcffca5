/*
 * Routes text typed into an EditText, and hardware key events, to native callbacks. show() sets
 * the input type and IME action for a session, fills in the text, makes the view focusable and
 * requests focus. The focus listener then opens the soft keyboard, and each edit made while
 * focused is forwarded as characters or backspaces. Done, Back, or Enter outside multiline mode
 * drop focus. On focus loss the keyboard is hidden, the final text is reported to native code with
 * the session id, and the field is emptied.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class NutsKeyboard extends EditText {

    /**
     * Captured in the constructor before show() changes anything, so multiline mode can restore
     * the view's initial IME options.
     */
    private int mDefaultImeOptions = 0;
    /**
     * True only for keyboard type 3; then Enter does not end input and no line feed is sent when
     * focus is lost.
     */
    private boolean mMultilineMode = false;
    /**
     * Set by show() and handed back to native code, together with the final text, in
     * nutsVKBClosed.
     */
    private long mSessionId = 0;

    /**
     * Showing is deferred 100 ms on the view's handler and requests focus first, because
     * showSoftInput needs this view focused; hiding runs at once against the window token.
     * Failures in either branch are logged, not thrown.
     */
    private void activateVKB(boolean fShow)
    {
        final InputMethodManager imm = (InputMethodManager) NutsActivityContainer.getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
        if (fShow)
        {
            this.postDelayed (new Runnable()
            {
                public void run ()
                {
                    try
                    {
                        requestFocus ();
                        imm.showSoftInput (NutsKeyboard.this, InputMethodManager.SHOW_IMPLICIT);
                    }
                    catch (Exception e)
                    {
                        Log.e ("NUTS:VKB", "AndroidActivity: Exception in activateVKB(true): " + e);
                    }
                }
            }, 100);
        }
        else
        {
            try
            {
                imm.hideSoftInputFromWindow (this.getWindowToken (), 0);
            }
            catch (Exception e)
            {
                Log.e ("NUTS:VKB", "AndroidActivity: Exception in activateVKB(false): " + e);
            }
        }
    }

    // Native methods:
    private static native void nutsVKBClosed (String text, long sessionId);
    private static native boolean nutsChar (int character);
    private static native boolean nutsKeyDown (int virtualKey, int character);
    private static native boolean nutsKeyUp (int virtualKey, int character);

    public static void sendChar (int character)
    {
        nutsChar (character);
    }

    /**
     * Passes the Android key code and the event's Unicode character to native code; keys that
     * produce no character send 0.
     */
    public static void handleKeyDown (int keyCode, KeyEvent event)
    {
        // Ignored while the soft keyboard view has focus:
        View keyboard = NutsActivityContainer.getKeyboard ();
        if (keyboard != null && keyboard.isFocused ())
        {
            return;
        }
        nutsKeyDown (keyCode, event.getUnicodeChar ());
    }

    public static void handleKeyUp (int keyCode, KeyEvent event)
    {
        // Ignored while the soft keyboard view has focus:
        View keyboard = NutsActivityContainer.getKeyboard ();
        if (keyboard != null && keyboard.isFocused ())
        {
            return;
        }
        else
        {
            nutsKeyUp (keyCode, event.getUnicodeChar ());
        }
    }

    /**
     * NutsActivityContainer must already hold an activity, since it is both the view's context and
     * the source of the input method service.
     */
    public NutsKeyboard ()
    {
        super (NutsActivityContainer.getActivity ());
        mDefaultImeOptions = getImeOptions ();
        setId (101);
        this.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void beforeTextChanged (CharSequence seq, int start, int before, int count)
            {
            }

            @Override
            public void onTextChanged (CharSequence seq, int start, int before, int count)
            {
                // Only edits made while focused are forwarded. The setText in show() runs before
                // requestFocus, and setText("") runs after focus is lost, so neither reaches
                // native code.
                if (isFocused ())
                {
                    // Typing one character at the end of "abc" gives start=3, before=0, count=1,
                    // diff=1; the loop sends index 3 only, the new character.
                    int diff = count - before;
                    if (diff > 0)
                    {
                        for (int i = 0; i < diff; i ++)
                        {
                            int index = start + before + i;
                            if (seq.length () > index)
                            {
                                sendChar (seq.charAt (start + before + i));
                            }
                        }
                    }
                    else if (diff < 0)
                    {
                        // Each net removed character becomes one backspace (8); replacing two
                        // characters with one gives diff -1, so one backspace is sent and no
                        // character.
                        for (int i = 0; i < diff * -1; i ++)
                        {
                            sendChar (8); // 8 = Backspace character
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged (Editable editable)
            {
            }
        });
        this.setOnEditorActionListener (new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Done, Back, or Enter outside multiline mode end input only by dropping focus;
                // the focus listener does the rest of the work.
                if (v != null && actionId == EditorInfo.IME_ACTION_DONE)
                {
                    clearFocus ();
                    return true;
                }
                if (event != null && event.getKeyCode () == KeyEvent.KEYCODE_BACK)
                {
                    clearFocus ();
                    return true;
                }
                if (v != null && event != null)
                {
                    if (event.getKeyCode () == KeyEvent.KEYCODE_BACK)
                    {
                        clearFocus ();
                        return true;
                    }
                    if (event.getKeyCode () == KeyEvent.KEYCODE_ENTER && !mMultilineMode)
                    {
                        clearFocus ();
                        return true;
                    }
                }
                return false;
            }
        });
        this.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    activateVKB (true);
                }
                else
                {
                    // Order matters: the line feed marks the end of input, the view becomes
                    // unfocusable so taps cannot reopen it until show() runs again, and the text
                    // is reported before setText("") empties it.
                    if (!mMultilineMode) nutsChar (10); // 10 = Line Feed character; force new line at end of input
                    activateVKB (false);
                    setFocusable (false);
                    setFocusableInTouchMode (false);
                    nutsVKBClosed (getText ().toString (), mSessionId);
                    setText ("");
                }
            }
        });
    }

    public static boolean isExternalKeyboardPresent ()
    {
        // Not implemented; always reports no external keyboard.
        return false;
    }

    /**
     * Only hides the keyboard; focus and text are untouched, so nothing is reported through
     * nutsVKBClosed.
     */
    public void close ()
    {
        activateVKB (false);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event)
    {
        // Catches the release of Back before the input method consumes it, so Back ends input the
        // same way as Done.
        if (event.getKeyCode () == KeyEvent.KEYCODE_BACK && event.getAction () == KeyEvent.ACTION_UP)
        {
            clearFocus ();
            return true;
        }
        return super.onKeyPreIme (keyCode, event);
    }

    public void show (final String text, final int keyboardType, final long sessionId)
    {
        // Ending a focused session first makes the previous session report its text under the old
        // id before mSessionId is replaced.
        if (this.isFocused ())
        {
            this.clearFocus ();
        }
        mSessionId = sessionId;
        mMultilineMode = false;
        // Type 1 is visible-password text, 2 is a signed decimal number, 3 is multiline with the
        // default IME options, and anything else is plain text. All but 3 show a Done action and
        // suppress the fullscreen extract UI.
        switch (keyboardType)
        {
            case 1:
            {
                this.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                this.setImeOptions (EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            }
            case 2: // numeric
            {
                this.setInputType (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                this.setImeOptions (EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            }
            case 3: // multiline
            {
                this.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                this.setImeOptions (mDefaultImeOptions);
                mMultilineMode = true;
                break;
            }
            default: // text
            {
                this.setInputType (InputType.TYPE_CLASS_TEXT);
                this.setImeOptions (EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            }
        }
        this.setText (text);
        // Places the cursor after the prefilled text so that typing appends to it.
        this.setSelection (this.getText ().length ());
        // Re-enables the focus that the focus-loss handler turned off; requestFocus then fires the
        // focus listener, which shows the keyboard.
        this.setFocusable (true);
        this.setFocusableInTouchMode (true);
        this.requestFocus ();
    }
}
