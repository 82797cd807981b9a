/*
 * Hashes each finished entry with Md5Utils and compares it, as a string, with the value stored in
 * AppPreferences; a pattern is first turned into a string by LockPatternView.patternToString.
 * Callbacks reach this handler only after attach, which also sets the field used to clear that
 * view on failure.
 */
package com.bribetix.applockfingerprint.kolik.core;

import android.content.Context;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPinView;

import java.util.List;

/**
 * Listens to a pattern view and a PIN view, checks each finished entry against the stored MD5 of
 * the pattern or PIN password, and reports the result. A wrong entry is cleared from its view.
 */
public class UnlockInputHandler implements LockPatternView.PatternListener, LockPinView.PinListener {

    private Context context;
    private UnlockStateListener listener;
    private LockPatternView patternView;
    private LockPinView pinView;

    public UnlockInputHandler(Context context, UnlockStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void attach(LockPatternView patternView) {
        this.patternView = patternView;
        patternView.setOnPatternListener(this);
    }

    public void attach(LockPinView pinView) {
        this.pinView = pinView;
        pinView.setOnPinListener(this);
    }

    /**
     * Only finished entries are checked; start and per-cell events need no action.
     */
    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
        String passwd = Md5Utils.md5(LockPatternView.patternToString(pattern));
        // Calling equals on the fresh hash means a missing (null) stored password simply counts as
        // wrong.
        boolean success = passwd.equals(AppPreferences.getLockPatternPassword(context));
        // The view is cleared before the listener runs, so it is already empty when the
        // wrong-entry message shows.
        if (!success) {
            patternView.clearPattern();
        }
        listener.onResult(success);
    }

    @Override
    public void onPinEntered(String pin) {
        String passwd = Md5Utils.md5(pin);
        boolean success = passwd.equals(AppPreferences.getLockPinPassword(context));
        if (!success) {
            pinView.clearPin();
        }
        listener.onResult(success);
    }

    public interface UnlockStateListener {
        void onResult(boolean success);
    }
}
