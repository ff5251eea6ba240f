/*
 * Routes are keyed by verb and path joined into one string, so lookups are exact matches with no
 * patterns or prefixes; a later route with the same verb and path replaces an earlier one.
 */
package org.xx.armory.rpc.routing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcVerb;

/**
 * 路由表，按照请求行为和路径查找路由。
 */
public final class RouteTable {

    private final Map<String, Route> routes = new HashMap<>();

    private static String key(RpcVerb verb, String path) {
        // For example GET and /hello give the key "GET /hello".
        return verb + " " + path;
    }

    public void addAll(Collection<Route> routes) {
        for (Route route : Validators.notNull(routes, "routes")) {
            this.routes.put(key(route.getVerb(), route.getPath()), route);
        }
    }

    public int size() {
        return this.routes.size();
    }

    /**
     * 查找路由。
     *
     * @param verb
     *         请求行为。
     * @param path
     *         请求路径（已解码）。
     * @return 匹配的路由，如果不存在则返回{@code null}。
     */
    public Route find(RpcVerb verb, String path) {
        return this.routes.get(key(verb, path));
    }

}
