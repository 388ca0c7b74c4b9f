// Stand-in for org.michaelbel:bottomsheet (not served): only the members this app calls.
package org.michaelbel.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    private BottomSheet(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        float d = context.getResources().getDisplayMetrics().density;
        boolean grid = builder.contentType == 1;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(grid ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (builder.dividers) {
            GradientDrawable divider = new GradientDrawable();
            divider.setColor(0x1f000000);
            divider.setSize(1, 1);
            layout.setDividerDrawable(divider);
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        for (int i = 0; i < builder.items.length; i++) {
            final int which = i;
            TextView item = new TextView(context);
            item.setText(builder.items[i]);
            item.setTextSize(16);
            item.setTextColor(Color.DKGRAY);
            item.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (16 * d));
            item.setCompoundDrawablePadding((int) (16 * d));
            item.setGravity(grid ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
            if (builder.icons != null && i < builder.icons.length) {
                Drawable icon = context.getDrawable(builder.icons[i]);
                icon.setBounds(0, 0, (int) (32 * d), (int) (32 * d));
                if (grid) item.setCompoundDrawablesRelative(null, icon, null, null);
                else item.setCompoundDrawablesRelative(icon, null, null, null);
            }
            item.setOnClickListener(v -> {
                builder.listener.onClick(this, which);
                dismiss();
            });
            // In grid mode every item gets an equal share of one horizontal row, however many
            // items there are; the library's grid wraps items into several rows.
            layout.addView(item, grid ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(layout);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        if (builder.fullWidth) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        private final Context context;
        private CharSequence[] items;
        private int[] icons;
        private DialogInterface.OnClickListener listener;
        private int contentType;
        private boolean dividers;
        private boolean fullWidth;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItems(CharSequence[] items, int[] icons, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.icons = icons;
            this.listener = listener;
            return this;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setDividers(boolean dividers) {
            this.dividers = dividers;
            return this;
        }

        public Builder setFullWidth(boolean fullWidth) {
            this.fullWidth = fullWidth;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(this);
            sheet.show();
            return sheet;
        }
    }
}
