/*
 * Builds and sends one HTTP response for the RPC layer over a Netty channel. Callers set headers
 * and add cookies first, then call one terminal method (ok, badRequest, notFound, accessDenied or
 * exception), which sets the status, fills the body and passes the response to writeAndFlush.
 * abandon instead sends the error along the pipeline and writes nothing. The actual write always
 * runs on the channel's event loop, and the connection is closed once the write completes unless
 * keep-alive was requested. The constructor retains the response and close releases that
 * reference.
 */
package org.xx.armory.netty;

import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.AsciiString;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.StreamWriter;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.ResponseException;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcResponse;

final class ChannelRpcResponseImpl implements RpcResponse {

    private final static AsciiString CONNECTION = AsciiString.of("Connection");

    private final static AsciiString CONTENT_LENGTH = AsciiString.of("Content-Length");

    private final static AsciiString CONTENT_TYPE = AsciiString.of("Content-Type");

    private final static AsciiString SET_COOKIE = AsciiString.of("Set-Cookie");

    private final static AsciiString DATE = AsciiString.of("Date");

    private final static AsciiString KEEP_ALIVE = AsciiString.of("keep-alive");

    private final static AsciiString LAST_MODIFIED = AsciiString.of("Last-Modified");

    private final Logger logger = LoggerFactory.getLogger(ChannelRpcResponseImpl.class);

    private final ChannelHandlerContext ctx;

    private final FullHttpResponse httpResponse;

    /**
     * An insertion-ordered set that callers fill through getCookies; only ok turns it into
     * Set-Cookie headers.
     */
    private final Collection<RpcCookie> cookies;

    /**
     * Taken from the request; it decides both the Connection header in ok and whether doFlush
     * closes the channel.
     */
    private final boolean keepAlive;

    ChannelRpcResponseImpl(FullHttpResponse httpResponse, ChannelHandlerContext ctx, boolean keepAlive) {
        this.ctx = Validators.notNull(ctx, "ctx");
        // The count goes from 1 to 2 here. The release done by the encoder after the write and the
        // release in close each drop one.
        this.httpResponse = Validators.notNull(httpResponse, "httpResponse").retain();
        this.cookies = new LinkedHashSet<>();
        this.keepAlive = keepAlive;
    }

    @Override
    public void setContentSize(long contentSize) {
        // Zero is allowed for an empty body, and negative sizes are rejected. Headers are added
        // rather than set, so a second call appends a second Content-Length value.
        Validators.greaterThanOrEqual(contentSize, "contentSize", 0L);

        this.httpResponse.headers().add(CONTENT_LENGTH, contentSize);
    }

    @Override
    public void setContentType(String contentType, Charset charset) {
        // For example, "text/html" with UTF_8 becomes "text/html;charset=UTF-8"; a null charset
        // leaves the type unchanged.
        contentType = Validators.notBlank(contentType, "contentType").trim();
        if (charset != null) {
            contentType += ";charset=" + charset.name();
        }

        httpResponse.headers().add(CONTENT_TYPE, contentType);
    }

    @Override
    public void setDate(Date date) {
        // The Date header always carries the current time. The given date becomes Last-Modified,
        // and null omits that header.
        httpResponse.headers().add(DATE, new Date());
        if (date != null) {
            httpResponse.headers().add(LAST_MODIFIED, date);
        }
    }

    @Override
    public Collection<RpcCookie> getCookies() {
        // This is the live set rather than a copy; cookies added through it before ok are sent.
        return this.cookies;
    }

    @Override
    public void ok(StreamWriter writer) {
        httpResponse.setStatus(HttpResponseStatus.OK);

        // 加入cookie

        for (RpcCookie cookie : cookies) {
            Cookie httpCookie = new DefaultCookie(cookie.getName(), cookie.getValue());

            // A negative max age leaves out the Max-Age attribute, giving a session cookie; for
            // example, 3600 gives Max-Age=3600 and -1 gives none.
            if (cookie.getMaxAge() >= 0L) {
                httpCookie.setMaxAge(cookie.getMaxAge());
            } else {
                httpCookie.setMaxAge(Cookie.UNDEFINED_MAX_AGE);
            }
            // An empty domain leaves out the Domain attribute, so the cookie stays scoped to the
            // host that served it.
            if (!cookie.getDomain().isEmpty()) {
                httpCookie.setDomain(cookie.getDomain());
            }
            httpCookie.setPath(cookie.getPath());

            // Each cookie gets its own Set-Cookie header, because cookies cannot be folded into
            // one header line.
            String cookieString = ServerCookieEncoder.STRICT.encode(httpCookie);

            httpResponse.headers().add(SET_COOKIE, cookieString);
        }

        // 如果需要保持连接
        if (keepAlive) {
            httpResponse.headers().add(CONNECTION, KEEP_ALIVE);
        }

        // 写入数据
        try (OutputStream out = new ByteBufOutputStream(httpResponse.content())) {
            writer.writeTo(out);
            out.flush();
        } catch (IOException ex) {
            throw new ResponseException(ex);
        }

        writeAndFlush();
    }

    @Override
    public void badRequest() {
        httpResponse.setStatus(HttpResponseStatus.BAD_REQUEST);
        // An explicit zero length lets a kept-alive client know the empty body is complete.
        httpResponse.headers().add(CONTENT_LENGTH, 0);

        writeAndFlush();
    }

    @Override
    public void notFound() {
        httpResponse.setStatus(HttpResponseStatus.NOT_FOUND);
        httpResponse.headers().add(CONTENT_LENGTH, 0);

        writeAndFlush();
    }

    @Override
    public void accessDenied() {
        httpResponse.setStatus(HttpResponseStatus.FORBIDDEN);
        httpResponse.headers().add(CONTENT_LENGTH, 0);

        writeAndFlush();
    }

    @Override
    public void exception(Throwable t) {
        byte[] bytes;

        if (t != null) {
            // The throwable's message becomes a plain-text body; a null message gives an empty
            // body through encodeUtf8.
            bytes = encodeUtf8(t.getLocalizedMessage());
        } else {
            bytes = new byte[0];
        }

        httpResponse.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        httpResponse.headers().add(CONTENT_TYPE, "text/plain;charset=utf-8");
        // The length counts encoded bytes, not characters; for example, the two-character message
        // "错误" adds 6 bytes.
        httpResponse.headers().add(CONTENT_LENGTH, bytes.length);
        httpResponse.content().writeBytes(bytes);

        writeAndFlush();
    }

    @Override
    public final void abandon(Throwable t) {
        // Nothing is written to the client here; the throwable goes to the next inbound handler's
        // exceptionCaught from this handler's position.
        if (t != null) {
            logger.error("httpResponse was abandoned", t);
        }

        ctx.fireExceptionCaught(t);
    }

    private void writeAndFlush() {
        // 调试输出。
        if (logger.isTraceEnabled()) {
            StringBuilder buffer = new StringBuilder("httpResponse headers:\n");
            // The trace dump shows only the first value for each header name.
            for (String name : httpResponse.headers().names()) {
                buffer.append(String.format("> %s:%s\n", name, httpResponse.headers().get(name)));
            }
            logger.trace(buffer.toString());
        }

        // 写入响应。
        if (ctx.executor().inEventLoop()) {
            doFlush();
        } else {
            ctx.executor().execute(this::doFlush);
        }
    }

    private byte[] encodeUtf8(String s) {
        if (s != null) {
            return s.getBytes(StandardCharsets.UTF_8);
        } else {
            return new byte[0];
        }
    }

    private void doFlush() {
        // Writing through ctx starts outbound from CoreHandler's position, so the response passes
        // HttpResponseEncoder earlier in the pipeline.
        ChannelFuture cf = ctx.writeAndFlush(httpResponse);

        if (!keepAlive) {
            // CLOSE shuts the channel once the write finishes, whether the write succeeded or
            // failed.
            cf.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void close() throws Exception {
        ReferenceCountUtil.release(httpResponse);
    }

}
