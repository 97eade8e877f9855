package com.welrolin.localexport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Under Robolectric a WebView runs no script, so the scripts that the app evaluates run here, in
 * headless Chromium on a page served from loopback, with a stand-in for WelrolinBridge that
 * records each call. The recorded calls then go to the app's real bridge.
 */
final class PageScripts implements AutoCloseable {
    private final HttpServer server;
    final ChromeDriver driver;

    /** Serves stubs/NAME, or for null a page with no paper on it. */
    PageScripts(String stub) throws IOException {
        byte[] page = stub == null ? "<!DOCTYPE html><title>PDF 转 Word</title><p>工具</p>".getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(Paths.get("stubs", stub));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync");
        driver = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        driver.get("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The stand-in accepts every call but those named in window.refused.
        run("window.calls = []; window.refused = []; window.WelrolinBridge = new Proxy({}, {get: (bridge, name) => (...args) =>"
                + " { calls.push([name, ...args]); return refused.includes(name) ? (name === 'start' ? '' : false)"
                + " : name === 'start' ? 'recorded' : true; }});");
    }

    Object run(String script, Object... args) { return driver.executeScript(script, args); }
    void click(String button) { driver.findElement(By.xpath("//button[text()='" + button + "']")).click(); }

    /** Waits up to a minute for the page to call the bridge's method of that name. */
    void waitFor(String method) throws InterruptedException {
        for (int i = 0; i < 600 && !(Boolean) run("return calls.some(c => c[0] === arguments[0])", method); i++) Thread.sleep(100);
    }

    /** Gives the recorded calls to the bridge in order, the id that its start answered in place of the recorded one. */
    List<Object> replay(Object bridge) throws ReflectiveOperationException {
        List<Object> answers = new ArrayList<>();
        Object id = null;
        for (Object recorded : (List<?>) run("return calls")) {
            List<Object> args = new ArrayList<>((List<?>) recorded);
            String name = (String) args.remove(0);
            if (name.equals("append") || name.equals("finish")) args.set(1, id);
            Object answer = call(bridge, name, args.toArray());
            if (name.equals("start")) id = answer;
            answers.add(answer);
        }
        return answers;
    }

    static Object call(Object bridge, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            for (int i = 0; i < args.length; i++) if (method.getParameterTypes()[i] == long.class) args[i] = ((Number) args[i]).longValue();
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    @Override public void close() { driver.quit(); server.stop(0); }
}
