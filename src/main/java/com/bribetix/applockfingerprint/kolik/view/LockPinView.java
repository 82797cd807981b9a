/*
 * Builds its whole layout in code from a PinTheme: a row of dot views above four key rows, all
 * rebuilt from scratch on each applyTheme. A click on a digit key appends that key's shown text to
 * the pin buffer. At full length the dots are refreshed before the listener is called with the
 * string. clearPin empties the buffer, puts digits back on the keys, possibly shuffled, and
 * empties the dots; build ends by calling it, so new keys only get their text there.
 */
package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.theme.PinTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Four dots over a keypad of the digits 0-9 and a delete key. The listener hears the PIN once the
 * fourth digit is entered; the entry stays until clearPin, or until the next key starts a new one.
 */
public class LockPinView extends LinearLayout implements View.OnClickListener {

    /**
     * Sets both the number of dots and the length at which the listener fires; the keypad layout
     * does not depend on it.
     */
    private static final int PIN_LENGTH = 4;

    private final StringBuilder pin = new StringBuilder();
    private final List<TextView> digitKeys = new ArrayList<>();
    private final View[] dots = new View[PIN_LENGTH];
    private TextView deleteKey;
    private PinListener listener;
    private int textColor;
    /**
     * Ring width for the dots and key circles. It is set in build before any circle is made,
     * because circle reads it.
     */
    private int dotStroke;

    public LockPinView(Context context) {
        this(context, null);
    }

    public LockPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Until a theme is applied, the built-in sizes and white text.
        PinTheme defaults = new PinTheme();
        defaults.setResType(1000);
        // Building here makes the view usable before any theme is applied.
        build(defaults);
    }

    public void setOnPinListener(PinListener listener) {
        this.listener = listener;
    }

    public void applyTheme(Theme theme) {
        build(theme instanceof PinTheme ? (PinTheme) theme : new PinTheme(theme));
    }

    public void clearPin() {
        pin.setLength(0);
        placeDigits();
        updateDots();
    }

    private void build(PinTheme theme) {
        // Old views and the old key list are cleared first, so keys from an earlier build neither
        // stay on screen nor keep receiving digits.
        removeAllViews();
        digitKeys.clear();
        textColor = theme.getTextColor();
        dotStroke = DensityUtil.dpToPx(getContext(), 1);
        int dotSize = (int) theme.getDotSize();
        int dotMargin = (int) theme.getDotMargin();
        int keySize = (int) theme.getKeySize();
        int hKeyMargin = (int) theme.gethKeyMargin();
        int vKeyMargin = (int) theme.getvKeyMargin();

        LinearLayout dotRow = new LinearLayout(getContext());
        for (int i = 0; i < PIN_LENGTH; i++) {
            dots[i] = new View(getContext());
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            dotRow.addView(dots[i], params);
        }
        LayoutParams dotRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dotRowParams.bottomMargin = (int) theme.getKeyDotMargin();
        addView(dotRow, dotRowParams);

        // Rows of three: nine digit keys, then a blank, the last digit and delete.
        for (int row = 0; row < 4; row++) {
            LinearLayout keyRow = new LinearLayout(getContext());
            for (int column = 0; column < 3; column++) {
                View key;
                // The bottom-left slot is an empty view, so the last digit key sits in the middle
                // column.
                if (row == 3 && column == 0) {
                    key = new View(getContext());
                } else {
                    TextView keyText = newKey(keySize);
                    if (row == 3 && column == 2) {
                        keyText.setText(R.string.pin_delete);
                        // The delete label is half the size of digit text (0.2 against 0.4 of the
                        // key size) and has no circle behind it.
                        keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keySize * 0.2f);
                        keyText.setBackgroundDrawable(null);
                        deleteKey = keyText;
                    } else {
                        digitKeys.add(keyText);
                    }
                    key = keyText;
                }
                LayoutParams params = new LayoutParams(keySize, keySize);
                // Each key gets half the margin on each side, so neighbours end up a full margin
                // apart, e.g. hKeyMargin 20 gives 10 + 10.
                params.setMargins(hKeyMargin / 2, vKeyMargin / 2, hKeyMargin / 2, vKeyMargin / 2);
                keyRow.addView(key, params);
            }
            addView(keyRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        clearPin();
    }

    private TextView newKey(int keySize) {
        TextView key = new TextView(getContext());
        key.setGravity(Gravity.CENTER);
        key.setTextColor(textColor);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, keySize * 0.4f);
        StateListDrawable background = new StateListDrawable();
        // The pressed state shows a filled circle. The empty state set matches any state, so it
        // must be added after the pressed one, because StateListDrawable uses the first match.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(true));
        background.addState(new int[0], circle(false));
        key.setBackgroundDrawable(background);
        key.setClickable(true);
        key.setOnClickListener(this);
        return key;
    }

    private GradientDrawable circle(boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(dotStroke, textColor);
        // A fill of 0 is transparent and leaves only the ring.
        drawable.setColor(filled ? textColor : 0);
        return drawable;
    }

    /**
     * Puts the digits on the keys in order, or shuffled when the random keyboard is set.
     */
    private void placeDigits() {
        // Exactly ten labels for the ten digit keys in build order, so unshuffled the keypad reads
        // 1 to 9 and then 0.
        List<String> digits = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"));
        if (AppPreferences.isRandomKeyboard(getContext())) {
            // The preference is read on every clearPin, so a shuffled keypad gets a new order for
            // each fresh entry.
            Collections.shuffle(digits);
        }
        for (int i = 0; i < digitKeys.size(); i++) {
            digitKeys.get(i).setText(digits.get(i));
        }
    }

    private void updateDots() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            // Dots up to the entered length are filled, e.g. with two digits entered, dots 0 and 1
            // are filled.
            dots[i].setBackgroundDrawable(circle(i < pin.length()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == deleteKey) {
            // Delete does nothing on an empty entry or on a full one.
            if (pin.length() > 0 && pin.length() < PIN_LENGTH) {
                pin.deleteCharAt(pin.length() - 1);
            }
        } else {
            if (pin.length() >= PIN_LENGTH) {
                pin.setLength(0);
            }
            // The key's shown text is appended, so with a shuffled keypad the PIN follows the
            // labels and not the key positions.
            pin.append(((TextView) v).getText());
            // With a listener, the dots are refreshed before the callback so the last dot shows as
            // filled while it runs; without one, the code falls through to the refresh below.
            if (pin.length() == PIN_LENGTH && listener != null) {
                updateDots();
                listener.onPinEntered(pin.toString());
                return;
            }
        }
        updateDots();
    }

    public interface PinListener {
        void onPinEntered(String pin);
    }
}
