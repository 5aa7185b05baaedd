/*
 * Input filter that rejects inserted text when any character is in the fixed set built by the
 * constructor or has the surrogate or other-symbol type.
 */
package com.calrato.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.HashSet;

/**
 * Exclude emojis from the filter
 */

public class EmojiExcludeFilter implements InputFilter {

    public HashSet <Character> specialCharacters = new HashSet<Character>();

    public EmojiExcludeFilter() {
        //We can add or exclude characters as needed.
        specialCharacters.add('\u2194');
        specialCharacters.add('\u2934');
        specialCharacters.add('\u2935');
        specialCharacters.add('\u25FC');
        specialCharacters.add('\u25FD');
        specialCharacters.add('\u25FE');
        specialCharacters.add('\u2139');
        specialCharacters.add('\u25FB');
        specialCharacters.add('\u2049');
        specialCharacters.add('\u3030');
        specialCharacters.add('\u266F');
        specialCharacters.add('\u303D');
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int index = start; index < end; index++) {
            char currentCharacter = source.charAt(index);

            if (specialCharacters.contains((currentCharacter))) {
                // An empty string discards the whole inserted range, not just the matching
                // character, so pasting "ab" plus one listed symbol inserts nothing.
                return "";
            }

            int type = Character.getType(currentCharacter);

            // Characters outside the basic plane arrive as surrogate pairs, so checking each char
            // for SURROGATE catches them without decoding code points.
            if (type == Character.SURROGATE
                    || type == Character.OTHER_SYMBOL) {
                return "";
            }

        }
        // Null tells the framework to keep the source unchanged.
        return null;
    }

}
