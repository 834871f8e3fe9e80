/*
 * Route table mapping each exact path to a Resource, which maps an HTTP method name to an
 * HttpMethod holding the Handle and its middleware. All shortcut methods go through add, which
 * creates the Resource on first use and replaces any earlier entry for the same method. Tables
 * combine through use(HttpRoutes), which copies routes in and prepends the source table's
 * middleware list to each one.
 */
package text2barcode.httpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 路由表。维护 URI → (HTTP method → Handler) 的映射，
 * 同一个 URI 只需注册一次，内部按 HTTP 方法分发。
 */
public class HttpRoutes {

    /**
     * Keyed by the exact path string with no pattern matching; insertion order is kept for
     * getResources.
     */
    private final Map<String, Resource> resourceMap = new LinkedHashMap<>();
    /**
     * Not attached to this table's own routes; it is only prepended when another table merges this
     * one.
     */
    public final List<Middleware> middlewares = new ArrayList<>();

    public HttpRoutes use(Middleware m) {
        middlewares.add(m);
        return this;
    }

    public Resource getResource(String u) {
        return resourceMap.get(u);
    }

    public Collection<Resource> getResources() {
        return resourceMap.values();
    }

    /**
     * Only the incoming table's middlewares are prepended, not this table's; e.g. incoming list
     * [A] and a route with [B] arrive as [A, B]. Middleware added to the source later does not
     * reach routes already merged.
     */
    public void use(HttpRoutes routes) {
        List<Middleware> prefix = routes.middlewares;
        for (Resource r : routes.getResources()) {
            Resource existing = resourceMap.computeIfAbsent(r.uri, Resource::new);
            for (HttpMethod m : r.methods.values()) {
                // An existing entry for the same path and method is overwritten by the incoming
                // one.
                existing.methods.put(m.type,
                    prefix.isEmpty() ? m : m.withPrefix(prefix));
            }
        }
    }

    public HttpRoutes get(String path, Handle h, Middleware... ms) {
        add("GET", path, h, ms); return this;
    }
    public HttpRoutes post(String path, Handle h, Middleware... ms) {
        add("POST", path, h, ms); return this;
    }
    public HttpRoutes put(String path, Handle h, Middleware... ms) {
        add("PUT", path, h, ms); return this;
    }
    public HttpRoutes patch(String path, Handle h, Middleware... ms) {
        add("PATCH", path, h, ms); return this;
    }
    public HttpRoutes delete(String path, Handle h, Middleware... ms) {
        add("DELETE", path, h, ms); return this;
    }
    public HttpRoutes head(String path, Handle h, Middleware... ms) {
        add("HEAD", path, h, ms); return this;
    }
    public HttpRoutes options(String path, Handle h, Middleware... ms) {
        add("OPTIONS", path, h, ms); return this;
    }

    public Resource add(String method, String path, Handle handle, Middleware... middlewares) {
        Resource resource = resourceMap.computeIfAbsent(path, Resource::new);
        HttpMethod m = new HttpMethod(method, handle, middlewares);
        resource.methods.put(m.type, m);
        return resource;
    }

    public static final class Resource {
        public final String uri;
        public final Map<String, HttpMethod> methods = new LinkedHashMap<>();
        public Resource(String uri) { this.uri = uri; }
        /**
         * Upper-cases only the argument, so it matches keys stored in upper case, as the shortcut
         * methods pass them.
         */
        public HttpMethod getMethod(String type) { return methods.get(type.toUpperCase()); }
    }

    public static final class HttpMethod {
        public final String type;
        public final Handle handle;
        public final List<Middleware> middlewares;

        public HttpMethod(String type, Handle handle, Middleware... middlewares) {
            this.type = type;
            this.handle = handle;
            // With no middleware this shares the immutable empty list; otherwise it is a read-only
            // view backed by the given array.
            this.middlewares = middlewares.length > 0
                    ? Collections.unmodifiableList(Arrays.asList(middlewares))
                    : Collections.emptyList();
        }

        /**
         * Returns a new HttpMethod with prefix entries ahead of its own and the same handle,
         * leaving this one unchanged.
         */
        HttpMethod withPrefix(List<Middleware> prefix) {
            List<Middleware> combined = new ArrayList<>(prefix);
            combined.addAll(middlewares);
            return new HttpMethod(type, handle, combined.toArray(new Middleware[0]));
        }

        @Override
        public String toString() { return type; }
    }
}
