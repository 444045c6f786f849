/*
 * Part of the backend stand-in (see BackendServer): the checkout endpoints.
 */
package server;

class CheckoutRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
