/*
 * Part of the backend stand-in (see BackendServer): the detail endpoints.
 */
package server;

class DetailRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
