package org.xx.armory.commons;

/**
 * 具有生命周期的对象：使用前初始化，使用后关闭。
 */
public interface LifeCycle extends AutoCloseable {

    /**
     * 初始化对象。
     *
     * @throws Exception
     *         如果初始化失败。
     */
    default void initialize() throws Exception {
    }

    /**
     * 关闭对象，释放占用的资源。
     *
     * @throws Exception
     *         如果关闭失败。
     */
    @Override
    default void close() throws Exception {
    }

}
