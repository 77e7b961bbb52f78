/*
 * Stand-in for the support library's AlertDialog under the short name the app code calls
 * (android.support.v7.app.c.a is its Builder). It hands every call on to the real
 * android.support.v7.app.AlertDialog.Builder of appcompat-v7 28.0.0.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The dialog can be cancelled (its cancel listener then runs). */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog body. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The message text. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
