package oracle.jdeveloper.db.ssh;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdeveloper.db.adapter.DatabaseProvider;
import oracle.jdevimpl.db.adapter.DatabaseProviderHelper;

/**
 * Represents an SSH tunnel for database connections.
 * <p>
 * This class is used with the connection factories to create connections based upon
 * the tunnel configuration.
 */
public abstract class SSHTunnel
{
  /**
   * Returns the local IP or DNS HOST name that forwards the connection to the remote host.  In
   * other words, this is the hostname that jDeveloper should use when connecting the database.
   * By default this is "localhost"
   */
  public String getLocalHost()
  {
    return "localhost";
  }

  /**
   * Gets the port that listens for the database connection on the local side of the
   * tunnel.  It is used to generate a url to connect to the remote database.
   */
  public abstract int getLocalPort();

  /**
   * Closes the open SSH tunnel
   * @throws SSHTunnelException
   */
  public abstract void disconnect() throws SSHTunnelException;

  /**
   * Generates a url to the local endpoint of this tunnel from the tunnel configuration
   * of the provider.  Tunnel implementations may override this.
   * @return the url to the tunnel's local endpoint
   */
  public String getLocalConnectionURL(DatabaseProvider provider) throws SQLException
  {
    return SSHTunnelConfiguration.getConfiguration(provider).getLocalConnectionURL(this);
  }

  /**
   * Wraps the true connection with a proxy whose close call also disconnects the tunnel.
   * @param conn the connection opened through the tunnel
   * @return the wrapped connection
   */
  public Connection wrapConnection(Connection conn) throws SQLException
  {
    // The proxy implements every interface of the concrete connection class, so casts to
    // driver-specific interfaces still work. It is defined in that class's loader so those
    // interfaces are visible.
    Class conncls = conn.getClass();
   return (Connection)
     Proxy.newProxyInstance(conncls.getClassLoader(), DatabaseProviderHelper.getAllInterfaces(conncls), new IHandler(this, conn));
  }

  /**
   * This class redirects a close call on the connection interface to the tunnel disconnect method.  It also
   * wraps any returned statements so that they hand back the connection proxy instead of the real connection.
   */
  private class IHandler implements InvocationHandler
  {
    private SSHTunnel m_tunnel;
    private Connection m_conn;

    IHandler(SSHTunnel tnl, Connection conn)
    {
      m_tunnel = tnl;
      m_conn = conn;
    }
    @Override
    public Object invoke(final Object connProxy, Method m, Object[] mArgs) throws Throwable
    {
      Object retVal = null;
      // The finally block disconnects the tunnel after any method named close, even if the real
      // close throws. A failed close still tears the tunnel down.
      try
      {
        //create and return a proxy for a returned statement so that the tunnel connection
        // is not returned to client code.
        try
        {
          // The call runs on the real connection. A reflection failure is unwrapped below so
          // callers see the driver's own exception.
          retVal = m.invoke(m_conn, mArgs);
          if(retVal instanceof Statement)
          {

            final Statement stmt = (Statement)retVal;
            Class stmcls = stmt.getClass();
            retVal = Proxy.newProxyInstance(stmcls.getClassLoader(), DatabaseProviderHelper.getAllInterfaces(stmcls), new InvocationHandler()
            {

              @Override
              public Object invoke(Object proxy, Method proxyM, Object[] args) throws Throwable
              {
                Object ret = null;
                try
                {
                  //invoke on the real statement, not the proxy
                  ret = proxyM.invoke(stmt, args);
                  // Without this swap, Statement.getConnection would hand out the real connection,
                  // and closing that would leave the tunnel open.
                  if(ret instanceof Connection && ret == m_conn)
                    ret = connProxy;
                }
                catch (InvocationTargetException e)
                {
                   // Unwrapping lets statement callers see the driver's SQLException instead of
                   // the reflection wrapper.
                   throw e.getCause();
                }
                return ret;
              }
            });
          }
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      }
      finally
      {
        //redirect to the tunnel
        if (m.getName().equals("close"))
          m_tunnel.disconnect();
      }
      return retVal;
    }
  }

}
