/*
 * Lists drawable resource ids that FloatBarBuilder chooses from at random when an item has no icon
 * of its own.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar;

import com.altetor.xumijie.R;

public class FloatBarIcons {
    /**
     * Must hold at least one entry, because randomIconId passes its length to Random.nextInt,
     * which throws on zero.
     */
    public static final int ICON_IDS[] = {
            R.drawable.string2int,
            R.drawable.string2int,
            R.drawable.int2string,
            R.drawable.int2binary,
            R.drawable.int2float,
            R.drawable.float2int,
            R.drawable.int2unicode,
            R.drawable.unicode2int,
            R.drawable.unicode2string,
            R.drawable.string2unicode,
            R.drawable.json2map,
            R.drawable.json2array,
            R.drawable.message,
            R.drawable.phone_icon2,
            R.drawable.text2listed,
            R.drawable.listed2text,
            R.drawable.list2text,
            R.drawable.list2array,
            R.drawable.array2list,
            R.drawable.create_group,
            R.drawable.group2array,
            R.drawable.group2list,
            R.drawable.array2set,
            R.drawable.list2set,
            R.drawable.set2array,
            R.drawable.map2json,
            R.drawable.binary2int,
    };
}
