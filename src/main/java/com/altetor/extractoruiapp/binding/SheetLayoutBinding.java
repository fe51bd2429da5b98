package com.altetor.extractoruiapp.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.chip.Chip;
import com.altetor.extractoruiapp.LayoutIds;
import com.altetor.extractoruiapp.ViewIds;
import com.altetor.extractoruiapp.view.ScrollListView;

/**
 * Holds the views of the sheet layout. Every field is a required child and is non-null once bind
 * succeeds.
 */
public final class SheetLayoutBinding {
    @NonNull
    public final Chip firstChip;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final ScrollListView listView;
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final Chip secondChip;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView messageView;
    @NonNull
    public final LinearLayout containerLayout;
    @NonNull
    public final Chip thirdChip;
    @NonNull
    public final ScrollView scrollView;

    private SheetLayoutBinding(@NonNull RelativeLayout relativeLayout, @NonNull Chip chip, @NonNull ImageView imageView, @NonNull ScrollListView scrollListView, @NonNull Chip chip2, @NonNull TextView textView, @NonNull TextView textView2, @NonNull LinearLayout linearLayout,
                               @NonNull Chip chip3, @NonNull ScrollView scrollView) {
        rootView = relativeLayout;
        firstChip = chip;
        this.imageView = imageView;
        listView = scrollListView;
        secondChip = chip2;
        titleView = textView;
        messageView = textView2;
        containerLayout = linearLayout;
        thirdChip = chip3;
        this.scrollView = scrollView;
    }

    @NonNull
    public static SheetLayoutBinding bind(@NonNull View view) {
        // i always holds the ID of the view just looked up. A failed lookup therefore makes the
        // exception name the first missing view.
        int i = ViewIds.firstChip;
        Chip chip = view.findViewById(i);
        if (chip != null) {
            i = ViewIds.imageView;
            ImageView imageView = view.findViewById(i);
            if (imageView != null) {
                i = ViewIds.listView;
                ScrollListView scrollListView = view.findViewById(i);
                if (scrollListView != null) {
                    i = ViewIds.secondChip;
                    Chip chip2 = view.findViewById(i);
                    if (chip2 != null) {
                        i = ViewIds.titleView;
                        TextView textView = view.findViewById(i);
                        if (textView != null) {
                            i = ViewIds.messageView;
                            TextView textView2 = view.findViewById(i);
                            if (textView2 != null) {
                                i = ViewIds.containerLayout;
                                LinearLayout linearLayout = view.findViewById(i);
                                if (linearLayout != null) {
                                    i = ViewIds.thirdChip;
                                    Chip chip3 = view.findViewById(i);
                                    if (chip3 != null) {
                                        i = ViewIds.scrollView;
                                        ScrollView scrollView = view.findViewById(i);
                                        if (scrollView != null) {
                                            // The root passed in must be a RelativeLayout, or this
                                            // cast throws.
                                            return new SheetLayoutBinding((RelativeLayout) view, chip, imageView, scrollListView, chip2, textView, textView2, linearLayout, chip3, scrollView);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some required child is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static SheetLayoutBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The layout is inflated unattached so bind receives the layout root itself rather than
        // the parent.
        View root = layoutInflater.inflate(LayoutIds.sheetLayout, viewGroup, false);
        // viewGroup must be non-null when attachToParent is true.
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
