/*
 * Part of the backend stand-in (see BackendServer): the search endpoints.
 */
package server;

class SearchRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
