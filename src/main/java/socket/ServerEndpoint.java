package socket;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A listening server socket: bind starts accepting connections, close stops.
 */
public interface ServerEndpoint {
    void bind(SocketAddress address) throws IOException;

    void close() throws IOException;
}
