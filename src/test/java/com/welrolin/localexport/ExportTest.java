/*
 * Tests the export panel that the app injects on a paper page: Word export through the bridge and
 * the save picker, PDF export through a preview dialog, printing the current page, and the
 * refusals and toasts around them. Each test opens the paper page, taps 导出试卷, and runs the script
 * the app evaluated in Chromium on a stub page through PageScripts. The panel's buttons are
 * clicked there, and the bridge calls they record are replayed on the app's real bridge. The docx
 * that reaches the picker is unzipped, and its parts are checked.
 */
package com.welrolin.localexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ExportTest extends AppTest {
    /**
     * The first div in the injected panel holds its status text.
     */
    private static final String STATUS = "return document.querySelector('#welrolin-export-panel div').textContent";

    /** Opens the paper page, taps 导出试卷 and runs the script that the app evaluated on stubs/STUB. */
    private PageScripts export(String stub) throws Exception {
        open(PAPER_URL);
        click("导出试卷");
        PageScripts page = new PageScripts(stub);
        // The panel script runs on the stub page, so its buttons exist there and not in the
        // WebView.
        page.run(shadowWeb.getLastEvaluatedJavascript());
        return page;
    }
    /**
     * Looked up on each call from the WebView shadow, where the app registered it.
     */
    private Object bridge() { return shadowWeb.getJavascriptInterface("WelrolinBridge"); }

    @Test public void j5_exportWordSavesADocxWithTheTitleAndOnePicturePerQuestion() throws Exception {
        List<Object> answers;
        try (PageScripts page = export("paper.html")) {
            page.click("导出 Word");
            // The docx is built asynchronously, and waiting for finish ensures every chunk was
            // recorded.
            page.waitFor("finish");
            assertEquals("请选择保存位置", page.run(STATUS));
            answers = page.replay(bridge());
        }
        // The real bridge accepted every replayed call.
        assertFalse(answers.contains(false));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The suggested name is the paper's title plus .docx.
        assertEquals("七年级数学期中测试.docx", request.getStringExtra(Intent.EXTRA_TITLE));
        // TreeMap sorts the entry names, so the list below compares in a fixed order.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saveTo(request)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        assertEquals(Arrays.asList("[Content_Types].xml", "_rels/.rels", "word/_rels/document.xml.rels", "word/document.xml",
                "word/media/q1.png", "word/media/q2.png", "word/media/q3.png", "word/media/q4.png"), List.copyOf(entries.keySet()));
        String document = new String(entries.get("word/document.xml"), StandardCharsets.UTF_8);
        assertTrue(document.contains("<w:t>七年级数学期中测试</w:t>"));
        // split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
        // the <pic:pic> tags: 4 pictures give 5 pieces.
        assertEquals(4, document.split("<pic:pic>", -1).length - 1);
        for (int i = 1; i <= 4; i++) {
            byte[] png = entries.get("word/media/q" + i + ".png");
            // ISO-8859-1 maps each byte to the char of the same value, so a PNG's first four bytes
            // read as 0x89 followed by PNG.
            assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        }
    }

    @Test public void j6_exportPdfShowsThePreviewOfTheQuestionsAgainstThePaperPageAndPrintsIt() throws Exception {
        try (PageScripts page = export("paper.html")) {
            page.click("导出 PDF");
            // PDF export makes a single print call, which the app accepts.
            assertEquals(Collections.singletonList(true), page.replay(bridge()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView preview = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(preview).getLastLoadDataWithBaseURL();
        // The preview loads its HTML with the paper page as base URL, so relative links resolve
        // against it.
        assertEquals(PAPER_URL, loaded.baseUrl);
        assertTrue(loaded.data.contains("七年级数学期中测试") && loaded.data.contains("4. 解方程：2x − 6 = 10。"));
        Button print = views(dialog.getWindow().getDecorView(), Button.class).get(0);
        // Print stays disabled until the preview page has finished loading.
        assertFalse(print.isEnabled());
        shadowOf(preview).getWebViewClient().onPageFinished(preview, PAPER_URL);
        assertTrue(print.isEnabled());
        print.performClick();
    }

    @Test public void j7_printCurrentPageShowsOnlyThePaperUntilTheAppCleansUp() throws Exception {
        try (PageScripts page = export("paper.html")) {
            page.click("打印当前页");
            assertEquals(Collections.singletonList(true), page.replay(bridge()));
            // Emulating print media through the DevTools protocol applies the print styles without
            // printing.
            page.driver.executeCdpCommand("Emulation.setEmulatedMedia", Map.of("media", "print"));
            String shown = "return [...document.querySelectorAll('body *')].filter(e => getComputedStyle(e).display !== 'none')"
                    + ".map(e => e.getAttribute('class') || e.tagName).join()";
            // Only the question blocks and the figure inside one of them stay displayed.
            assertEquals("question,question,question,svg,polygon,question", page.run(shown));
            // The optional call does nothing if the cleanup hook is missing.
            page.run("window.__WelrolinPrintCleanup?.()");
            assertNull(page.run("return document.getElementById('welrolin-print-layout')"));
            // After cleanup, the page's own header and title are displayed again.
            assertTrue(((String) page.run(shown)).startsWith("site-header,H1,"));
        }
    }

    @Test public void refusalsByTheAppShowInTheStatusAndUndoThePrintLayout() throws Exception {
        try (PageScripts page = export("paper.html")) {
            // The recorded bridge now refuses all three methods, start with an empty string and
            // the others with false.
            page.run("refused = ['start', 'print', 'printCurrent']");
            page.click("导出 Word");
            page.waitFor("start");
            // Word export stops at the refused start and says so in the status.
            assertEquals("App 拒绝了保存", page.run(STATUS));
            page.click("导出 PDF");
            assertEquals("App 拒绝了打印", page.run(STATUS));
            page.click("打印当前页");
            assertEquals("App 拒绝了打印", page.run(STATUS));
            // A refused print leaves neither the print layout nor its cleanup hook on the page.
            assertNull(page.run("return document.getElementById('welrolin-print-layout') || window.__WelrolinPrintCleanup"));
        }
    }

    @Test public void exportOffAPaperPageOnlyToasts() {
        // On the home screen no page is open, so export only shows a toast.
        click("导出试卷");
        // A paper path on a host other than the export's host is not a paper page either.
        open("https://www.xkw.com/paper/1");
        click("导出试卷");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请先打开组卷网的试卷详情页", ShadowToast.getTextOfLatestToast());
        // No script was evaluated in either case.
        assertNull(shadowWeb.getLastEvaluatedJavascript());
    }

    @Test public void aPageWithNoQuestionBlockExportsNothingAndOnePanelStays() throws Exception {
        try (PageScripts page = export(null)) {
            // Running the panel script a second time still leaves one panel.
            page.run(shadowWeb.getLastEvaluatedJavascript());
            assertEquals(1L, page.run("return document.querySelectorAll('#welrolin-export-panel').length"));
            for (String button : new String[] {"导出 Word", "导出 PDF", "打印当前页"}) {
                page.click(button);
                assertEquals("未找到试卷内容", page.run(STATUS));
            }
            // Half a second gives any delayed bridge call time to be recorded.
            Thread.sleep(500);
            // No button called the bridge.
            assertEquals(Collections.emptyList(), page.run("return calls"));
            assertNull(page.run("return document.getElementById('welrolin-print-layout')"));
        }
    }
}
