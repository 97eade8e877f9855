/*
 * Tests the in-app browser from the user's side: the home screen shown at launch, the address
 * field and toolbar, link filtering, desktop and mobile display modes, the file chooser and page
 * alerts. Robolectric runs no page, so each test drives the WebViewClient or WebChromeClient that
 * the app set on its WebView. Hosts are checked against an allow list: allowed pages load in the
 * WebView, and others go to the system browser or are refused with a toast. The file chooser tests
 * install a WebView engine proxy first, so that FileChooserParams.parseResult has something to
 * call.
 */
package com.welrolin.localexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.ProgressBar;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BrowserTest extends AppTest {
    @Test public void j1_startShowsHomeToolbarAndNavBarWithTheBrowserHidden() {
        // Checks only that each label is shown, in any order.
        assertTrue(texts().containsAll(Arrays.asList("主页", "‹", "›", "前往", "电脑版 ✓", "刷新", "转Word", "导出试卷",
                "组卷网试卷导出", "默认使用电脑版页面。打开试卷后，点击上方“导出试卷”。", "打开组卷网官网  →", "免费 PDF 转 Word  →",
                "仅导出当前账号正常可查看的试卷。Word 在手机本地生成；PDF 通过系统打印保存。首次导出较大试卷需要等待一会儿。")));
        assertEquals("输入网址", address().getHint().toString());
        // The WebView starts GONE until a page is opened.
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test public void j2_browseOpensPagesGoesThroughHistoryAndReturnsHome() {
        click("打开组卷网官网  →");
        assertEquals(View.VISIBLE, web.getVisibility());
        // The home link loads the site root and shows the WebView.
        assertEquals("https://welrolin.xkw.com/", shadowWeb.getLastLoadedUrl());
        click("转Word");
        assertEquals(PDF_WORD_URL, shadowWeb.getLastLoadedUrl());
        click("主页");
        click("免费 PDF 转 Word  →");
        assertEquals(PDF_WORD_URL, shadowWeb.getLastLoadedUrl());
        address().setText("www.zxxk.com/paper");
        click("前往");
        assertEquals("https://www.zxxk.com/paper", shadowWeb.getLastLoadedUrl());
        ProgressBar progress = views(ProgressBar.class).get(0);
        // The address field follows the URL of each started page, and the progress bar shows until
        // a page finishes.
        shadowWeb.getWebViewClient().onPageStarted(web, "https://www.zxxk.com/paper?id=2", null);
        assertEquals("https://www.zxxk.com/paper?id=2", address().getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The finished URL can differ from the started one, as after a redirect, and the field
        // takes the finished one.
        shadowWeb.getWebViewClient().onPageFinished(web, "https://www.zxxk.com/paper?id=3");
        assertEquals("https://www.zxxk.com/paper?id=3", address().getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // Two history entries give back and forward somewhere to go; the shadow only counts the
        // calls.
        shadowWeb.pushEntryToHistory("https://www.zxxk.com/1");
        shadowWeb.pushEntryToHistory("https://www.zxxk.com/2");
        click("‹");
        click("›");
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals(1, shadowWeb.getGoForwardInvocations());
        click("刷新");
        assertEquals(1, shadowWeb.getReloadInvocations());
        // Home hides the WebView and empties the address field.
        click("主页");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("", address().getText().toString());
        // With the browser hidden, refresh does nothing, so the reload count stays at 1.
        click("刷新");
        assertEquals(1, shadowWeb.getReloadInvocations());
    }

    @Test public void addressFieldRefusesUntrustedHostsAndIgnoresAnEmptyField() {
        // A foreign host, plain http on an allowed domain, and a host that only ends in the
        // allowed name with no dot before it are all refused with the same toast.
        for (String refused : new String[] {"example.org", "http://xkw.com/", "https://evilxkw.com/"}) {
            address().setText(refused);
            click("前往");
            assertEquals("此浏览器只打开组卷网、学科网及本站教程网页", ShadowToast.getTextOfLatestToast());
        }
        // A field of only spaces is ignored without a toast, so the count stays at three and
        // nothing loads.
        address().setText("   ");
        click("前往");
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowWeb.getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test public void backGoesThroughHistoryThenHomeThenLeaves() {
        click("打开组卷网官网  →");
        shadowWeb.pushEntryToHistory("https://welrolin.xkw.com/1");
        shadowWeb.pushEntryToHistory("https://welrolin.xkw.com/2");
        // With history to go back to, back calls goBack and keeps the browser shown.
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        // The second press returns home without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(activity.isFinishing());
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a main-frame or subframe GET request and returns whether the client took over the
     * load instead of letting the WebView load it.
     */
    private boolean override(String url, boolean mainFrame) {
        return shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test public void j3_linkFilterKeepsTrustedPagesAndSendsOthersToTheSystemBrowser() {
        // An allowed host loads in place, so the result is false.
        assertFalse(override("https://www.xkw.com/paper", true));
        // Any other host goes to the system browser with ACTION_VIEW and a toast naming the host.
        assertTrue(override("https://example.org/page", true));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
        assertEquals("将在系统浏览器打开：example.org", ShadowToast.getTextOfLatestToast());
    }

    @Test public void linkFilterBranches() {
        // Plain http on an allowed host is taken over and loaded again as https, with the host's
        // case kept.
        assertTrue(override("http://ZXXK.com/a", true));
        assertEquals("https://ZXXK.com/a", shadowWeb.getLastLoadedUrl());
        // about:blank and subframe loads are let through with no toast, whatever their host.
        assertFalse(override("about:blank", true));
        assertFalse(override("https://ads.example.net/frame", false));
        // An allowed name used as the leftmost labels of another domain counts as foreign.
        assertTrue(override("https://xkw.com.example.net/", true));
        assertEquals("https://xkw.com.example.net/", shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when nothing handles the intent, so the
        // mailto link reaches the app's failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(override("mailto:a@b.c", true));
        assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast());
        // Two toasts in all: one for the foreign host and one for the mailto link that failed.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test public void j4_displayModeSwitchesAgentAndViewportAndReloads() {
        // Desktop mode is the default, shown by a Windows desktop user agent.
        assertTrue(web.getSettings().getUserAgentString().contains("Windows NT 10.0"));
        open(PAPER_URL);
        // On a finished page in desktop mode, the app evaluates a script that sets the viewport to
        // width 1200 at scale 0.35.
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("m.content='width=1200, initial-scale=0.35'"));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation is delivered as a configuration change, and the main looper is idled so any
        // posted work runs before the check.
        controller.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new Event('resize'))", shadowWeb.getLastEvaluatedJavascript());
        // Switching to mobile relabels the button 手机版, drops the desktop agent and the wide
        // viewport, and reloads once.
        click("电脑版 ✓");
        assertTrue(texts().contains("手机版"));
        assertFalse(web.getSettings().getUserAgentString().contains("Windows NT"));
        assertFalse(web.getSettings().getUseWideViewPort());
        assertEquals(1, shadowWeb.getReloadInvocations());
        open(PAPER_URL);
        // In mobile mode the next finished page gets no 1200-wide viewport.
        assertFalse(shadowWeb.getLastEvaluatedJavascript().contains("width=1200"));
    }

    /**
     * Each value the chooser callback receives, nulls included, in order.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    /**
     * Under Robolectric no WebView engine is loaded, so FileChooserParams.parseResult has none to
     * ask; this engine stand-in answers as the platform documents it: the picked URI on
     * RESULT_OK, else null.
     */
    private static void installWebViewEngine() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // parseResult arrives as (resultCode, data).
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
            Intent data = (Intent) args[1];
            return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        });
        // Every method of the provider proxy returns the statics proxy, so getStatics answers with
        // it; sProviderInstance is the static field WebViewFactory holds its provider in.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(loader,
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
    }
    private boolean showChooser() {
        installWebViewEngine();
        // Opens the chooser for one image; true means the app took over the callback.
        return shadowWeb.getWebChromeClient().onShowFileChooser(web, chosen::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    }
    private void pick(int result, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker request must ask for openable content, and then the given result is delivered
        // back.
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(activity).receiveResult(request, result, data);
    }

    @Test public void j9_fileChooserHandsOtherAppsContentToTheTrustedPage() {
        open("https://www.zxxk.com/upload");
        assertTrue(showChooser());
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        pick(Activity.RESULT_OK, new Intent().setData(photo));
        // A document URI from another app's provider reaches the page unchanged.
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
    }

    @Test public void fileChooserAnswersNullForOwnFilesOtherSchemesCancelsAndUntrustedPages() {
        open("https://www.zxxk.com/upload");
        // URIs whose authority is the app's package name, with or without .provider, and file URIs
        // are refused with a toast and a null answer.
        for (String refused : new String[] {"content://com.welrolin.localexport.provider/cache/a.docx",
                "content://com.welrolin.localexport/a", "file:///sdcard/a.png"}) {
            showChooser();
            pick(Activity.RESULT_OK, new Intent().setData(Uri.parse(refused)));
            assertEquals("请选择系统相册或文件管理器中的文件", ShadowToast.getTextOfLatestToast());
        }
        showChooser();
        // A cancelled pick answers null with no toast, so the count stays at 3.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(3, ShadowToast.shownToastCount());
        // The chooser checks the page the WebView is on, which loadUrl sets here without any
        // callback.
        web.loadUrl("https://example.org/upload");
        // The chooser still claims the request, but it starts no picker, shows a toast and answers
        // null.
        assertTrue(showChooser());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("只允许在组卷网或本站 PDF 转 Word 页面选择文件", ShadowToast.getTextOfLatestToast());
        // Five nulls: three refused files, one cancel and one refused page.
        assertEquals(Arrays.asList(null, null, null, null, null), chosen);
    }

    @Test public void j10_pageAlertBecomesNativeDialogConfirmedByOk() {
        boolean[] confirmed = {false};
        // The JsResult calls back with the outcome once the alert is confirmed or cancelled.
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        // onJsAlert returns true because the app shows the message itself in a native dialog.
        assertTrue(shadowWeb.getWebChromeClient().onJsAlert(web, PAPER_URL, "已保存", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已保存", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
