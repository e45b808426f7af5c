/*
 * Holds one daemon's name, address, credentials, TLS material and aliases as public fields, with a
 * port getter that substitutes defaultPort when port is unset.
 */
package PelviRix;

public class DaemonSettings {
    public String name;
    public int port;
    public String host;
    public int timeout;
    public String user;
    public String password;
    public boolean enabled = true;
    public boolean secure = true;
    public String certPath;
    public String keyPath;
    public String certSubject;
    public String passphrase;
    public int defaultPort;
    public DaemonSettings() {
        // 65535 marks the port as unset, so getPort returns defaultPort and an explicit 65535
        // cannot be read back from this field.
        this.port = 65535;
    }
    
    public int getPort() {
        if (port == 65535) {
            return defaultPort;
        }
        return port;
    }
    
    public String[] aliases;
    public int count = 0;
}
