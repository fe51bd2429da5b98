/*
 * Puts a newline before each run of lineLength characters and writes a count based on the result
 * into lines[0], which must have at least one slot.
 */
package com.altetor.gglibrary.system;

import java.util.ArrayList;
import java.util.Arrays;

public class TextWrapUtils
{

    public static String wrap(String text, int lineLength, int[] lines)
    {
        char[] chars = text.toCharArray();
        ArrayList<Character> list = new ArrayList<>(chars.length * 2);
        for (int i = 0; i < chars.length; )
        {
            // Pre-increment makes i the 1-based position. For example, "abcde" with lineLength 3
            // builds newline, a, b, c, newline, d, e (size 7), and since 7 % 3 > 0, lines[0]
            // becomes 3. A lineLength of 0 throws ArithmeticException.
            if ((++i) % lineLength == 1) list.add('\n');
            list.add(chars[i - 1]);
        }
        if ((list.size() % lineLength) > 0) lines[0] = (list.size() / lineLength) + 1;
        else lines[0] = list.size() / lineLength;
        // Arrays.toString returns the list in bracketed, comma-separated form, not the characters
        // joined together.
        return Arrays.toString(list.toArray());
    }

}
