// Stand-in for the message dialog library (com.message.dialog), which no registry serves:
// shows the message in an AlertDialog with the icon tinted in the given colour.
package com.message.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class MessageDialog {

    public static final int _INFINITE = -1;
    public static final int DEFAULT_STYLE = 0;
    public static final int DEFAULT_POSITION = 0;

    private MessageDialog() {
    }

    public static class Builder {
        private final Context context;
        private final String message;
        private final int duration;
        private final int iconRes;
        private final String color;

        public Builder(Context context, String message, int duration, int style, int position, int iconRes, String color) {
            this.context = context;
            this.message = message;
            this.duration = duration;
            this.iconRes = iconRes;
            this.color = color;
        }

        public AlertDialog show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
            Drawable icon = iconRes != 0 ? context.getDrawable(iconRes) : null;
            if (icon != null) {
                icon = icon.mutate();
                if (color != null)
                    icon.setTint(Color.parseColor(color));
                builder.setIcon(icon);
            }
            AlertDialog dialog = builder.show();
            if (duration > 0)
                new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, duration);
            return dialog;
        }
    }
}
