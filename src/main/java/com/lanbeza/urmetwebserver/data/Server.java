/*
 * Holds one web server entry as the app stores it: identity, network details, credentials and two
 * per-user flags. It also defines ServerDTO, the shape of one entry in the activations service
 * reply. The constructors chain down to the widest one, each filling missing arguments with
 * defaults, and hasValidId tells a stored entry from one without an id. ServerDTO.toServer turns a
 * reply entry into a Server without an id, from which MyElkronHomeHandler reads only the domain,
 * serial number and MAC.
 */
package com.lanbeza.urmetwebserver.data;

public class Server
{
    public enum ELoggedInStatus { Never, LoggedIn }
    /**
     * Marks entries not yet stored; hasValidId compares against it.
     */
    static final long INVALID_ID = -1;

    private long id;
    private String name;
    private String macAddress;
    private String serialNumber;
    private String type;
    private String domain;
    private String ipAddress;
    private String username, password;
    private ELoggedInStatus loggedIn;
    private boolean doNotAskAgain;
    private String preferredNetwork;

    public boolean getDoNotAskAgain() {
        return doNotAskAgain;
    }

    /**
     * Can only set the flag to true. The widest constructor is the only other place that assigns
     * it, from doNotAskAgainFlag.
     */
    public void setDoNotAskAgain() {
        this.doNotAskAgain = true;
    }

    public ELoggedInStatus getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(ELoggedInStatus loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * Chained defaults: id -1; name, type, domain, serial number, MAC, IP and preferred network
     * null; username and password empty; loggedIn Never; doNotAskAgain false.
     */
    public Server()
    {
        this(INVALID_ID);
    }

    public Server(long id)
    {
        this(id, null);
    }

    public Server(long id, String name)
    {
        this(id, name, null);
    }

    public Server(long id, String name, String type)
    {
        this(id, name, type, null, null, null);
    }

    public Server(long id, String name, String type, String domain, String serialNumber, String macAddress)
    {
        this(id, name, type, domain, serialNumber, macAddress, null);
    }

    public Server(long id, String name, String type, String domain, String serialNumber, String macAddress, String ipAddress)
    {
        this(id, name, type, domain, serialNumber, macAddress, ipAddress, null);
    }

    public Server(long id, String name, String type, String domain, String serialNumber, String macAddress, String ipAddress, String preferredNetwork)
    {
        this(id, name, type, domain, serialNumber, macAddress, ipAddress, preferredNetwork, "", "");
    }

    public Server(long id, String name, String type, String domain, String serialNumber, String macAddress, String ipAddress, String preferredNetwork, String username, String password)
    {
        this(id, name, type, domain, serialNumber, macAddress, ipAddress, preferredNetwork, username, password, 0, 0);
    }

    public Server(long id, String name, String type, String domain, String serialNumber, String macAddress, String ipAddress, String preferredNetwork, String username, String password, int loggedInIndex, int doNotAskAgainFlag)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.domain = domain;
        this.ipAddress = ipAddress;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.preferredNetwork = preferredNetwork;
        // Null credentials become empty strings, so the getters return null only if a setter later
        // stores null.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        // Takes the status by ordinal: 0 gives Never, 1 gives LoggedIn, and any other value throws
        // ArrayIndexOutOfBoundsException. Reordering the enum therefore changes what each number
        // means.
        this.loggedIn = ELoggedInStatus.values()[loggedInIndex];
        // Any positive flag, such as 1 or 2, means true; zero and negative values mean false.
        this.doNotAskAgain = doNotAskAgainFlag > 0;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getPreferredNetwork()
    {
        return preferredNetwork;
    }

    public void setPreferredNetwork(String preferredNetwork)
    {
        this.preferredNetwork = preferredNetwork;
    }

    public boolean hasValidId()
    {
        return getId() != INVALID_ID;
    }


    /**
     * Non-static inner class mirroring one reply entry. Gson reads the JSON keys domain, sn and
     * mac into the fields of the same names.
     */
    public class ServerDTO
    {
        /**
         * Same value as Server.INVALID_ID, so a converted Server reports hasValidId false.
         */
        public static final long INVALID_ID = -1;

        private String domain;
        private String sn;
        private String mac;

        public ServerDTO(String domain, String sn, String mac)
        {
            this.domain = domain;
            this.sn = sn;
            this.mac = mac;
        }

        public Server toServer()
        {
            Server server = new Server();
            server.setId(INVALID_ID);
            server.setDomain(domain);
            String name = domain;
            // Capitalises only the first letter to form the display name; for example, domain home
            // becomes Home and the rest is unchanged.
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            server.setName(name);
            server.setSerialNumber(sn);
            server.setMacAddress(mac);

            return server;
        }
    }
}
