/*
 * Builds a route table for a controller subclass by reflection while the subclass is being
 * constructed. Each public method that carries a mapping annotation is registered under that HTTP
 * method and path. It is wrapped in a Handle that invokes it reflectively, along with its own
 * method-level middleware. Class-level @UseMiddleware instances go into the table's separate
 * middleware list rather than into each route, so they take effect only when
 * HttpRoutes.use(HttpRoutes) merges this table.
 */
package text2barcode.httpserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 具象 Controller 基类。继承它，在方法上加注解即可自动注册路由。
 *
 * 使用方式：
 *   class UserController extends HttpController {
 *       @GetMapping("/users")
 *       public HttpResponseIO list(HttpRequestIO r) { ... }
 *
 *       @PostMapping("/users")
 *       @UseMiddleware(AuthMiddleware.class)
 *       public HttpResponseIO create(HttpRequestIO r) { ... }
 *   }
 */
public abstract class HttpController {

    /**
     * Field initialization runs before the constructor body, so the table exists when registration
     * starts.
     */
    protected final HttpRoutes routes = new HttpRoutes();

    protected HttpController() {
        // 类级别的 @UseMiddleware 作为全局前缀
        UseMiddleware classUse = getClass().getAnnotation(UseMiddleware.class);
        if (classUse != null) {
            for (Class<? extends Middleware> cls : classUse.value()) {
                routes.use(instantiate(cls));
            }
        }
        // getMethods returns only public methods, inherited ones included, in no fixed order; a
        // method with several mapping annotations is registered once for each.
        for (Method m : getClass().getMethods()) {
            GetMapping      get  = m.getAnnotation(GetMapping.class);
            PostMapping     post = m.getAnnotation(PostMapping.class);
            PutMapping      put  = m.getAnnotation(PutMapping.class);
            DeleteMapping   del  = m.getAnnotation(DeleteMapping.class);

            if (get  != null) register("GET",    get.value(),  m);
            if (post != null) register("POST",   post.value(), m);
            if (put  != null) register("PUT",    put.value(),  m);
            if (del  != null) register("DELETE", del.value(),  m);
        }
    }

    /**
     * Middleware is instantiated anew on every call, so a method mapped for both GET and POST gets
     * separate instances; registering the same method and path again replaces the earlier route.
     */
    private void register(String httpMethod, String path, Method m) {
        UseMiddleware methodUse = m.getAnnotation(UseMiddleware.class);
        Middleware[] middlewares = new Middleware[0];
        if (methodUse != null) {
            Class<? extends Middleware>[] classes = methodUse.value();
            middlewares = new Middleware[classes.length];
            for (int i = 0; i < classes.length; i++) {
                middlewares[i] = instantiate(classes[i]);
            }
        }
        routes.add(httpMethod, path, req -> {
            try {
                // The target method must be public, accept one HttpRequestIO argument and return
                // HttpResponseIO, or the reflective call or the cast fails when the request
                // arrives.
                return (HttpResponseIO) m.invoke(this, req);
            } catch (InvocationTargetException e) {
                // Unwraps the handler's own exception so callers see it directly; a thrown Error
                // stays wrapped in the InvocationTargetException.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw e;
            }
        }, middlewares);
    }

    /**
     * Needs a no-argument constructor; any failure becomes a RuntimeException that aborts
     * construction of the controller.
     */
    private Middleware instantiate(Class<? extends Middleware> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot instantiate middleware: " + cls.getSimpleName(), e);
        }
    }

    // -----------------------------------------------------------------------
    // 注解
    // -----------------------------------------------------------------------

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface GetMapping { String value(); }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PostMapping { String value(); }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PutMapping { String value(); }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DeleteMapping { String value(); }

    /**
     * 标注在方法或类上，声明该路由/控制器需要的中间件。
     * 类级别的 @UseMiddleware 会作为全局前缀，应用到本控制器的所有路由。
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.TYPE})
    public @interface UseMiddleware {
        Class<? extends Middleware>[] value();
    }
}
