/*
 * Opens WebActivity on a help page and calls its page bridge, registered under AndroidWebView.
 * Calls go only through methods marked @JavascriptInterface, as page script would make them. The
 * bridge toasts the channel, shows the picture source dialog after a delay, asks Home/showSwitch
 * whether the channel may stay on the page, and closes the screen. A channel the switch does not
 * allow sends the user back to MainActivity. The last test hands back an album pick whose cursor
 * has no file path. It checks that both WebActivity and MyInfoModel close the cursor and start no
 * crop.
 */
package com.tordera.loan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.tordera.loan.AppConfig;
import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui.model.MyInfoModel;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.ServerUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebActivityTest extends AppTestCase {

    @Test
    public void thePageBridgeShowsTheChannelOpensThePictureDialogChecksTheSwitchAndCloses() throws Exception {
        WebActivity web = openPage();
        Object bridge = bridgeOf(web);

        call(bridge, "showChannel");
        assertEquals(AppConfig.channel, ShadowToast.getTextOfLatestToast());

        // The dialog is not up 100 ms after startCamera but is there by 300 ms, so it is shown
        // after a delay that falls between the two.
        call(bridge, "startCamera", 1);
        settle(100);
        assertNull(ShadowDialog.getLatestDialog());
        settle(200);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("拍照", choices.getItemAtPosition(0));
        assertEquals("从相册选择", choices.getItemAtPosition(1));

        int since = callCount();
        call(bridge, "changePage");
        // The switch check is a Home/showSwitch request carrying the current channel.
        waitUntil("the switch", () -> !callsOf("Home/showSwitch", since).isEmpty());
        assertTrue(callsOf("Home/showSwitch", since).get(0).contains("chan=" + AppConfig.channel));
        settle(300);
        // For the default channel the page stays open and nothing else is started.
        assertFalse(web.isFinishing());
        assertNull(shadowOf(web).peekNextStartedActivity());

        call(bridge, "closeWindow");
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPageSwitchedOffForTheChannelGoesBackToTheHomeScreen() throws Exception {
        String channel = AppConfig.channel;
        // A channel name meant not to be allowed; the finally block restores the static field for
        // later tests.
        AppConfig.channel = "unlisted";
        try {
            WebActivity web = openPage();
            call(bridgeOf(web), "changePage");
            waitUntil("the home screen", web::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AppConfig.channel = channel;
        }
    }

    @Test
    public void anAlbumPictureWithoutAFilePathIsNotCopied() {
        WebActivity web = openPage();
        Uri picked = Uri.parse("content://cloud.photos/7");
        // An array, so the anonymous cursor can record the close.
        boolean[] closed = {false};
        shadowOf(web.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            // Every column reads as null, so the pick resolves to no file path.
            @Override public String getString(int column) { return null; }
            @Override public void close() { closed[0] = true; }
        });
        web.onImageResult(ApiConstants.codeAlbum, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(closed[0]);
        // Reset so that the second handler must close the cursor on its own.
        closed[0] = false;
        new MyInfoModel(web).onActivityResult(ApiConstants.codeAlbum, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(closed[0]);
        // Neither handler starts a crop or any other activity for result.
        assertNull(shadowOf(web).getNextStartedActivityForResult());
    }

    private static WebActivity openPage() {
        // The screen is opened with the webTitle, webUrl and webId extras, and setup takes it
        // through create, start and resume.
        Intent intent = new Intent().putExtra("webTitle", "新人礼包").putExtra("webUrl", ServerUrls.ddmBaseUrl + "api/help/a1").putExtra("webId", "1");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static Object bridgeOf(WebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("AndroidWebView");
    }

    /**
     * Calls a bridge method the way page script can: only those marked @JavascriptInterface.
     */
    private static void call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones too. The first match on name and
        // annotation is invoked with args as given, so their count and boxed types must fit its
        // parameters. If nothing matches, the test fails.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Needed when the bridge's own class is not public, since reflective calls to its
                // public methods are otherwise refused.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        fail("the page can't call " + name);
    }
}
