/*
 * Part of the backend stand-in (see BackendServer): the cart endpoints.
 */
package server;

class CartRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
