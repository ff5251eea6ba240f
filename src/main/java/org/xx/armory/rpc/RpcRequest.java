package org.xx.armory.rpc;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;

/**
 * 服务看到的请求。
 */
public interface RpcRequest extends AutoCloseable {

    // 客户端的地址。
    InetAddress getRemoteHost();

    // 当前请求的请求行为。
    RpcVerb getVerb();

    // 当前请求的数据格式。
    String getContentType();

    // 客户端接收的响应数据格式。
    String getAccept();

    // 请求头中是否带有if_modified_since信息（如果有）。
    Date getIfModifiedSince();

    // 当前请求的路径部分（已解码）。
    String getPath();

    // 请求的查询字符串。
    String getQueryString();

    // 从请求中获取cookie信息。
    Collection<RpcCookie> getCookies();

    // 获得的请求的文本内容。
    String getBody();

    // 获得请求的输入流。
    InputStream getInputStream();

}
