/*
 * Starts MainActivity through Robolectric before each test and gives subclasses ways to act as a
 * user: find views by type in a depth-first walk, read the visible texts, tap a button by its
 * label, type and open an address, and answer the save picker. Every helper reads the fields set
 * in startApp, so the helpers work only after it has run. open drives the WebViewClient callbacks
 * by hand, since a load under Robolectric fires none of them.
 */
package com.welrolin.localexport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started as the launcher starts it, and ways to reach its views as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PAPER_URL = "https://welrolin.xkw.com/paper/1";
    static final String PDF_WORD_URL = "https://docs-helper.example/pdf-to-word.html";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;

    @Before public void startApp() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any lookup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page browser is the first WebView under the content view; WebViews inside dialogs
        // sit in another window and are not found here.
        web = views(WebView.class).get(0);
        shadowWeb = shadowOf(web);
    }

    <T extends View> List<T> views(Class<T> type) { return views(activity.findViewById(android.R.id.content), type); }
    /**
     * Pre-order walk that counts the root itself, so views(button, Button.class) returns that
     * button; a view that is not a group ends the recursion.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is not VISIBLE, so texts on a hidden home
        // screen or page are left out.
        for (TextView view : views(TextView.class)) if (view.isShown()) texts.add(view.getText().toString());
        return texts;
    }
    void click(String text) {
        // The label must match exactly, spaces included, and the first match in tree order is
        // tapped.
        for (Button button : views(Button.class)) if (button.getText().toString().equals(text)) { button.performClick(); return; }
        throw new AssertionError("no button " + text);
    }
    /** Answers the save picker's request with a document whose bytes the app writes are returned. */
    byte[] saveTo(Intent request) {
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asaved.docx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Any stream the app opens on this URI writes into the buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(chosen));
        // The bytes are read as soon as receiveResult returns, so only what the app writes within
        // that call is returned.
        return written.toByteArray();
    }
    EditText address() { return views(EditText.class).get(0); }
    /** Types the URL into the address field, taps 前往, and lets the page start and finish. */
    void open(String url) {
        address().setText(url);
        click("前往");
        // Started and then finished, in the order a real load reports them, with the typed URL for
        // both.
        shadowWeb.getWebViewClient().onPageStarted(web, url, null);
        shadowWeb.getWebViewClient().onPageFinished(web, url);
    }
}
