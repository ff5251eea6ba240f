package org.xx.armory.http;

import io.netty.handler.codec.DateFormatter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP相关的工具。
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * 解析HTTP日期，例如{@code Wed, 21 Oct 2015 07:28:00 GMT}。
     *
     * @param s
     *         需要解析的字符串。
     * @return 解析得到的日期，如果{@code s}是{@code null}或者只包含空白则返回{@code null}。
     * @throws ParseException
     *         如果{@code s}不是HTTP日期。
     */
    public static Date parseHttpDate(String s) throws ParseException {
        if (StringUtils.isBlank(s)) {
            return null;
        }

        Date date = DateFormatter.parseHttpDate(s.trim());
        if (date == null) {
            throw new ParseException("cannot parse http date: " + s, 0);
        }

        return date;
    }

}
