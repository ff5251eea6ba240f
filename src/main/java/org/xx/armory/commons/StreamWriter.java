package org.xx.armory.commons;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 向输出流写入数据。
 */
@FunctionalInterface
public interface StreamWriter {

    /**
     * 向输出流写入数据。
     *
     * @param out
     *         输出流。
     * @throws IOException
     *         如果写入失败。
     */
    void writeTo(OutputStream out) throws IOException;

}
