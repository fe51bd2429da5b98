/*
 * Binds the views of the inflated sheet layout to typed final fields. inflate builds the layout
 * without attaching it, adds it to the parent if asked, and passes the root to bind. bind looks up
 * each child by ID in a fixed order and builds the binding only when every view is found.
 * Otherwise it throws, naming the first ID that was not found. The root must be a RelativeLayout,
 * because bind casts it to one.
 */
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

public final class SheetLayoutBinding {
    @NonNull
    public final Chip firstChip;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final ScrollListView listView;
    /**
     * Root of the bound hierarchy, filled by casting the view handed to bind.
     */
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

    /**
     * Private, so instances come only from bind, after every lookup has returned a non-null view.
     */
    private SheetLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Chip firstChip, @NonNull ImageView imageView, @NonNull ScrollListView listView, @NonNull Chip secondChip, @NonNull TextView titleView, @NonNull TextView messageView, @NonNull LinearLayout containerLayout,
                               @NonNull Chip thirdChip, @NonNull ScrollView scrollView) {
        this.rootView = rootView;
        this.firstChip = firstChip;
        this.imageView = imageView;
        this.listView = listView;
        this.secondChip = secondChip;
        this.titleView = titleView;
        this.messageView = messageView;
        this.containerLayout = containerLayout;
        this.thirdChip = thirdChip;
        this.scrollView = scrollView;
    }

    /**
     * Precondition: view must be the layout's root RelativeLayout. findViewById searches view and
     * its descendants. A view of another type fails the cast only after all nine lookups succeed.
     * Any null result skips the remaining lookups and falls through to the throw.
     */
    @NonNull
    public static SheetLayoutBinding bind(@NonNull View view) {
        // id always holds the ID of the view just looked up. A failed lookup therefore makes the
        // exception name the first missing view.
        int id = ViewIds.firstChip;
        Chip firstChip = view.findViewById(id);
        if (firstChip != null) {
            id = ViewIds.imageView;
            ImageView imageView = view.findViewById(id);
            if (imageView != null) {
                id = ViewIds.listView;
                ScrollListView listView = view.findViewById(id);
                if (listView != null) {
                    id = ViewIds.secondChip;
                    Chip secondChip = view.findViewById(id);
                    if (secondChip != null) {
                        id = ViewIds.titleView;
                        TextView titleView = view.findViewById(id);
                        if (titleView != null) {
                            id = ViewIds.messageView;
                            TextView messageView = view.findViewById(id);
                            if (messageView != null) {
                                id = ViewIds.containerLayout;
                                LinearLayout containerLayout = view.findViewById(id);
                                if (containerLayout != null) {
                                    id = ViewIds.thirdChip;
                                    Chip thirdChip = view.findViewById(id);
                                    if (thirdChip != null) {
                                        id = ViewIds.scrollView;
                                        ScrollView scrollView = view.findViewById(id);
                                        if (scrollView != null) {
                                            // Reached only when all nine lookups returned non-null
                                            // views, so every field the constructor assigns is
                                            // non-null.
                                            return new SheetLayoutBinding((RelativeLayout) view, firstChip, imageView, listView, secondChip, titleView, messageView, containerLayout, thirdChip, scrollView);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the message
        // names the resource rather than a bare number.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * With attachToParent true, viewGroup must be non-null, or addView throws
     * NullPointerException. With false, viewGroup may be null and only shapes nothing beyond what
     * inflate does with a null root.
     */
    @NonNull
    public static SheetLayoutBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing false keeps inflate from attaching the view, so root is the layout's own root
        // view and attaching is done once, explicitly, below.
        View root = layoutInflater.inflate(LayoutIds.sheetLayout, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
