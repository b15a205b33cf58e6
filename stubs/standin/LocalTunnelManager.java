// Stand-in for the host program's SSH tunnel manager, whose SSH client and server can't be had:
// reads the remote host and port from the provider's tunnel configuration, listens on a free local
// port and forwards each accepted socket to the remote host and port as plain TCP, without SSH.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.jdeveloper.db.adapter.DatabaseProvider;
import oracle.jdeveloper.db.ssh.SSHTunnel;
import oracle.jdeveloper.db.ssh.SSHTunnelConfiguration;
import oracle.jdeveloper.db.ssh.SSHTunnelException;
import oracle.jdeveloper.db.ssh.SSHTunnelManager;

public class LocalTunnelManager extends SSHTunnelManager {

    @Override
    public SSHTunnel openTunnel(DatabaseProvider provider) throws SQLException {
        SSHTunnelConfiguration config = SSHTunnelConfiguration.getConfiguration(provider);
        try {
            return new Tunnel(config.getRemoteHost(), config.getRemotePort());
        } catch (IOException e) {
            throw new SSHTunnelException(e.getMessage(), e);
        }
    }

    private static class Tunnel extends SSHTunnel {
        private final ServerSocket m_listener;
        private final Thread m_acceptor;
        private final List<Socket> m_sockets = new CopyOnWriteArrayList<Socket>();

        Tunnel(String host, int port) throws IOException {
            m_listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            m_acceptor = start(() -> {
                try {
                    while (true) {
                        Socket local = m_listener.accept();
                        m_sockets.add(local);
                        try {
                            Socket remote = new Socket(host, port);
                            m_sockets.add(remote);
                            forward(local, remote);
                            forward(remote, local);
                        } catch (IOException e) {
                            local.close();
                        }
                    }
                } catch (IOException e) {
                    // the listener is closed
                }
            });
        }

        private static Thread start(Runnable task) {
            Thread thread = new Thread(task, "tunnel");
            thread.setDaemon(true);
            thread.start();
            return thread;
        }

        private static void forward(Socket from, Socket to) {
            start(() -> {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException e) {
                    // a socket is closed
                }
            });
        }

        @Override
        public String getLocalHost() {
            return m_listener.getInetAddress().getHostAddress();
        }

        @Override
        public int getLocalPort() {
            return m_listener.getLocalPort();
        }

        @Override
        public void disconnect() throws SSHTunnelException {
            try {
                m_listener.close();
                for (Socket socket : m_sockets) {
                    socket.close();
                }
                // the listening socket is gone once the thread blocked in accept has left it
                m_acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                throw new SSHTunnelException(e.getMessage(), e);
            }
        }
    }
}
