package org.xx.armory.rpc;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;

import org.xx.armory.commons.StreamWriter;

/**
 * 服务看到的响应，每个响应只能应答一次。
 */
public interface RpcResponse extends AutoCloseable {

    // 设置响应内容的字节数。
    void setContentSize(long contentSize);

    // 设置响应内容的格式和字符集（可以为null）。
    void setContentType(String contentType, Charset charset);

    // 设置响应的最后修改时间（可以为null）。
    void setDate(Date date);

    // 需要写入客户端的cookie。
    Collection<RpcCookie> getCookies();

    // 应答200，响应内容由writer写入；写入失败时抛出ResponseException。
    void ok(StreamWriter writer);

    // 应答400。
    void badRequest();

    // 应答404。
    void notFound();

    // 应答403。
    void accessDenied();

    // 应答500，响应内容是异常的消息。
    void exception(Throwable t);

    // 放弃响应，关闭连接。
    void abandon(Throwable t);

}
