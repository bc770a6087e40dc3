package handler;

import httpcore.HttpRequest;
import httpcore.HttpResponse;

/**
 * Answers one HTTP request; the response's close() ends the exchange.
 */
public interface RequestHandler {
    void service(HttpRequest request, HttpResponse response);
}
