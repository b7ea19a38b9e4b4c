/*
 * Five screen positions, each holding a Gravity value, placed on a banner view in one of two ways:
 * as RelativeLayout rules, or as the gravity of linear or frame layout params. Both ways also set
 * a left margin, computed from an offset in px or dp, scaled by a factor and rounded to whole
 * pixels.
 */
package com.lormeren.smartads;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Where a banner is placed on the screen, and the unit of its left offset.
 */
public enum SmartStandardPosition {
    BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
    BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
    BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT),
    MIDDLE_CENTER(Gravity.CENTER),
    TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    public enum OffsetUnit {
        PX,
        DP;

        /** The unit of this name, ignoring case; null for null or an unknown name. */
        public static OffsetUnit fromString(String unit) {
            for (OffsetUnit value : values()) {
                if (value.name().equalsIgnoreCase(unit)) {
                    return value;
                }
            }
            return null;
        }
    }

    private final int gravity;

    SmartStandardPosition(int gravity) {
        this.gravity = gravity;
    }

    private static int leftMargin(float scaleFactor, int leftOffset, OffsetUnit unit) {
        // DP offsets are multiplied by the system display density, and any other unit, including
        // null, counts as pixels; e.g. 10 dp at density 2.0 and scale 1.5 gives round(10*2.0*1.5)
        // = 30.
        float pixels = unit == OffsetUnit.DP ? leftOffset * Resources.getSystem().getDisplayMetrics().density : leftOffset;
        return Math.round(pixels * scaleFactor);
    }

    public static void setAdViewPositionForRelativeLayout(View view, SmartStandardPosition position, float scaleFactor,
                                                          int leftOffset, OffsetUnit unit) {
        // The static type picks the ViewGroup.LayoutParams constructor, which copies only width
        // and height, so earlier rules and margins are dropped; null current params throw
        // NullPointerException.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
        // The masks split gravity into its two axes, e.g. BOTTOM_LEFT gives BOTTOM and LEFT.
        // MIDDLE_CENTER's CENTER gives CENTER_VERTICAL and CENTER_HORIZONTAL, which reach the last
        // branch of each choice below.
        int vertical = position.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = position.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        params.addRule(vertical == Gravity.BOTTOM ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : vertical == Gravity.TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.CENTER_VERTICAL);
        params.addRule(horizontal == Gravity.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT
                : horizontal == Gravity.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
        // Only the left margin is set; the other margins stay 0 from the fresh params.
        params.leftMargin = leftMargin(scaleFactor, leftOffset, unit);
        view.setLayoutParams(params);
    }

    public static void setAdViewPositionForLinearLayout(View view, SmartStandardPosition position, float scaleFactor,
                                                        int leftOffset, OffsetUnit unit) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        // Params of any other type keep their gravity and margin, though they are still set back
        // on the view.
        if (current instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) current).gravity = position.gravity;
            ((LinearLayout.LayoutParams) current).leftMargin = leftMargin(scaleFactor, leftOffset, unit);
        } else if (current instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) current).gravity = position.gravity;
            ((FrameLayout.LayoutParams) current).leftMargin = leftMargin(scaleFactor, leftOffset, unit);
        }
        // Setting the same object back makes the view apply the changed gravity and margin.
        view.setLayoutParams(current);
    }
}
