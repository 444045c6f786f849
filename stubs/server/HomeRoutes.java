/*
 * Part of the backend stand-in (see BackendServer): the home endpoints.
 */
package server;

class HomeRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
