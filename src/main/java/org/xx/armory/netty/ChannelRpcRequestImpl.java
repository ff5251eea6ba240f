/*
 * Adapts one aggregated Netty HTTP request to the RpcRequest interface, so RPC code can read the
 * verb, path, query string, headers, cookies and body without touching Netty types. The
 * constructor raises the request's reference count and close lowers it, so each instance must be
 * closed exactly once when dispatch ends; CoreHandler does this in its completion callback. The
 * body readers work on duplicates of the content buffer, so reading never moves the request's own
 * reader index and repeated calls see the same bytes.
 */
package org.xx.armory.netty;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.AsciiString;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.HttpUtils;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcVerb;

final class ChannelRpcRequestImpl implements RpcRequest {

    private static final AsciiString COOKIE = AsciiString.of("Cookie");

    private final Logger logger = LoggerFactory.getLogger(ChannelRpcRequestImpl.class);

    /**
     * The wrapped request; the constructor adds one reference to it, and close gives that
     * reference back.
     */
    private FullHttpRequest request;

    private final ChannelHandlerContext ctx;

    ChannelRpcRequestImpl(FullHttpRequest request, ChannelHandlerContext ctx) {
        // The extra reference keeps the content readable after SimpleChannelInboundHandler
        // releases its own reference on return from channelRead0, while the RPC call may still be
        // running.
        this.request = Validators.notNull(request, "request").retain();
        this.ctx = Validators.notNull(ctx, "ctx");
    }

    public final InetAddress getRemoteHost() {
        String remoteAddress = request.headers().get("X-Real-IP");
        if (StringUtils.isBlank(remoteAddress)) {
            // The cast relies on the channel being an IP socket channel, which the NIO server
            // channels set up in NettyApplication provide.
            remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
        }
        if (!StringUtils.isBlank(remoteAddress)) {
            try {
                return InetAddress.getByName(remoteAddress);
            } catch (UnknownHostException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    // 当前请求的请求行为。
    public final RpcVerb getVerb() {
        HttpMethod method = request.method();

        if (HttpMethod.GET.equals(method)) {
            return RpcVerb.GET;
        }
        if (HttpMethod.POST.equals(method)) {
            return RpcVerb.POST;
        }
        if (HttpMethod.PUT.equals(method)) {
            return RpcVerb.PUT;
        }
        if (HttpMethod.DELETE.equals(method)) {
            return RpcVerb.DELETE;
        }
        if (HttpMethod.HEAD.equals(method)) {
            return RpcVerb.HEAD;
        }

        // Any method other than the five above, such as OPTIONS or PATCH, maps here.
        return RpcVerb.UNKNOWN;
    }

    // 当前请求的数据格式。
    public String getContentType() {
        // getMimeType keeps only the media type, so "application/json; charset=utf-8" gives
        // "application/json". A missing Content-Type is treated as a form post.
        CharSequence contentType = HttpUtil.getMimeType(request);

        return (contentType != null) ?
               contentType.toString() :
               "application/x-www-form-urlencoded";
    }

    // 客户端接收的响应数据格式。
    public String getAccept() {
        return request.headers().get(HttpHeaderNames.ACCEPT);
    }

    // 请求头中是否带有if_modified_since信息（如果有）。
    public Date getIfModifiedSince() {
        try {
            return HttpUtils.parseHttpDate(request.headers().get(HttpHeaderNames.IF_MODIFIED_SINCE));
        } catch (ParseException ex) {
            // An unparseable date is logged and treated as absent, so the request still proceeds
            // without a conditional check.
            logger.warn("cannot parse header if-modified-since");
            return null;
        }
    }

    // 当前请求的路径部分。
    public String getPath() {
        // The path is everything before the first '?'. A literal '+' is rewritten to %2B before
        // decoding because URLDecoder follows form rules and would turn it into a space. For
        // example, "/a+b%20c?x=1" decodes to "/a+b c".
        String uri = StringUtils.trimToEmpty(request.uri());
        int questIndex = uri.indexOf('?');
        String encodedPath = (questIndex != -1) ?
                             StringUtils.substring(uri, 0, questIndex).trim() :
                             uri;

        try {
            return URLDecoder.decode(encodedPath.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("cannot decode content to " + StandardCharsets.UTF_8, ex);
        }
    }

    // 请求的查询字符串。
    public String getQueryString() {
        // Returns the raw, still-encoded text after the first '?', or "" when there is none. For
        // example, "/a?x=1&y=2" gives "x=1&y=2".
        String uri = StringUtils.trimToEmpty(request.uri());
        int questIndex = uri.indexOf('?');

        return (questIndex != -1) ?
               StringUtils.substring(uri, questIndex + 1).trim() :
               "";
    }

    // 从请求中获取cookie信息。
    public Collection<RpcCookie> getCookies() {
        // A request without a Cookie header decodes as an empty string and yields an empty set.
        // Results are collected into a Set, so equal RpcCookie values appear once.
        String cookieString = request.headers().get(COOKIE, "");

        return ServerCookieDecoder.STRICT.decode(cookieString.trim()).stream()
                                         .filter(Objects::nonNull)
                                         .map(this::toRpcCookie)
                                         .collect(Collectors.toSet());
    }

    // 获得的请求的文本内容。
    public String getBody() {
        // The charset comes from the Content-Type charset parameter, and UTF-8 is used when that
        // parameter is absent.
        Charset charset = HttpUtil.getCharset(request, StandardCharsets.UTF_8);

        return request.content().duplicate().toString(charset);
    }

    // 获得请求的输入流。
    public InputStream getInputStream() {
        // With this constructor, closing the stream does not release the buffer; release stays the
        // job of close.
        return new ByteBufInputStream(request.content().duplicate());
    }

    /**
     * Copies only name, value, max age, domain and path. Any other cookie attributes are not
     * carried over.
     */
    private RpcCookie toRpcCookie(Cookie cookie) {
        Validators.notNull(cookie, "cookie");

        return new RpcCookie(cookie.name(),
                             cookie.value(),
                             cookie.maxAge(),
                             cookie.domain(),
                             cookie.path());
    }

    @Override
    public final String toString() {
        // For example, a GET for "/users?id=3" prints as "(GET) /users?id=3".
        return '(' + getVerb().toString() + ')' + ' ' + request.uri();
    }

    @Override
    public final void close() throws Exception {
        // Gives back the reference taken in the constructor. A second call would drop a reference
        // this object does not hold.
        ReferenceCountUtil.release(request);
    }

}
