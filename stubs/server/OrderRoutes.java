/*
 * Part of the backend stand-in (see BackendServer): the orders endpoints.
 */
package server;

class OrderRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
