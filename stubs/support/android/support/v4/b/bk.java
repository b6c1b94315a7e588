/*
 * Stand-in for the support library's notification builder, under its shrunk name. It hands on to
 * the framework Notification.Builder.
 */
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class bk {
    private final Notification.Builder builder;

    public bk(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Title. */
    public bk a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Text. */
    public bk b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Ticker. */
    public bk c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    /** Small icon. */
    public bk a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Large icon. */
    public bk a(Bitmap icon) {
        builder.setLargeIcon(icon);
        return this;
    }

    /** Content intent. */
    public bk a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Ongoing. */
    public bk a(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
