/*
 * Shows a web game from one server in a full-screen WebView, with an error panel laid over it.
 * onCreate reads the server address from a bundled asset, builds both views, then opens a restored
 * same-origin page, a room from a VIEW invite, or the lobby. isGameOrigin checks every load
 * against the server by scheme, host and effective port; other user-tapped https links go to an
 * external browser. currentPage holds the last same-origin page, so the panel's retry button can
 * reload it. Full screen is applied again on focus, on resume and when the keyboard closes.
 */
package cn.galtaren.room;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class GameActivity extends Activity {
    /**
     * Read once in onCreate. isGameOrigin dereferences its scheme and host, so the asset must give
     * an address that has both.
     */
    private Uri server;
    /**
     * Last same-origin address opened or started. Off-origin pages never replace it, so retry
     * always has an in-origin target.
     */
    private Uri currentPage;
    private WebView gameView;
    private LinearLayout connectionError;
    /**
     * Keyboard visibility from the previous insets pass, kept to detect the shown-to-hidden
     * change.
     */
    private boolean keyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run first, because lobbyAddress, invitedRoom and the WebView client all read
        // server.
        server = readServer();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(25, 78, 61));
        configureFullscreen(root);
        gameView = new WebView(this);
        gameView.setBackgroundColor(Color.rgb(25, 78, 61));
        configureGameView();
        root.addView(gameView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView so that it draws on top when made visible.
        buildConnectionError();
        root.addView(connectionError, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        enterFullscreen();

        // Default target, so retry has a page even when the restore branch returns early.
        currentPage = lobbyAddress();
        Uri room = invitedRoom(getIntent());
        // restoreState returns null when nothing was saved. A restored page is kept only if it is
        // same-origin; the early return skips reloading, so the WebView history survives, and any
        // invite in the intent is ignored.
        if (savedInstanceState != null && gameView.restoreState(savedInstanceState) != null) {
            // getUrl can be null, so parse is handed a non-null string instead.
            Uri restored = Uri.parse(gameView.getUrl() != null ? gameView.getUrl() : "");
            if (isGameOrigin(restored)) {
                currentPage = restored;
                return;
            }
        }
        openGame(room != null ? room : lobbyAddress());
    }

    private void configureFullscreen(FrameLayout root) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // R and later use ALWAYS, which lets content reach into cutouts on any edge. P and Q
            // use SHORT_EDGES.
            layout.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layout);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // The root is padded by the keyboard inset only, so the WebView shrinks above the
            // keyboard while the hidden system bars take no space.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int keyboard = WindowInsets.Type.ime();
                Insets size = insets.getInsets(keyboard);
                view.setPadding(size.left, size.top, size.right, size.bottom);
                boolean wasVisible = keyboardVisible;
                keyboardVisible = insets.isVisible(keyboard);
                // The system can show the bars while the keyboard is open. Re-hiding them is
                // posted so it runs after this insets pass ends.
                if (wasVisible && !keyboardVisible) {
                    view.post(this::enterFullscreen);
                }
                // The keyboard inset is zeroed for children, so nothing below the root pads for it
                // a second time.
                return new WindowInsets.Builder(insets).setInsets(keyboard, Insets.NONE).build();
            });
        }
    }

    private void enterFullscreen() {
        // Posted calls can run after the activity has started finishing, and then the window is
        // left alone.
        if (isFinishing() || isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            // A swipe shows the bars only for a while, and they hide again by themselves.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterFullscreen();
    }

    /**
     * Uses only the first line of the asset. If the asset is missing, the IllegalStateException
     * aborts onCreate.
     */
    private Uri readServer() {
        try (BufferedReader source = new BufferedReader(new InputStreamReader(
            getAssets().open("server.txt"),
            StandardCharsets.UTF_8
        ))) {
            return Uri.parse(source.readLine());
        } catch (IOException exception) {
            throw new IllegalStateException("安装包缺少试玩服务器配置", exception);
        }
    }

    private void configureGameView() {
        WebSettings settings = gameView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // An https page may not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Cookies are kept for the pages this view loads, but third-party cookies are refused.
        cookies.setAcceptThirdPartyCookies(gameView, false);

        gameView.setWebChromeClient(new WebChromeClient());
        gameView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Returning false lets the WebView load same-origin navigation itself.
                if (isGameOrigin(target)) return false;
                // Only top-level https links with a host that the user tapped leave the app. Every
                // other off-origin navigation is dropped, because true is returned.
                if (request.isForMainFrame() && request.hasGesture()
                    && "https".equals(target.getScheme()) && target.getHost() != null) {
                    openExternalLink(target);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String address, Bitmap icon) {
                Uri loading = Uri.parse(address);
                // Catches same-origin redirects and in-page navigation that never pass through
                // openGame.
                if (isGameOrigin(loading)) currentPage = loading;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored. Only a failed main page shows the panel.
                if (request.isForMainFrame()) showConnectionError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Status 4xx pages stay visible as served. Only 500 and above count as a
                // connection error.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) showConnectionError();
            }
        });
    }

    private void buildConnectionError() {
        connectionError = new LinearLayout(this);
        connectionError.setGravity(Gravity.CENTER);
        connectionError.setOrientation(LinearLayout.VERTICAL);
        connectionError.setBackgroundColor(Color.rgb(248, 251, 246));
        connectionError.setVisibility(View.GONE);

        TextView message = new TextView(this);
        message.setText(R.string.connection_error);
        message.setTextSize(19);
        message.setTextColor(Color.rgb(25, 78, 61));
        message.setGravity(Gravity.CENTER);
        connectionError.addView(message, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        retry.setText(R.string.retry);
        // openGame hides the panel again before it reloads.
        retry.setOnClickListener(button -> openGame(currentPage));
        connectionError.addView(retry);

        Button lobby = new Button(this);
        lobby.setText(R.string.return_to_lobby);
        lobby.setOnClickListener(button -> openGame(lobbyAddress()));
        connectionError.addView(lobby);
    }

    private void showConnectionError() {
        connectionError.setVisibility(View.VISIBLE);
    }

    private static int connectionPort(Uri address) {
        if (address.getPort() != -1) return address.getPort();
        return "https".equals(address.getScheme()) ? 443 : 80;
    }

    private boolean isGameOrigin(Uri address) {
        if (address == null || !address.isHierarchical() || address.getUserInfo() != null) return false;
        if (!server.getScheme().equals(address.getScheme())) return false;
        if (!server.getHost().equalsIgnoreCase(address.getHost())) return false;
        return connectionPort(server) == connectionPort(address);
    }

    private Uri lobbyAddress() {
        return server.buildUpon().appendQueryParameter("lobby", "1").build();
    }

    private Uri invitedRoom(Intent source) {
        if (source == null || !Intent.ACTION_VIEW.equals(source.getAction())) return null;
        Uri invite = source.getData();
        // The invite must be same-origin with a path of exactly "/"; a null invite is turned away
        // by isGameOrigin.
        if (!isGameOrigin(invite) || !"/".equals(invite.getPath())) return null;
        String room = invite.getQueryParameter("room");
        // Six digits with no leading zero: 123456 passes, 012345 and 12345 fail. The address is
        // rebuilt from server, so any other invite parameters are dropped.
        return room != null && room.matches("[1-9][0-9]{5}") ? server.buildUpon()
            .appendQueryParameter("room", room).build() : null;
    }

    private void openGame(Uri address) {
        // Off-origin addresses are ignored without any message.
        if (!isGameOrigin(address)) return;
        currentPage = address;
        connectionError.setVisibility(View.GONE);
        gameView.loadUrl(address.toString());
    }

    private void openExternalLink(Uri target) {
        Intent browser = new Intent(Intent.ACTION_VIEW, target);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(browser);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.link_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent invitation) {
        super.onNewIntent(invitation);
        // Makes later getIntent calls return this invite rather than the launch intent.
        setIntent(invitation);
        Uri room = invitedRoom(invitation);
        if (room != null) openGame(room);
    }

    @Override
    public void onBackPressed() {
        // While the panel is shown, back leaves the activity instead of moving the hidden WebView
        // back in its history.
        if (connectionError.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (gameView.canGoBack()) {
            gameView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history is stored in the bundle, which onCreate later hands to restoreState.
        gameView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        gameView.onPause();
        // Writes cookies to storage so the session can outlast the process.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        enterFullscreen();
    }

    @Override
    protected void onDestroy() {
        // The WebView's resources are released here, and it is not used after this call.
        gameView.destroy();
        super.onDestroy();
    }
}
