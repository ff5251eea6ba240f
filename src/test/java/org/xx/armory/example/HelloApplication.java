/*
 * Entry point that passes a new instance and the command-line arguments to the inherited static
 * main.
 */
package org.xx.armory.example;

import org.xx.armory.netty.NettyApplication;

/**
 * 示例程序：按照工作目录下的armory-routes.xml把请求分发给{@link HelloService}。
 */
public final class HelloApplication extends NettyApplication {

    public static void main(String[] args) {
        main(new HelloApplication(), args);
    }

}
