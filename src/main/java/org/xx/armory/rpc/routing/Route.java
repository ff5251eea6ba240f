/*
 * Immutable mapping from a verb and path to a service class and method name. Every string is
 * checked and trimmed at construction; a null verb or any blank string throws
 * IllegalArgumentException.
 */
package org.xx.armory.rpc.routing;

import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcVerb;

/**
 * 路由：把请求行为和路径映射到服务类的方法。
 */
public final class Route {

    private final RpcVerb verb;

    private final String path;

    private final String className;

    private final String methodName;

    public Route(RpcVerb verb, String path, String className, String methodName) {
        this.verb = Validators.notNull(verb, "verb");
        // Trimming matters because RouteTable matches paths exactly, so " /hello " must be stored
        // as "/hello".
        this.path = Validators.notBlank(path, "path").trim();
        this.className = Validators.notBlank(className, "className").trim();
        this.methodName = Validators.notBlank(methodName, "methodName").trim();
    }

    public RpcVerb getVerb() {
        return this.verb;
    }

    public String getPath() {
        return this.path;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

}
