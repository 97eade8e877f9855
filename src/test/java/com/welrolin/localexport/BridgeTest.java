/*
 * Tests the WelrolinBridge JavaScript interface that the app adds on its PDF-to-Word page. An
 * upload is opened with start, fed base64 chunks with append and closed with finish, which opens
 * the save picker. Before each test the page is opened and its token is pulled out of the script
 * the app evaluated, since every bridge call carries it. Some tests run that script in Chromium
 * through PageScripts and replay the recorded calls; others call the bridge's methods directly by
 * reflection. Partial uploads are cache files named welrolin-*, so an empty listing shows an
 * upload was dropped.
 */
package com.welrolin.localexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BridgeTest extends AppTest {
    private Object bridge;
    private String token;

    @Before public void openPdfWordPage() {
        open(PDF_WORD_URL);
        bridge = shadowWeb.getJavascriptInterface("WelrolinBridge");
        // The lazy group stops at the first closing quote, so the token is the whole first string
        // literal assigned to token.
        Matcher quoted = Pattern.compile("var token = \"(.+?)\";").matcher(shadowWeb.getLastEvaluatedJavascript());
        assertTrue(quoted.find());
        token = quoted.group(1);
    }
    private Object call(String name, Object... args) throws ReflectiveOperationException { return PageScripts.call(bridge, name, args); }
    /**
     * Files prefixed welrolin- in the cache directory are the app's pending uploads.
     */
    private List<String> uploads() { return Arrays.asList(activity.getCacheDir().list((dir, name) -> name.startsWith("welrolin-"))); }

    @Test public void j8_pdfToWordPageSavesItsDocxThroughTheBridgeAndThePicker() throws Exception {
        List<Object> answers;
        try (PageScripts page = new PageScripts(null)) {
            page.run(shadowWeb.getLastEvaluatedJavascript());
            // Uint8Array stores each value modulo 256, matching the (byte) cast below: for i = 40,
            // 280 becomes 24 on both sides.
            assertEquals(true, page.run("return WelrolinApp.saveDocx('报告.docx', new Uint8Array(200000).map((b, i) => i * 7))"));
            answers = page.replay(bridge);
        }
        // The first answer is the upload id from start; every later append and the finish must be
        // accepted.
        assertEquals(Arrays.asList(true, true, true, true), answers.subList(1, answers.size()));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("报告.docx", request.getStringExtra(Intent.EXTRA_TITLE));
        byte[] written = saveTo(request);
        byte[] expected = new byte[200000];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) (i * 7);
        assertArrayEquals(expected, written);
        // Once the file is written, its cache copy is gone.
        assertEquals(Collections.emptyList(), uploads());
    }

    @Test public void aRefusedChunkStillFinishesSoTheAppDropsThePartialUpload() throws Exception {
        try (PageScripts page = new PageScripts(null)) {
            page.run(shadowWeb.getLastEvaluatedJavascript());
            page.run("refused = ['append']");
            page.run("WelrolinApp.saveDocx('a.docx', new Uint8Array(200000))");
            // The page stops appending after the refusal but still calls finish.
            assertEquals(Arrays.asList("start", "append", "finish"), page.run("return calls.map(c => c[0])"));
            // Replayed on the real bridge, the one chunk is accepted, but finish gets fewer bytes
            // than the declared 200000 and answers false.
            assertEquals(false, page.replay(bridge).get(2));
            assertEquals(Collections.emptyList(), uploads());
            page.run("refused = ['start']");
            assertEquals(false, page.run("return WelrolinApp.saveDocx('a.docx', new Uint8Array(9))"));
            // A refused start ends saveDocx at once: only one more call is recorded, with no
            // append or finish.
            assertEquals(4L, page.run("return calls.length"));
        }
    }

    @Test public void bridgeRefusesWrongAndOldTokensAndPagesOffTheAllowedOnes() throws Exception {
        // One extra character makes the token wrong, so start answers the empty string and the
        // print methods answer false.
        assertEquals("", call("start", token + "x", "a.docx", 10L));
        assertEquals(false, call("print", token, "<p>1</p>"));
        assertEquals(false, call("printCurrent", token));
        // A new page start changes activeToken, so the token read before it no longer works.
        shadowWeb.getWebViewClient().onPageStarted(web, "https://www.zxxk.com/paper", null);
        assertEquals("", call("start", token, "a.docx", 10L));
        String current = ReflectionHelpers.getField(activity, "activeToken");
        // Even the current token is refused while the page is not one of the allowed ones.
        assertEquals("", call("start", current, "a.docx", 10L));
    }

    @Test public void bridgeTakesSizesUpTo100MiBOneUploadAtATimeAndDropsAShortOne() throws Exception {
        // Zero bytes is refused, and so is one byte over 100 MiB (104857601); exactly 104857600 is
        // accepted.
        assertEquals("", call("start", token, "a", 0L));
        assertEquals("", call("start", token, "a", 100L * 1024 * 1024 + 1));
        String id = (String) call("start", token, "a", 100L * 1024 * 1024);
        // Only one upload at a time: a second start is refused while the first is open.
        assertEquals("", call("start", token, "b", 10L));
        assertEquals(true, call("append", token, id, "AAAA"));
        // AAAA decodes to 3 bytes, far short of the declared size, so finish fails, deletes the
        // file and opens no picker.
        assertEquals(false, call("finish", token, id));
        assertEquals(Collections.emptyList(), uploads());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Once the short upload is dropped, a new start is accepted.
        assertNotEquals("", call("start", token, "b", 10L));
    }

    @Test public void aPageThatStartsDuringAnUploadDropsItAndTheNextUploadStarts() throws Exception {
        String id = (String) call("start", token, "a", 10L);
        assertEquals(true, call("append", token, id, "AAAA"));
        // The new page start drops the open upload and issues a new token, which is read from the
        // field below.
        open(PDF_WORD_URL);
        assertEquals(Collections.emptyList(), uploads());
        assertNotEquals("", call("start", ReflectionHelpers.getField(activity, "activeToken"), "b", 10L));
    }

    @Test public void bridgeRefusesOversizedChunksCleansTheNameAndDropsACancelledSave() throws Exception {
        String id = (String) call("start", token, "a/b:c", 4L);
        // A chunk of 100004 characters is refused outright.
        assertEquals(false, call("append", token, id, "A".repeat(100004)));
        // AAAAAAA= decodes to 5 bytes, more than the declared 4, so it is refused; AAAAAA==
        // decodes to exactly 4.
        assertEquals(false, call("append", token, id, "AAAAAAA="));
        assertEquals(true, call("append", token, id, "AAAAAA=="));
        assertEquals(true, call("finish", token, id));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The slash and the colon each become an underscore, and .docx is added.
        assertEquals("a_b_c.docx", request.getStringExtra(Intent.EXTRA_TITLE));
        // The finished upload stays in the cache while the picker is open.
        assertEquals(1, uploads().size());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled picker deletes it.
        assertEquals(Collections.emptyList(), uploads());
    }
}
