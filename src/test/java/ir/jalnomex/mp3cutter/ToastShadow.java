package ir.jalnomex.mp3cutter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: the platform's toast, whose view is a LinearLayout with the TextView of the text
 * first for an app that targets SDK 29 or less, and none from SDK 30 on.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        if (context.getApplicationInfo().targetSdkVersion < 30) toast.setView(layout);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
