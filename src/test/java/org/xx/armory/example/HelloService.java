/*
 * Example service whose public three-argument methods have the shape RpcHandler invokes, each call
 * getting a new instance. Every normal answer goes through send, which encodes text as UTF-8, adds
 * a visited cookie, sets content type, exact byte length and a fixed date, then answers 200. hello
 * echoes request parts, echo returns the body read both as text and as a stream, and fail maps the
 * query string to an error answer or throws.
 */
package org.xx.armory.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.service.ServiceContext;

/**
 * 示例服务。
 */
public final class HelloService {

    /**
     * Fixed when the class loads, so every answer reports the same date.
     */
    private static final Date STARTED = new Date();

    private static void send(RpcResponse response, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

        response.getCookies().add(new RpcCookie("visited", "yes", 3600L, null, "/"));
        response.setContentType("text/plain", StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so "é" counts 2.
        response.setContentSize(bytes.length);
        response.setDate(STARTED);
        // An IOException from this writer surfaces from ok as ResponseException, per the
        // RpcResponse contract.
        response.ok(out -> out.write(bytes));
    }

    // 应答请求的各个部分。
    public void hello(RpcRequest request, RpcResponse response, ServiceContext context) {
        Date ifModifiedSince = request.getIfModifiedSince();

        // A null If-Modified-Since date prints as "null" instead of a millisecond count; sorting
        // the cookie pairs makes output independent of their order, for example a=1,b=2.
        send(response, "verb=" + request.getVerb() + '\n'
                       + "path=" + request.getPath() + '\n'
                       + "query=" + request.getQueryString() + '\n'
                       + "cookies=" + request.getCookies().stream()
                                             .map(c -> c.getName() + '=' + c.getValue())
                                             .sorted()
                                             .collect(Collectors.joining(",")) + '\n'
                       + "accept=" + request.getAccept() + '\n'
                       + "ifModifiedSince=" + (ifModifiedSince != null ? ifModifiedSince.getTime() : null) + '\n'
                       + "remoteHost=" + request.getRemoteHost() + '\n');
    }

    // 应答请求的数据格式和内容（分别以文本和输入流读取）。
    public void echo(RpcRequest request, RpcResponse response, ServiceContext context) throws IOException {
        send(response, "contentType=" + request.getContentType() + '\n'
                       + "body=" + request.getBody() + '\n'
                       + "stream=" + IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8) + '\n');
    }

    // 按照查询字符串应答错误。
    public void fail(RpcRequest request, RpcResponse response, ServiceContext context) {
        // A request with no query, such as /fail in the test, falls to the default branch and
        // throws.
        switch (request.getQueryString()) {
            case "400":
                response.badRequest();
                break;
            case "403":
                response.accessDenied();
                break;
            case "404":
                response.notFound();
                break;
            case "abandon":
                // Throwing inside the writer makes ok raise ResponseException, which RpcHandler
                // turns into abandon, closing the connection with no response.
                response.ok(out -> {
                    throw new IOException("cannot write body");
                });
                break;
            default:
                // RpcHandler logs this and answers 500 with the message as the body.
                throw new IllegalStateException("failed on purpose");
        }
    }

}
