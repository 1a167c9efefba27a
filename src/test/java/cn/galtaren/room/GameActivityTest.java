/*
 * Drives GameActivity under Robolectric by launching it with MAIN or VIEW intents and then reading
 * the view tree under the content view, where the first child of the root holds the WebView and
 * the second holds the error panel. Helpers find those views by position, take the WebViewClient
 * from the WebView shadow, and build request and response objects so tests can call the client
 * callbacks directly. The tests cover which address is loaded on launch, on invites and after
 * recreation, the link policy, when the error panel shows and what its buttons do, back handling,
 * cutout mode and WebView lifecycle calls.
 */
package cn.galtaren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Address the activity is expected to load when no usable invite is given.
     */
    private static final String LOBBY = "https://localhost/?lobby=1";
    /**
     * Room address the tests expect to see loaded exactly as written, even when the invite carried
     * more query parameters.
     */
    private static final String ROOM = "https://localhost/?room=123456";

    private static Intent invite(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(address));
    }

    private static ActivityController<GameActivity> start(Intent intent) {
        // setup() runs the full launch path through resume, so the first page load has already
        // happened by the time tests read the shadow.
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    private static ViewGroup root(GameActivity activity) {
        // Every view helper below goes through this root and assumes the WebView at index 0 and
        // the panel at index 1, so reordering the layout breaks all of them.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(GameActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    private static ViewGroup panel(GameActivity activity) {
        return (ViewGroup) root(activity).getChildAt(1);
    }

    private static boolean panelShown(GameActivity activity) {
        return panel(activity).getVisibility() == View.VISIBLE;
    }

    private static String loaded(GameActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(GameActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String address, boolean mainFrame, boolean gesture) {
        // Only the URL, main-frame flag and gesture flag vary, because those are what the link and
        // error tests change; the other values are fixed as a non-redirect GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(address); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse status(int code) {
        // Carries only a status code for onReceivedHttpError; the body stream is null.
        return new WebResourceResponse("text/html", "utf-8", code, "Status", Map.of(), null);
    }

    @Test
    public void launchOpensLobby() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(LOBBY, loaded(activity));
        assertFalse(panelShown(activity));
    }

    @Test
    public void coldInviteOpensRoomAndBadInvitesOpenLobby() {
        // The extra x=1 parameter is dropped, so the activity loads the canonical room address
        // rather than the raw invite.
        assertEquals(ROOM, loaded(start(invite(ROOM + "&x=1")).get()));
        for (String bad : new String[] {"https://localhost/?room=012345", "https://localhost/?room=12345",
            "https://example.com/?room=123456", "https://localhost/play?room=123456"}) {
            // Rejected invites have a leading zero, five digits, another host or another path; the
            // bad address is the assert message, so a failure names the invite that got through.
            assertEquals(bad, LOBBY, loaded(start(invite(bad)).get()));
        }
    }

    @Test
    public void newInviteOpensRoomAndBadOneKeepsPage() {
        ActivityController<GameActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(invite(ROOM));
        assertEquals(ROOM, loaded(controller.get()));
        // An invalid invite to a running activity leaves the current room loaded instead of
        // falling back to the lobby.
        controller.newIntent(invite("https://localhost/?room=012345"));
        assertEquals(ROOM, loaded(controller.get()));
    }

    @Test
    public void linkPolicy() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        WebViewClient client = client(activity);
        WebView view = web(activity);
        // A same-origin main-frame tap returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://localhost/game", true, true)));
        // A subframe request, a request without a gesture and plain http are each blocked, yet
        // none of them may launch anything, which the null check below confirms.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", false, true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://example.com/", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only an https main-frame request with a gesture to another host hands off to a BROWSABLE
        // VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities on, startActivity throws when nothing resolves the intent, and the
        // client must catch this and show the link_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, request("https://example.com/", true, true));
        assertEquals(activity.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPanelShowsOnlyForMainFrameFailuresAndServerErrors() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        WebViewClient client = client(activity);
        // A subframe failure, a main-frame 404 and a subframe 500 are each ignored; only the
        // main-frame network error afterwards shows the panel.
        client.onReceivedError(web(activity), request(LOBBY, false, false), null);
        client.onReceivedHttpError(web(activity), request(LOBBY, true, false), status(404));
        client.onReceivedHttpError(web(activity), request(LOBBY, false, false), status(500));
        assertFalse(panelShown(activity));
        client.onReceivedError(web(activity), request(LOBBY, true, false), null);
        assertTrue(panelShown(activity));
        // Index 2 is the lobby button, which hides the panel, so the main-frame 500 that follows
        // must show it again on its own.
        panel(activity).getChildAt(2).performClick();
        client.onReceivedHttpError(web(activity), request(LOBBY, true, false), status(500));
        assertTrue(panelShown(activity));
    }

    @Test
    public void retryReloadsLastSameOriginStartedPageAndLobbyButtonLoadsLobby() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        WebViewClient client = client(activity);
        client.onPageStarted(web(activity), "https://localhost/game?level=2", null);
        // The foreign page started last must not become the retry target, because retry keeps only
        // the last same-origin start.
        client.onPageStarted(web(activity), "https://example.com/", null);
        client.onReceivedError(web(activity), request(LOBBY, true, false), null);
        // Index 1 is the retry button; it reloads the level-2 page, not the lobby and not the
        // foreign page.
        panel(activity).getChildAt(1).performClick();
        assertFalse(panelShown(activity));
        assertEquals("https://localhost/game?level=2", loaded(activity));

        client.onReceivedError(web(activity), request(LOBBY, true, false), null);
        panel(activity).getChildAt(2).performClick();
        assertFalse(panelShown(activity));
        assertEquals(LOBBY, loaded(activity));
    }

    @Test
    public void backFinishesOverPanelElseGoesBackInHistory() {
        GameActivity overPanel = browsing();
        client(overPanel).onReceivedError(web(overPanel), request(ROOM, true, false), null);
        // While the panel is shown, back finishes the activity even though the history could go
        // back.
        overPanel.onBackPressed();
        assertTrue(overPanel.isFinishing());

        GameActivity browsing = browsing();
        browsing.onBackPressed();
        assertFalse(browsing.isFinishing());
        assertEquals(1, shadowOf(web(browsing)).getGoBackInvocations());
        // After one goBack the shadow history is at its first entry, so the second back finishes.
        browsing.onBackPressed();
        assertTrue(browsing.isFinishing());
    }

    /** An activity whose WebView went from the lobby to a room, so it can go back once. */
    private static GameActivity browsing() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(web(activity)).pushEntryToHistory(LOBBY);
        shadowOf(web(activity)).pushEntryToHistory(ROOM);
        return activity;
    }

    @Test
    public void recreatedActivityKeepsSameOriginPageOnly() {
        assertEquals("https://localhost/game?level=2", loaded(recreate("https://localhost/game?level=2")));
        // A saved foreign page is dropped and the invite's room is loaded, while a saved
        // same-origin page wins over the invite.
        assertEquals(ROOM, loaded(recreate("https://example.com/")));
    }

    /** Saves an activity whose WebView shows page, then creates one from that state and an invite. */
    private static GameActivity recreate(String page) {
        ActivityController<GameActivity> first = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(web(first.get())).pushEntryToHistory(page);
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        return Robolectric.buildActivity(GameActivity.class, invite(ROOM)).setup(saved).get();
    }

    @Test
    public void windowReachesIntoCutoutOnEveryEdge() {
        GameActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // Cutout mode ALWAYS lets the window draw into the cutout on every edge.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void lifecyclePausesResumesAndDestroysWebView() {
        ActivityController<GameActivity> controller =
            Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)).create().start();
        WebView view = web(controller.get());
        assertFalse(shadowOf(view).wasOnResumeCalled());
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        assertFalse(shadowOf(view).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        // Destroying the activity must also destroy its WebView.
        controller.stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
