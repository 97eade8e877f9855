/*
 * Runs a WebView browser limited to a small set of hosts, with a native home screen and toolbar,
 * and lets scripts injected into an exam-paper page pass results back to Android through a
 * JavaScript bridge. On a paper page the export scripts are injected on demand. The bridge can
 * stream a .docx in base64 chunks into a cache file, which is then copied to a place the user
 * picks with the system document picker. It can also hand over HTML for a print preview or ask to
 * print the current page. A token renewed in onPageStarted, plus host flags, decides which bridge
 * calls are accepted. Upload state is shared between bridge threads and the UI thread under
 * transferLock, and temp files are deleted on every exit path.
 */
package com.welrolin.localexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    private static final String HOME_URL = "https://welrolin.xkw.com/";
    private static final String PDF_WORD_URL = "https://docs-helper.example/pdf-to-word.html";
    /**
     * Upper bound on the size a page may announce in start: 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MAX_DOCX_BYTES = 100L * 1024L * 1024L;
    /**
     * Request codes only tell the two activity results apart in onActivityResult.
     */
    private static final int SAVE_DOCX_REQUEST = 812;
    private static final int PICK_WEB_FILE_REQUEST = 813;

    private WebView browser;
    private View home;
    private EditText address;
    private ProgressBar progress;
    private LinearLayout root;
    private Button desktopButton;
    private String mobileUserAgent;
    private String desktopUserAgent;
    /**
     * Starts true, so the first page load already uses the desktop user agent and wide viewport.
     */
    private boolean desktop = true;
    /**
     * True while the native home view is shown; reload, resize, export and back handling all check
     * it before touching the browser.
     */
    private boolean showingHome = true;
    /**
     * Volatile because bridge methods run on a WebView background thread while onPageStarted
     * replaces the token on the UI thread.
     */
    private volatile String activeToken = UUID.randomUUID().toString();
    private volatile boolean onAllowedSite = false;
    private volatile boolean onPdfWordToolPage = false;
    /**
     * At most one finished .docx waits here for a save location; it is deleted once copied,
     * refused or replaced.
     */
    private File pendingSave;
    /**
     * The chooser callback must be answered exactly once, so every path either passes it values or
     * null and then clears this field.
     */
    private ValueCallback<android.net.Uri[]> pendingFileChooser;

    // A .docx upload from the page, streamed in base64 chunks into a cache file.
    private static class Transfer {
        /**
         * expected is the size announced by start and written is the running total of decoded
         * bytes; output stays open until finish, the next page start or onDestroy.
         */
        String id, filename; File file; FileOutputStream output; long expected, written;
    }
    private final Object transferLock = new Object();
    /**
     * Only one upload at a time; null means idle, and start refuses while it is set.
     */
    private Transfer transfer;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(22,43,83));
        getWindow().setNavigationBarColor(Color.rgb(245,247,251));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Order matters: buildUi creates browser, address and progress, which configureBrowser and
        // showHome use.
        buildUi(); configureBrowser(); showHome();
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In desktop mode the page has a fixed-width viewport, so a resize event is sent after
        // rotation to let its layout recompute; it is posted so it runs after the new
        // configuration is applied.
        if (!showingHome && desktop) browser.post(() -> browser.evaluateJavascript("window.dispatchEvent(new Event('resize'))", null));
    }
    /**
     * Converts dp to pixels, e.g. at density 2.75, dp(51) = round(140.25) = 140.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text); button.setAllCaps(false); button.setTextSize(13); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(dp(7), 0, dp(7), 0);
        button.setOnClickListener(v -> action.run()); return button;
    }

    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(4), dp(3), dp(4), dp(3));
        root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(51)));
        toolbar.addView(button("主页", this::showHome), new LinearLayout.LayoutParams(dp(55), MATCH_PARENT));
        toolbar.addView(button("‹", () -> { if (browser.canGoBack()) browser.goBack(); }), new LinearLayout.LayoutParams(dp(38), MATCH_PARENT));
        toolbar.addView(button("›", () -> { if (browser.canGoForward()) browser.goForward(); }), new LinearLayout.LayoutParams(dp(38), MATCH_PARENT));
        address = new EditText(this);
        address.setSingleLine(true); address.setSelectAllOnFocus(true); address.setTextSize(13);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint("输入网址");
        // Any keyboard action, not just Go, navigates and consumes the event.
        address.setOnEditorActionListener((v, action, event) -> { navigateFromAddress(); return true; });
        toolbar.addView(address, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        toolbar.addView(button("前往", this::navigateFromAddress), new LinearLayout.LayoutParams(dp(52), MATCH_PARENT));

        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(8), 0, dp(8), 0);
        nav.setBackgroundColor(Color.rgb(240,245,255));
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(45)));
        // The user agent applies only to new requests, so the toggle reloads the page; on the home
        // screen nothing is loaded and the setting waits for the next openUrl.
        desktopButton = button("电脑版 ✓", () -> { desktop = !desktop; desktopButton.setText(desktop ? "电脑版 ✓" : "手机版"); applyDisplayMode(); if (!showingHome) browser.reload(); });
        nav.addView(desktopButton, new LinearLayout.LayoutParams(dp(96), MATCH_PARENT));
        nav.addView(button("刷新", () -> { if (!showingHome) browser.reload(); }), new LinearLayout.LayoutParams(dp(64), MATCH_PARENT));
        nav.addView(button("转Word", () -> openUrl(PDF_WORD_URL)), new LinearLayout.LayoutParams(dp(70), MATCH_PARENT));
        Button export = button("导出试卷", this::openExporter);
        export.setTextColor(Color.rgb(16,70,170));
        nav.addView(export, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        LinearLayout page = new LinearLayout(this);
        home = page;
        page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL); page.setPadding(dp(24),dp(62),dp(24),dp(24)); page.setBackgroundColor(Color.rgb(248,250,255));
        TextView title = new TextView(this); title.setText("组卷网试卷导出"); title.setTextSize(26); title.setTextColor(Color.rgb(22,43,83)); page.addView(title);
        TextView hint = new TextView(this); hint.setText("默认使用电脑版页面。打开试卷后，点击上方“导出试卷”。"); hint.setTextSize(15); hint.setTextColor(Color.rgb(75,85,99)); hint.setGravity(Gravity.CENTER); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hp.topMargin=dp(18); page.addView(hint,hp);
        Button enter = button("打开组卷网官网  →", () -> openUrl(HOME_URL)); enter.setTextSize(18); enter.setTextColor(Color.WHITE); enter.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(35,100,220)));
        LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(MATCH_PARENT,dp(58)); ep.topMargin=dp(34); page.addView(enter,ep);
        Button pdfWord = button("免费 PDF 转 Word  →", () -> openUrl(PDF_WORD_URL)); pdfWord.setTextSize(17); pdfWord.setTextColor(Color.WHITE); pdfWord.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(35,108,125)));
        LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(58)); wp.topMargin=dp(12); page.addView(pdfWord,wp);
        TextView note = new TextView(this); note.setText("仅导出当前账号正常可查看的试卷。Word 在手机本地生成；PDF 通过系统打印保存。首次导出较大试卷需要等待一会儿。"); note.setTextSize(13); note.setTextColor(Color.rgb(100,110,125)); LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); np.topMargin=dp(24); page.addView(note,np);
        // Height 0 with weight 1 makes home and browser share the space below the bars; only one
        // of them is visible at a time.
        root.addView(home,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        browser = new WebView(this); browser.setVisibility(View.GONE);
        root.addView(browser,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    }

    private void configureBrowser() {
        WebSettings s = browser.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setLoadsImagesAutomatically(true);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setSupportZoom(true);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        mobileUserAgent = WebSettings.getDefaultUserAgent(this);
        // Copies the Chrome version from the device's default agent, e.g. "Chrome/119.0.6045.193"
        // gives "119.0.6045.193", so the desktop agent matches the engine; the fixed version is
        // used when none is found.
        Matcher chrome = Pattern.compile("Chrome/([0-9.]+)").matcher(mobileUserAgent);
        desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                + (chrome.find() ? chrome.group(1) : "120.0.0.0") + " Safari/537.36";
        applyDisplayMode();
        // Third-party cookies are accepted too; the store is flushed in onPause so a login
        // persists.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(browser, true);
        // The bridge is visible to every page this WebView loads, which is why each call must
        // present the current token.
        browser.addJavascriptInterface(new ExportBridge(), "WelrolinBridge");
        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted; only top-level loads are filtered.
                if (!request.isForMainFrame()) return false;
                android.net.Uri uri = request.getUrl(); String host = uri.getHost();
                if (isTrustedWebHost(host)) {
                    // For hosts accepted by isTrustedWebHost, https loads proceed and http is
                    // reloaded as https, so these sites never load in clear text.
                    if ("https".equalsIgnoreCase(uri.getScheme())) return false;
                    if ("http".equalsIgnoreCase(uri.getScheme())) {
                        view.loadUrl(uri.buildUpon().scheme("https").build().toString());
                        return true;
                    }
                }
                // about: URLs such as about:blank stay in the WebView.
                if ("about".equalsIgnoreCase(uri.getScheme())) return false;
                // Anything outside the trusted sites is handed to the system browser.
                if (host != null) toast("将在系统浏览器打开：" + host);
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { toast("无法打开此链接"); }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // A chooser still open from the previous page is answered with null so its
                // callback is not left hanging.
                if (pendingFileChooser != null) { pendingFileChooser.onReceiveValue(null); pendingFileChooser = null; }
                // A fresh token per page so scripts from earlier pages cannot use the bridge; an
                // upload left open by the previous page can no longer finish, so it is dropped.
                activeToken = UUID.randomUUID().toString(); onAllowedSite = isAllowedPaperHost(url);
                synchronized (transferLock){if(transfer!=null){try{transfer.output.close();}catch(IOException ignored){}transfer.file.delete();transfer=null;}}
                // Both flags come from the URL being started, so a later bridge call is judged
                // against the current page's host.
                onPdfWordToolPage = isPdfWordToolUrl(url);
                address.setText(url); progress.setProgress(0); progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                address.setText(url); progress.setVisibility(View.GONE);
                // The save bridge goes only into the PDF-to-Word page, and only if both the start
                // and finish URLs match; JSONObject.quote turns the token into a quoted, escaped
                // JavaScript string literal.
                if (isPdfWordToolUrl(url) && onPdfWordToolPage) try {
                    view.evaluateJavascript(asset("app-bridge.js").replace("__TOKEN__", JSONObject.quote(activeToken)), null);
                } catch (IOException e) { toast("PDF 转 Word 保存组件读取失败"); }
                // For paper pages in desktop mode, a viewport meta (created if absent) is forced
                // to 1200 px wide at 0.35 scale so the desktop layout fits the screen.
                if (desktop && isAllowedPaperHost(url)) view.evaluateJavascript(
                        "(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m)}m.content='width=1200, initial-scale=0.35';window.dispatchEvent(new Event('resize'));})()", null);
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> callback, WebChromeClient.FileChooserParams params) {
                // Only one chooser can be pending; an earlier callback is answered with null
                // first.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = null;
                // Checks the page currently shown; a null URL parses as empty, has no scheme and
                // is refused.
                android.net.Uri url = android.net.Uri.parse(view.getUrl() == null ? "" : view.getUrl());
                if (!"https".equalsIgnoreCase(url.getScheme()) || !isTrustedWebHost(url.getHost())) {
                    callback.onReceiveValue(null);
                    toast("只允许在组卷网或本站 PDF 转 Word 页面选择文件");
                    return true;
                }
                pendingFileChooser = callback;
                try {
                    // createIntent applies the page's accept types; CATEGORY_OPENABLE limits
                    // results to content that can be opened as a stream.
                    Intent chooser = params.createIntent();
                    chooser.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(chooser, PICK_WEB_FILE_REQUEST);
                } catch (ActivityNotFoundException | SecurityException error) {
                    // If no picker can start, the callback is answered at once and cleared, so the
                    // page is not left waiting.
                    pendingFileChooser = null;
                    callback.onReceiveValue(null);
                    toast("未找到可用的相册或文件管理器");
                }
                return true;
            }
            @Override public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Alerts become native dialogs; confirming or cancelling resolves the JsResult so
                // the page's script can continue.
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("确定", (d,w) -> result.confirm()).setOnCancelListener(d -> result.cancel()).show(); return true;
            }
        });
    }

    private void applyDisplayMode() {
        WebSettings s = browser.getSettings();
        s.setUserAgentString(desktop ? desktopUserAgent : mobileUserAgent);
        // Mobile mode turns off the wide viewport and overview so pages lay out at device width.
        s.setUseWideViewPort(desktop); s.setLoadWithOverviewMode(desktop);
    }
    /**
     * Requires https and an exact host match, so subdomains do not qualify here, unlike
     * isTrustedWebHost; any exception while parsing gives false.
     */
    private boolean isAllowedPaperHost(String url) { try { return "https".equalsIgnoreCase(android.net.Uri.parse(url).getScheme()) && "welrolin.xkw.com".equalsIgnoreCase(android.net.Uri.parse(url).getHost()); } catch (Exception ignored) { return false; } }
    private boolean isPdfWordToolUrl(String url) {
        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            // The path must match exactly; a query string or fragment does not change the result.
            return "https".equalsIgnoreCase(uri.getScheme()) && "docs-helper.example".equalsIgnoreCase(uri.getHost()) && "/pdf-to-word.html".equals(uri.getPath());
        } catch (Exception ignored) { return false; }
    }
    private boolean isTrustedWebHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // Suffixes include the leading dot, so a host that merely ends in the same letters does
        // not match; hosts are lowercased with the root locale before comparing.
        return h.equals("xkw.com") || h.endsWith(".xkw.com")
                || h.equals("zxxk.com") || h.endsWith(".zxxk.com")
                || h.equals("docs-helper.example");
    }
    /**
     * Only swaps visibility; the browser keeps its page and history.
     */
    private void showHome() { showingHome=true; home.setVisibility(View.VISIBLE); browser.setVisibility(View.GONE); address.setText(""); progress.setVisibility(View.GONE); }
    private void openUrl(String url) { showingHome=false; home.setVisibility(View.GONE); browser.setVisibility(View.VISIBLE); browser.loadUrl(url); }
    private void navigateFromAddress() { String v=address.getText().toString().trim(); if(v.isEmpty())return; if(!v.startsWith("https://")&&!v.startsWith("http://"))v="https://"+v; try{android.net.Uri uri=android.net.Uri.parse(v); String host=uri.getHost(); if(!"https".equalsIgnoreCase(uri.getScheme())||!isTrustedWebHost(host)){toast("此浏览器只打开组卷网、学科网及本站教程网页");return;}}catch(Exception e){toast("网址格式不正确");return;} InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(address.getWindowToken(),0); openUrl(v);}    

    /**
     * Reads the whole asset in 8 KiB blocks and decodes it as UTF-8.
     */
    private String asset(String name) throws IOException { try(InputStream in=getAssets().open(name)){byte[] buf=new byte[8192];java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();int r;while((r=in.read(buf))!=-1)out.write(buf,0,r);return out.toString("UTF-8");}}

    private void openExporter() {
        // Export needs a paper page on screen; a null current URL fails the host check.
        if (showingHome || !isAllowedPaperHost(browser.getUrl())) { toast("请先打开组卷网的试卷详情页"); return; }
        try {
            // The three assets run as one script in this order, so the token-bearing bridge and
            // the library are evaluated before the export script.
            String script = asset("app-bridge.js").replace("__TOKEN__", JSONObject.quote(activeToken)) + "\n" + asset("html2canvas.min.js") + "\n" + asset("welrolin-export.js");
            browser.evaluateJavascript(script, null);
        } catch (IOException e) { toast("导出组件读取失败"); }
    }

    /**
     * Shows page-supplied HTML in a separate full-screen WebView that can be printed to A4.
     */
    private void showPrintPreview(String html) {
        Dialog dialog = new Dialog(this);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        Button print = button("打印 / 保存为 PDF", () -> {});
        // Print stays disabled until the preview finishes loading, so the print adapter is built
        // from loaded content.
        print.setEnabled(false);
        layout.addView(print, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        WebView preview = new WebView(this);
        WebSettings s = preview.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setUserAgentString(desktopUserAgent); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        preview.setWebViewClient(new WebViewClient(){ @Override public void onPageFinished(WebView view,String url){print.setEnabled(true);} });
        print.setOnClickListener(v -> {
            PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE);
            pm.print("组卷网试卷", preview.createPrintDocumentAdapter("组卷网试卷"), new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        });
        layout.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The preview WebView is destroyed when the dialog closes, by any route.
        dialog.setContentView(layout); dialog.setOnDismissListener(d -> preview.destroy());
        if(dialog.getWindow()!=null)dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT); dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);
        // The base URL is the current paper page, so relative image and link URLs in the HTML
        // resolve against it.
        preview.loadDataWithBaseURL(browser.getUrl(), html, "text/html", "UTF-8", null);
    }

    private void printCurrentPaper() {
        // Prints the main browser's current page by forwarding each callback to its own adapter.
        PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE); final PrintDocumentAdapter delegate=browser.createPrintDocumentAdapter("组卷网试卷");
        // Wraps the page's adapter so the page can undo its print layout once printing ends.
        pm.print("组卷网试卷", new PrintDocumentAdapter(){
            @Override public void onStart(){delegate.onStart();}
            @Override public void onLayout(PrintAttributes oldA,PrintAttributes newA,CancellationSignal c,LayoutResultCallback cb,Bundle md){delegate.onLayout(oldA,newA,c,cb,md);}
            @Override public void onWrite(PageRange[] r, android.os.ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb){delegate.onWrite(r,d,c,cb);}
            // After the delegate finishes, a cleanup hook is called on the UI thread if the page
            // defined one; optional chaining makes it a no-op otherwise.
            @Override public void onFinish(){delegate.onFinish(); browser.post(() -> browser.evaluateJavascript("window.__WelrolinPrintCleanup?.()", null));}
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    private void askSave(String filename, File source) {
        // Only one file waits for a save location; an older one is deleted before being replaced.
        if (pendingSave != null) pendingSave.delete(); pendingSave = source;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        try { startActivityForResult(intent, SAVE_DOCX_REQUEST); }
        catch (ActivityNotFoundException e) { toast("没有找到系统文件保存程序"); source.delete(); pendingSave = null; }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_WEB_FILE_REQUEST) {
            ValueCallback<android.net.Uri[]> callback = pendingFileChooser;
            pendingFileChooser = null;
            if (callback == null) return;
            // parseResult gives null when the picker was cancelled; the page gets null when nothing
            // is accepted.
            android.net.Uri[] requested = WebChromeClient.FileChooserParams.parseResult(result, data);
            ArrayList<android.net.Uri> checked = new ArrayList<>();
            // Only content URIs from other apps; the app's own providers are never handed to the page.
            if (requested != null) for (android.net.Uri file : requested) {
                if (file == null || !"content".equalsIgnoreCase(file.getScheme())) continue;
                String authority = file.getAuthority();
                // For example, an authority equal to the package name plus ".provider" is skipped,
                // as is the bare package name.
                if (authority == null || authority.equals(getPackageName()) || authority.startsWith(getPackageName() + ".")) continue;
                checked.add(file);
            }
            // The toast appears only when files were picked but all were filtered out, not when
            // the picker was cancelled.
            if (requested != null && checked.isEmpty()) toast("请选择系统相册或文件管理器中的文件");
            callback.onReceiveValue(checked.isEmpty() ? null : checked.toArray(new android.net.Uri[0]));
            return;
        }
        // Save results are handled only while a file is pending; the field is cleared before
        // copying so a repeated result finds nothing.
        if (request != SAVE_DOCX_REQUEST || pendingSave == null) return;
        File source = pendingSave; pendingSave = null;
        if (result == RESULT_OK && data != null && data.getData() != null) {
            // Copies the cache file into the chosen document in 64 KiB blocks; a null output
            // stream is reported like any other failure.
            try (InputStream in = new java.io.FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out == null) throw new IOException("无法打开保存位置"); byte[] buf=new byte[65536]; int r; while((r=in.read(buf))!=-1) out.write(buf,0,r); toast("Word 已保存");
            } catch (Exception e) { toast("保存失败：" + e.getMessage()); }
        }
        // The cache copy is deleted whether the save succeeded, failed or was cancelled.
        source.delete();
    }
    private void toast(String text) { Toast.makeText(this,text,Toast.LENGTH_LONG).show(); }
    /**
     * Back steps through browser history first, then returns to the home view, and only then
     * leaves the activity.
     */
    @Override public void onBackPressed() { if(!showingHome&&browser.canGoBack())browser.goBack(); else if(!showingHome)showHome(); else super.onBackPressed(); }
    @Override protected void onPause(){CookieManager.getInstance().flush();super.onPause();}
    /**
     * Answers any open chooser, closes and deletes a partial upload under the lock, removes an
     * unsaved file and destroys the WebView.
     */
    @Override protected void onDestroy(){super.onDestroy(); if (pendingFileChooser != null) { pendingFileChooser.onReceiveValue(null); pendingFileChooser = null; } synchronized (transferLock){if(transfer!=null){try{transfer.output.close();}catch(IOException ignored){}transfer.file.delete();transfer=null;}} if(pendingSave!=null)pendingSave.delete(); browser.destroy();}

    // Exposed to page scripts; every call must carry the token of the current page.
    private class ExportBridge {
        /**
         * Print calls need a paper-site page; save calls also accept the PDF-to-Word page.
         */
        private boolean authorized(String token) { return onAllowedSite && activeToken.equals(token); }
        private boolean authorizedSave(String token) { return activeToken.equals(token) && (onAllowedSite || onPdfWordToolPage); }
        @JavascriptInterface public String start(String token, String filename, long bytes) {
            // An empty string means refused; a size must be 1 to 104,857,600 bytes, and only one
            // upload may be open at a time.
            if (!authorizedSave(token) || bytes <= 0 || bytes > MAX_DOCX_BYTES) return "";
            synchronized (transferLock) {
                if (transfer != null) return "";
                // Path separators, reserved characters and line breaks become underscores, e.g.
                // "a/b:c" gives "a_b_c.docx"; names without a .docx ending get one appended.
                String clean = filename.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
                if (!clean.toLowerCase().endsWith(".docx")) clean += ".docx";
                try {
                    Transfer next = new Transfer(); next.id = UUID.randomUUID().toString(); next.filename = clean;
                    // The data goes to a temp file in the app cache; only its returned id lets
                    // later chunks join this upload.
                    next.file = File.createTempFile("welrolin-", ".docx", getCacheDir());
                    next.output = new FileOutputStream(next.file); next.expected = bytes; transfer = next; return next.id;
                } catch (IOException e) { return ""; }
            }
        }
        @JavascriptInterface public boolean append(String token, String id, String base64) {
            // A chunk is limited to 100,000 base64 characters, which decode to at most 75,000
            // bytes.
            if (!authorizedSave(token) || base64 == null || base64.length() > 100000) return false;
            synchronized (transferLock) {
                if (transfer == null || !transfer.id.equals(id)) return false;
                // A chunk that would pass the announced size is refused, e.g. expected 10, written
                // 8, chunk 3; the upload stays open after a refused or undecodable chunk.
                try { byte[] part = Base64.decode(base64, Base64.DEFAULT); if (transfer.written + part.length > transfer.expected) return false;
                    transfer.output.write(part); transfer.written += part.length; return true;
                } catch (Exception e) { return false; }
            }
        }
        /**
         * The upload is cleared on any matching finish; the file is kept only if exactly the
         * announced number of bytes arrived, otherwise it is deleted.
         */
        @JavascriptInterface public boolean finish(String token, String id) {
            if (!authorizedSave(token)) return false;
            Transfer finished;
            synchronized (transferLock) {
                if (transfer == null || !transfer.id.equals(id)) return false;
                finished = transfer; transfer = null;
                try { finished.output.close(); } catch (IOException e) { finished.file.delete(); return false; }
                if (finished.written != finished.expected) { finished.file.delete(); return false; }
            }
            // The save request starts an activity, so it runs on the UI thread; the bridge returns
            // true before the user picks a location.
            runOnUiThread(() -> askSave(finished.filename, finished.file)); return true;
        }
        /**
         * HTML is refused when null or longer than 5,000,000 characters; the preview opens later
         * on the UI thread.
         */
        @JavascriptInterface public boolean print(String token, String html) { if(!authorized(token))return false; if(html==null||html.length()>5000000)return false; runOnUiThread(() -> showPrintPreview(html)); return true; }
        @JavascriptInterface public boolean printCurrent(String token) { if(!authorized(token))return false; runOnUiThread(MainActivity.this::printCurrentPaper); return true; }
    }
}
