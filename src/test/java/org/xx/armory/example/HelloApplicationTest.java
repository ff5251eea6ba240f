/*
 * End-to-end tests that start the example server once, on a free loopback port in a daemon thread,
 * and then speak raw HTTP/1.1 over sockets to check status lines, headers and bodies coming from
 * HelloService through routing. All socket tests share that one server through the static port.
 * The last test instead launches the program as a child JVM in a chosen directory to check a bad
 * option and a missing or malformed route file.
 */
package org.xx.armory.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 启动示例程序，像客户端一样通过socket访问。
 */
class HelloApplicationTest {

    /**
     * Set once in startServer and read by every call helper.
     */
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Thread server = new Thread(() -> HelloApplication.main(
                new String[]{"-h", "127.0.0.1", "--port", String.valueOf(port), "--mcl", "1M"}));
        // A daemon thread lets the JVM exit after the tests while the server thread is still
        // running.
        server.setDaemon(true);
        server.start();

        // Tries up to 101 connections 100 ms apart, about 10 s, until the server accepts, then
        // rethrows the last failure.
        for (int i = 0; ; ++i) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                if (i == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    // 发送请求，读取一个响应；连接被关闭时返回已读到的内容。
    private static String call(Socket socket, String head, byte[] body) throws IOException {
        // A 10 s read timeout turns a hung server into a SocketTimeoutException instead of a stuck
        // test.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().write(body);

        InputStream in = socket.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Reading one byte at a time up to the blank line ending the headers consumes no bytes of
        // a following response on a kept-alive connection.
        while (!response.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
            int b = in.read();
            // End of stream before the headers end returns what was read, so a closed connection
            // with no response gives "".
            if (b < 0) {
                return response.toString(StandardCharsets.UTF_8);
            }
            response.write(b);
        }
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(response.toString(StandardCharsets.UTF_8));
        // The body length comes from Content-Length, or 0 without it; Content-Length: 92 reads
        // exactly 92 more bytes.
        response.write(in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0));
        return response.toString(StandardCharsets.UTF_8);
    }

    private static String call(String head, byte[] body) throws IOException {
        // Each call opens a fresh connection and closes it afterwards.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return call(socket, head, body);
        }
    }

    private static String get(String uri, String headers) throws IOException {
        // Every header line passed in must end with CRLF; the extra CRLF here closes the header
        // block.
        return call("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n", new byte[0]);
    }

    private static String post(String uri, String headers, byte[] body) throws IOException {
        // Content-Length is always added from the body's byte count, followed by the blank line.
        return call("POST " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + headers
                    + "Content-Length: " + body.length + "\r\n\r\n", body);
    }

    @Test
    void routesRequestsByVerbAndPath() throws IOException {
        String hello = get("/hello", "");
        assertTrue(hello.startsWith("HTTP/1.1 200 OK\r\n"), hello);
        // Headers end in CRLF but the body uses plain newlines, so the body starts right after the
        // blank line.
        assertTrue(hello.contains("\r\n\r\nverb=GET\npath=/hello\n"), hello);

        // The same path with a verb that has no route answers 404.
        assertTrue(post("/hello", "", new byte[0]).startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(get("/nowhere", "").startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    void serviceReadsRequestParts() throws IOException {
        // The path is expected percent-decoded to "/hello world" while the query string stays
        // encoded as name=a%20b.
        String hello = get("/hello%20world?name=a%20b",
                           "Cookie: a=1; b=2\r\nAccept: text/plain\r\nIf-Modified-Since: Wed, 21 Oct 2015 07:28:00 GMT\r\n");
        // The expected millisecond count is the If-Modified-Since header value converted to epoch
        // milliseconds.
        assertTrue(hello.endsWith("\r\n\r\nverb=GET\npath=/hello world\nquery=name=a%20b\ncookies=a=1,b=2\n"
                                  + "accept=text/plain\nifModifiedSince=1445412480000\nremoteHost=/127.0.0.1\n"),
                   hello);
        // Expects X-Real-IP to replace the socket address as remoteHost.
        assertTrue(get("/hello", "X-Real-IP: 10.1.2.3\r\n").endsWith("\nremoteHost=/10.1.2.3\n"));
        // An unparseable If-Modified-Since is expected to give null, not an error.
        assertTrue(get("/hello", "If-Modified-Since: yesterday\r\n").contains("\nifModifiedSince=null\n"));

        // Bytes sent as ISO-8859-1 with that charset declared must come back intact, showing the
        // declared charset decodes getBody.
        String latin1 = post("/echo", "Content-Type: text/plain; charset=iso-8859-1\r\n",
                             "h\u00e9llo".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(latin1.contains("\r\n\r\ncontentType=text/plain\nbody=h\u00e9llo\n"), latin1);
        String form = post("/echo", "", "x=1".getBytes(StandardCharsets.UTF_8));
        // Without Content-Type the test expects the form type, and both getBody and the stream
        // must yield x=1, so reading the text leaves the stream readable.
        assertTrue(form.endsWith("\r\n\r\ncontentType=application/x-www-form-urlencoded\nbody=x=1\nstream=x=1\n"), form);
    }

    @Test
    void okAnswerCarriesHeadersAndKeepsConnection() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // One connection carries two requests to show it is kept alive.
            String head = "GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n";
            String first = call(socket, head, new byte[0]);
            // 92 must equal the UTF-8 byte length of hello's reply to this exact request, so
            // changing that reply text changes it.
            for (String header : new String[]{"Content-Type: text/plain;charset=UTF-8", "Content-Length: 92",
                                              "Date: ", "Last-Modified: ", "Set-Cookie: visited=yes; Max-Age=3600",
                                              "Connection: keep-alive"}) {
                assertTrue(first.contains("\r\n" + header), header + " in " + first);
            }
            assertTrue(call(socket, head, new byte[0]).startsWith("HTTP/1.1 200 OK\r\n"));
        }
    }

    @Test
    void errorAnswers() throws IOException {
        // Error answers carry an empty body, with Content-Length: 0 as their first header.
        assertTrue(get("/fail?400", "").startsWith("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n"));
        assertTrue(get("/fail?403", "").startsWith("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n"));
        assertTrue(get("/fail?404", "").startsWith("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"));
        // A thrown service exception is expected to become 500 with its message as the whole body.
        String error = get("/fail", "");
        assertTrue(error.startsWith("HTTP/1.1 500 Internal Server Error\r\n"), error);
        assertTrue(error.endsWith("\r\n\r\nfailed on purpose"), error);

        // 无法写入响应内容时，连接被关闭，没有响应。
        assertEquals("", get("/fail?abandon", ""));
    }

    @Test
    void rejectsUndecodableAndOversizedRequests() throws IOException {
        // An oversized header line is expected to fail decoding and give 400 with a short text
        // explanation.
        String undecodable = get("/hello", "X-Big: " + "a".repeat(9000) + "\r\n");
        assertTrue(undecodable.startsWith("HTTP/1.1 400 Bad Request\r\n"), undecodable);
        assertTrue(undecodable.endsWith("\r\n\r\ncannot decode request\n"), undecodable);

        // A 2 MiB body is expected to be rejected with 413.
        assertTrue(post("/echo", "", new byte[2 * 1024 * 1024]).startsWith("HTTP/1.1 413 Request Entity Too Large\r\n"));
    }

    // 在指定的工作目录中运行示例程序，返回它的输出。
    private static String run(File dir, String... args) throws Exception {
        // The child JVM uses the same java and classpath so only the working directory differs.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                                                       "-cp", System.getProperty("java.class.path"),
                                                       HelloApplication.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout captures error messages as well.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Fails if the process has not exited within 30 s; the output is read only after exit.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running: " + command);
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void badOptionOrRoutesFileStartsNothing(@TempDir Path dir) throws Exception {
        // An unknown option is expected to print usage and end.
        String help = run(new File("."), "--bogus");
        assertTrue(help.startsWith("usage: main.jar action [options]"), help);

        // An empty temporary directory has no armory-routes.xml, so startup must fail.
        assertTrue(run(dir.toFile()).contains("cannot start server"));
        // A truncated routes file must also stop startup instead of serving with no routes.
        Files.writeString(dir.resolve("armory-routes.xml"), "<routes><route");
        assertTrue(run(dir.toFile()).contains("cannot start server"));
    }

}
