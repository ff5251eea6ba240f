/*
 * Base for a runnable program whose run delegates to the subclass's start, plus a helper turning a
 * configuration name into an absolute path under the working directory.
 */
package org.xx.armory;

import java.io.File;

import org.xx.armory.commons.Validators;

/**
 * 应用程序的基类。
 */
public abstract class Application {

    /**
     * 运行应用程序。
     */
    public void run() {
        start();
    }

    /**
     * 启动应用程序。
     */
    protected abstract void start();

    /**
     * 获取指定名字的配置文件的路径，配置文件位于工作目录下。
     *
     * @param name
     *         配置文件的名字。
     * @return 配置文件的路径。
     */
    protected String getConfigurationUrl(String name) {
        // The name is checked and trimmed first, so " routes.xml " resolves to routes.xml in the
        // working directory and a blank name throws IllegalArgumentException.
        return new File(Validators.notBlank(name, "name").trim()).getAbsolutePath();
    }

}
