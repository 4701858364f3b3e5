/*
 * Starts a Reactor Netty HTTP server on loopback with an item route, a failing route and a health
 * route, and returns its bound port. The server is left running for the rest of the test run.
 */
package testapp;

import com.calvodex.apminsight.agent.api.CustomTracker;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/** A Reactor Netty HTTP server with two routes. */
public class NettyApp {

    public static int start() {
        // Port 0 asks the system for a free port. bindNow blocks until the server is bound.
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .route(routes -> routes
                        .get("/items/{id}", (req, res) -> {
                            // Records the path variable as a custom parameter on the current
                            // transaction, under the name "item".
                            CustomTracker.addParameter("item", req.param("id"));
                            return res.sendString(Mono.just("item " + req.param("id")));
                        })
                        .get("/fail", (req, res) -> {
                            // The handler throws before returning a response, which the test sees
                            // as status 500.
                            throw new IllegalStateException("fail");
                        })
                        .get("/health", (req, res) -> res.sendString(Mono.just("up"))))
                .bindNow();
        return server.port();
    }
}
