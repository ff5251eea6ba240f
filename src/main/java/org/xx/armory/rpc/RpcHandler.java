/*
 * Dispatches each request on its own ForkJoinPool: the route table maps verb and path to a class
 * and method name, the class is loaded by name, a new instance is built and the method is invoked
 * reflectively with request, response and context. setParallelism and setRouteTable must be called
 * before initialize, which sizes and creates the pool, and initialize before handle.
 */
package org.xx.armory.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.service.ServiceContext;

/**
 * RPC请求处理器：按照路由表把请求分发给服务类的方法，在自己的线程池中执行。
 * <p>服务方法的形式是{@code public void name(RpcRequest, RpcResponse, ServiceContext)}，服务类需要有公共的无参构造函数。</p>
 */
public final class RpcHandler implements LifeCycle {

    private final Logger logger = LoggerFactory.getLogger(RpcHandler.class);

    private int parallelism;

    private RouteTable routeTable;

    private ForkJoinPool pool;

    public void setParallelism(int parallelism) {
        // Zero or a negative value means one thread per available processor, for example 0 on an
        // 8-processor machine gives 8.
        this.parallelism = parallelism > 0 ?
                           parallelism :
                           Runtime.getRuntime().availableProcessors();
    }

    public void setRouteTable(RouteTable routeTable) {
        this.routeTable = Validators.notNull(routeTable, "routeTable");
    }

    @Override
    public void initialize() {
        this.pool = new ForkJoinPool(this.parallelism);
    }

    /**
     * 在线程池中处理请求。
     *
     * @return 处理结束（无论成功与否）时完成的future。
     */
    public CompletableFuture<Void> handle(RpcRequest request, RpcResponse response, ServiceContext context) {
        return CompletableFuture.runAsync(() -> {
            Route route = routeTable.find(request.getVerb(), request.getPath());
            // With no route for this verb and path the answer is 404 and no service class is
            // touched.
            if (route == null) {
                response.notFound();
                return;
            }

            try {
                Class<?> serviceClass = Class.forName(route.getClassName());
                // Only a public method with exactly these three parameter types matches;
                // same-named methods with other signatures are ignored.
                Method method = serviceClass.getMethod(route.getMethodName(),
                                                       RpcRequest.class, RpcResponse.class, ServiceContext.class);
                // A fresh instance is built through the public no-argument constructor for every
                // request, so instance fields never carry over between requests.
                method.invoke(serviceClass.getConstructor().newInstance(), request, response, context);
            } catch (Exception ex) {
                // Reflection wraps exceptions thrown by the service method in
                // InvocationTargetException; unwrapping lets a ResponseException be recognised,
                // while lookup failures such as a missing class stay as they are and lead to the
                // 500 branch.
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                if (cause instanceof ResponseException) {
                    // 无法写入响应内容。
                    response.abandon(cause);
                } else {
                    // Any other failure is logged with the request and answered with 500.
                    logger.error("cannot handle request " + request, cause);
                    response.exception(cause);
                }
            }
        }, pool);
    }

}
