/*
 * Part of the backend stand-in (see BackendServer): the category endpoints.
 */
package server;

class CategoryRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
