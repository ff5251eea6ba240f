/*
 * Immutable cookie carried between requests, responses and services. A null domain or path is
 * stored as an empty string, so those getters never return null, while name, value and maxAge are
 * kept exactly as given.
 */
package org.xx.armory.rpc;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求或响应中的cookie。
 */
public final class RpcCookie {

    private final String name;

    private final String value;

    private final long maxAge;

    private final String domain;

    private final String path;

    /**
     * 构造cookie。
     *
     * @param name
     *         名字。
     * @param value
     *         值。
     * @param maxAge
     *         最长存活秒数，小于0表示随浏览器关闭而失效。
     * @param domain
     *         所属的域，{@code null}表示空字符串。
     * @param path
     *         所属的路径，{@code null}表示空字符串。
     */
    public RpcCookie(String name, String value, long maxAge, String domain, String path) {
        this.name = name;
        this.value = value;
        this.maxAge = maxAge;
        // defaultString maps only null to an empty string; blank or padded strings are stored
        // untouched.
        this.domain = StringUtils.defaultString(domain);
        this.path = StringUtils.defaultString(path);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public long getMaxAge() {
        return this.maxAge;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPath() {
        return this.path;
    }

}
