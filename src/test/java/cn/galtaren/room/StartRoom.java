/*
 * The start: the host's part only. Robolectric stands in for the device and launches the real
 * GameActivity as the launcher does (MAIN, or VIEW with -Dinvite=URL), then this prints what the
 * screen holds. Its name matches no surefire test pattern, so only -Dtest=StartRoom runs it.
 */
package cn.galtaren.room;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRoom {
    @Test
    public void start() {
        String invite = System.getProperty("invite");
        Intent launch = invite == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(invite));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup panel = (ViewGroup) root.getChildAt(1);
        System.out.println("loaded: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        System.out.println("error panel: " + (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        for (int i = 0; i < panel.getChildCount(); i++) {
            System.out.println("panel text: " + ((TextView) panel.getChildAt(i)).getText());
        }
    }
}
