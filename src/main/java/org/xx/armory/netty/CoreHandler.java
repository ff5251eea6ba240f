/*
 * Receives each fully aggregated HTTP request from the pipeline. A request that decoded
 * successfully is wrapped in ChannelRpcRequestImpl and ChannelRpcResponseImpl together with a new
 * ServiceContext, then handed to RpcHandler; when the stage it returns completes, all three
 * objects are closed. A request that failed to decode, or has no decoder result, gets a 400
 * response with a one-line text body instead. One instance serves every channel, so its only state
 * is the RpcHandler, which must be set before traffic arrives.
 */
package org.xx.armory.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.service.ServiceContext;

/**
 * One instance is added to every connection's pipeline; per-request objects stay local to
 * channelRead0.
 */
@ChannelHandler.Sharable
public final class CoreHandler extends SimpleChannelInboundHandler<FullHttpRequest>
        implements ChannelInboundHandler {

    private static final AsciiString CONTENT_LENGTH = AsciiString.of("Content-Length");

    private final Logger logger = LoggerFactory.getLogger(CoreHandler.class);

    private RpcHandler handler;

    /**
     * The body is the trimmed cause plus a newline, and Content-Length counts its UTF-8 bytes. For
     * example, "cannot decode request" gives 22 bytes.
     */
    private static ChannelFuture sendError(ChannelHandlerContext ctx,
                                           HttpResponseStatus status,
                                           String cause) {
        Validators.notNull(ctx, "ctx cannot be null");
        Validators.notNull(status, "status cannot be null");

        cause = StringUtils.trimToEmpty(cause);
        ByteBuf buffer = Unpooled.copiedBuffer(cause + '\n', StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, buffer);

        response.headers().set(CONTENT_LENGTH, buffer.readableBytes());

        // Writing through the pipeline starts at its tail, so every outbound handler sees the
        // error response.
        return ctx.pipeline().writeAndFlush(response);
    }

    private static ChannelFuture send400BadRequest(ChannelHandlerContext ctx, String cause) {
        return sendError(ctx, HttpResponseStatus.BAD_REQUEST, cause);
    }

    public final void setRpcHandler(RpcHandler handler) {
        // Must be called before requests arrive, because channelRead0 uses the field without a
        // check.
        this.handler = Validators.notNull(handler, "handler");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest httpRequest)
            throws Exception {
        DecoderResult result = httpRequest.decoderResult();

        if (result != null) {
            if (result.isSuccess()) {
                // 解决请求。
                FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                ChannelRpcRequestImpl request = new ChannelRpcRequestImpl(httpRequest, ctx);
                // Keep-alive is derived from the request's HTTP version and Connection header.
                ChannelRpcResponseImpl response = new ChannelRpcResponseImpl(httpResponse, ctx,
                                                                             HttpUtil.isKeepAlive(httpRequest));

                // 创建服务执行上下文。
                ServiceContext serviceContext = new ServiceContext();
                // A new context is created and initialized for each request, then closed in the
                // completion callback below.
                serviceContext.initialize();

                // 分发请求，等待执行。
                handler.handle(request, response, serviceContext)
                       .whenComplete((dummy, ex) -> {
                           // 清理服务上下文、请求和响应对象。
                           try {
                               serviceContext.close();
                           } catch (Exception ex0) {
                               logger.warn("cannot close service context", ex0);
                           }
                           try {
                               request.close();
                           } catch (Exception ex0) {
                               logger.warn("cannot close request", ex0);
                           }
                           try {
                               response.close();
                           } catch (Exception ex0) {
                               logger.warn("cannot close response", ex0);
                           }
                       });
            } else {
                // 解码失败。
                Throwable cause = result.cause();
                if (cause != null) {
                    logger.error("cannot decode request", cause);
                }
                send400BadRequest(ctx, "cannot decode request");
            }
        } else {
            // 解码失败。
            send400BadRequest(ctx, "cannot decode request");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The superclass passes the cause on to the next handler, and the cause is logged
        // afterwards.
        super.exceptionCaught(ctx, cause);

        logger.error("uncaught exception", cause);
    }

}
