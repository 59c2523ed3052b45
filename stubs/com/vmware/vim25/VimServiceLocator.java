// Replaces the VMware VI SDK binding (vim25), which no registry serves: the service locator.
// Instead of opening a SOAP connection, getVimPort hands back the port registered for the URL's
// host and port (the in-process stand-in vCenter registers itself); with none registered there,
// every call fails as against an address where nothing listens.
package com.vmware.vim25;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VimServiceLocator {
    private static final Map<String, VimPortType> PORTS = new ConcurrentHashMap<String, VimPortType>();

    /**
     * Only stored here; in the Axis locator this flag makes each port keep its HTTP session cookie
     * between calls.
     */
    private boolean maintainSession;

    public static void register(String host, int port, VimPortType vimPort) {
        PORTS.put(host + ":" + port, vimPort);
    }

    public static void unregister(String host, int port) {
        PORTS.remove(host + ":" + port);
    }

    public void setMaintainSession(boolean maintainSession) {
        this.maintainSession = maintainSession;
    }

    /**
     * Unlike the Axis-generated locator's getVimPort(URL), this declares no
     * javax.xml.rpc.ServiceException.
     */
    public VimPortType getVimPort(URL url) {
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        VimPortType vimPort = PORTS.get(url.getHost() + ":" + port);
        if (vimPort != null) {
            return vimPort;
        }
        final String target = url.toString();
        return (VimPortType) Proxy.newProxyInstance(VimPortType.class.getClassLoader(), new Class<?>[] { VimPortType.class },
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : target;
                    }
                    throw new RemoteException("Connection refused: " + target, new ConnectException("Connection refused"));
                });
    }
}
