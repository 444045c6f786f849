/*
 * Part of the backend stand-in (see BackendServer): the business endpoints.
 */
package server;

class BusinessRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
    }
}
