/*
 * Compound view that inflates the link_item layout and fills its title and optional icon from the
 * linkTitle and linkIcon XML attributes. It then adds that layout as a child of this frame.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.cultural.R;

public class LinkButton extends FrameLayout {

    private static final String TAG = "ci.LinkButton";

    public LinkButton(Context context) {
        this(context, null);
    }

    public LinkButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the row can be filled before it is added at the end of the
        // constructor.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.link_item, this, false);

        int linkHeaderId, linkIconId;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinkButton,
                0, 0);
        try {
            // Both ids fall back to 0 when the attribute is missing; the title is set without
            // checking for that, unlike the icon.
            linkHeaderId = a.getResourceId(R.styleable.LinkButton_linkTitle, 0);
            linkIconId = a.getResourceId(R.styleable.LinkButton_linkIcon, 0);
        } finally {
            // The finally block recycles the TypedArray even if a lookup throws.
            a.recycle();
        }

        ((TextView) root.findViewById(R.id.link_title)).setText(linkHeaderId);

        // The icon is set and made visible only for a real resource id; otherwise the icon view
        // keeps the layout's own visibility.
        if (linkIconId > 0) {
            ImageView ivIcon = (ImageView) root.findViewById(R.id.link_icon);
            ivIcon.setImageResource(linkIconId);
            ivIcon.setVisibility(View.VISIBLE);
        }

        // Add the root view, now that it's filled and bound
        addView(root);
    }
}
