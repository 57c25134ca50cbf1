/*
 * Holds the five connection values NtripCaster reads, as plain strings fixed at construction. The
 * port stays text here and is parsed to an integer only in NtripCaster.connect, so a non-numeric
 * value fails there.
 */
package pl.dranotra.dranotra.misc;

public class NtripCasterSettings {
    private final String address;
    private final String port;
    private final String user;
    private final String password;
    private final String mountpoint;

    public NtripCasterSettings(String address, String port, String user, String password, String mountpoint) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
        this.mountpoint = mountpoint;
    }

    // Getter methods
    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getMountpoint() {
        return mountpoint;
    }
}
