package PelviRix;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Command-line entry for the remoting daemon. Each setting comes from a built-in default, then the
 * INI config file, then the command line, with later sources winning. It then registers users,
 * databases and grants, tests a connection and starts the server.
 */
public class RemotingDaemon {

    public static String NAME = "Twilio";

    /**
     * Any exception prints only its message and exits with status 1.
     */
    public static void main(String[] args) {
        try {
            CommandLine cmd = parseArgs(args);
            Properties build = new Properties();
            // build.properties must be on the classpath; the stream is closed even when load
            // fails.
            try (InputStream is = RemotingDaemon.class.getResourceAsStream("/build.properties")) {
                build.load(is);
            }
            // Checked in this order, so with several options given only the first one present
            // takes effect. Version, build and node id print and return without starting a server.
            // License and trial exit with status 1.
            if (cmd.hasOption(RemotingDaemon.versionKey)) {
                System.out.println(build.getProperty("version"));
            } else if (cmd.hasOption(RemotingDaemon.buildKey)) {
                System.out.println(build.getProperty("build"));
            } else if (cmd.hasOption(RemotingDaemon.nodeIdKey)) {
                System.out.println(nodeId());
            } else if (cmd.hasOption(RemotingDaemon.licenseKey) || cmd.hasOption(RemotingDaemon.trialKey)) {
                System.err.println("No licensing service is available here: the license can't be installed.");
                System.exit(1);
            } else {
                startServer(new RemotingServer(), cmd, NAME);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * The hex form of each interface hardware address is collected. The list is sorted so
     * enumeration order can't change the result, and the host name is appended last. The parts are
     * joined with "/" and hashed with SHA-256. Only the first 8 digest bytes are kept, giving 16
     * uppercase hex characters.
     */
    static String nodeId() throws Exception {
        Vector<String> parts = new Vector<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces that report no hardware address are left out.
            if (ni.getHardwareAddress() != null) {
                parts.add(HexFormat.of().formatHex(ni.getHardwareAddress()));
            }
        }
        Collections.sort(parts);
        parts.add(InetAddress.getLocalHost().getHostName());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("/", parts).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
    }

    /**
     * Overloads cover a flag, an option with a required argument, and one with an optional
     * argument whose display name is optionalArgsName.
     */
    static void addOption(OptionSet options,  String longOptionName, String shortOptionName, String description) throws ConfigException {
        addOption(options, longOptionName, shortOptionName, description, false, false, null);
    }

    static void addOption(OptionSet options, String longOptionName, String shortOptionName, String description, boolean hasArg) throws ConfigException {
        addOption(options, longOptionName, shortOptionName, description, hasArg, false, null);
    }

    static void addOption(OptionSet options, String longOptionName, String shortOptionName, String description, String optionalArgsName) throws ConfigException {
        addOption(options, longOptionName, shortOptionName, description, true, true, optionalArgsName);
    }


    /**
     * Options with an optional argument get no short name; shortOptionName is used only for the
     * other two kinds. A required argument is displayed under the long option name.
     */
    static void addOption(OptionSet options, String longOptionName, String shortOptionName, String description, boolean hasArg, boolean optional, String optionalArgsName) throws ConfigException {
        if (hasArg) {
            if (optional) {
                options.add(new OptionBuilder().longOpt(longOptionName).hasArg().argName(optionalArgsName).optional().description(description).build());
            } else {
                options.add(new OptionBuilder().longOpt(longOptionName).hasArg().argName(longOptionName).description(description).shortOpt(shortOptionName));
            }
        } else {
            options.add(new OptionBuilder().longOpt(longOptionName).description(description).shortOpt(shortOptionName));
        }
    }


    /**
     * With -h only the help is printed. Any failure logs the full stack trace, prints help and
     * stops the server. It is then rethrown as a generic start error, so the cause appears only in
     * the log.
     */
    public static  void startServer(final RemotingServer server, final CommandLine cmd, final String remotingDaemonName) throws Exception {
        server.setServiceName(remotingDaemonName);
        final OptionSet options = buildOptions();
        ServiceController sc = new ServiceController();
        try {
            if (cmd.hasOption(RemotingDaemon.helpShortKey)) {
                sc.printHelp(remotingDaemonName, options);
            } else {
                String databaseName = "";
                String userName = "";
                String password = "";
                // These defaults must match the help texts in buildOptions. The client timeout is
                // 2*60*60 = 7200 seconds.
                int portNumber = 3306;
                int maxConnections = 25;
                int sessionTimeout = 20;
                int clientTimeout = 2 * 60* 60;
                String protocol = RemotingDaemon.protocolMysql;
                String connectionString = null;
                String databases = "";
                int verbosity = 1;
                int logFormat = 2;
                String logFilePath = null;
                String configFilePath = RemotingDaemon.defaultConfigFileName;
                Ini ini = null;
                Hashtable connectionStrings = new Hashtable();
                // These stay null when there is no config file or no such section; the code below
                // branches on that null.
                Vector<String> vDatabases = null;
                Vector<String> vUsernames = null;
                Vector vAclDatabases = null;
                Hashtable aclPairs = new Hashtable();
                String sslCertificatePath = "";
                String sslCertificateSubject = "";
                String sslCertificatePassword = "";
                if (cmd.hasOption(RemotingDaemon.protocolShortKey)) {
                    protocol = cmd.getOptionValue(RemotingDaemon.protocolShortKey);
                }
                // The command-line or default protocol is applied first. A protocol in the INI
                // common section is applied again after it and therefore overrides -t.
                server.setProtocol(protocol);
                if (cmd.hasOption(RemotingDaemon.configFileShortKey)) {
                    configFilePath = cmd.getOptionValue(RemotingDaemon.configFileShortKey);
                }
                server.applyProtocol();
                // A blank or nonexistent config path is not an error; all settings then come from
                // defaults and the command line.
                if (!StringUtil.isBlank(configFilePath) && StringUtil.fileExists(configFilePath)) {
                    ini = Ini.loadFile(configFilePath);
                    if (ini != null) {
                        if (ini.hasSection(RemotingDaemon.commonSection)) {
                            if (!StringUtil.isBlank(ini.getString(RemotingDaemon.commonSection, RemotingDaemon.protocolKey))) {
                                protocol = ini.getString(RemotingDaemon.commonSection, RemotingDaemon.protocolKey);
                                server.setProtocol(protocol);
                                server.applyProtocol();
                            }
                        }
                        // Settings come from the mysqld section, or from tdsd when the protocol
                        // equals TDS ignoring case.
                        String section = RemotingDaemon.mysqldSection;
                        if (protocol != null && protocol.equalsIgnoreCase(RemotingDaemon.protocolTds)) {
                            section = RemotingDaemon.tdsdSection;
                        }
                        if (ini.hasSection(section)) {
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.portKey))) {
                                // A non-numeric value makes parseInt throw, which aborts startup
                                // through the outer catch.
                                portNumber = Integer.parseInt(ini.getString(section, RemotingDaemon.portKey));
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.maxConnectionsKey))) {
                                maxConnections = Integer.parseInt(ini.getString(section, RemotingDaemon.maxConnectionsKey));
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.sessionTimeoutKey))) {
                                sessionTimeout = Integer.parseInt(ini.getString(section, RemotingDaemon.sessionTimeoutKey));
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.clientTimeoutKey))) {
                                clientTimeout = Integer.parseInt(ini.getString(section, RemotingDaemon.clientTimeoutKey));
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.verbosityKey))) {
                                verbosity = Integer.parseInt(ini.getString(section, RemotingDaemon.verbosityKey));
                            }
                            // Unlike the other keys, logfile is copied even when blank.
                            logFilePath = ini.getString(section, RemotingDaemon.logFileKey);
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.sslCertKey))) {
                                sslCertificatePath = ini.getString(section, RemotingDaemon.sslCertKey);
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.sslSubjectKey))) {
                                sslCertificateSubject = ini.getString(section, RemotingDaemon.sslSubjectKey);
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.sslPasswordKey))) {
                                sslCertificatePassword = ini.getString(section, RemotingDaemon.sslPasswordKey);
                            }
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.logFormatKey))) {
                                // A value outside 0..3 becomes 1, not the default 2.
                                logFormat = normalizeLogFormat(Integer.parseInt(ini.getString(section, RemotingDaemon.logFormatKey)));
                            }
                            // logrotationscheme is read after logformat, so it wins when both are
                            // set.
                            if (!StringUtil.isBlank(ini.getString(section, RemotingDaemon.logRotationKey))) {
                                logFormat = normalizeLogFormat(Integer.parseInt(ini.getString(section, RemotingDaemon.logRotationKey)));
                            }
                        }
                        // The users, databases and acl sections are read whatever the protocol.
                        if (ini.hasSection(RemotingDaemon.usersSection)) {
                            vUsernames = ini.getValues(RemotingDaemon.usersSection);
                        }
                        if (ini.hasSection(RemotingDaemon.databasesSection)) {
                            vDatabases = ini.getValues(RemotingDaemon.databasesSection);
                        }
                        if (ini.hasSection(RemotingDaemon.aclSection)) {
                            vAclDatabases = ini.getValues(RemotingDaemon.aclSection);
                            // Each acl key names a database, and its value is a comma-separated
                            // user list. For example, "db1 = u1,u2" grants u1 and u2 on db1.
                            for (Object value : vAclDatabases) {
                                final String databaseKey = value.toString();
                                final String[] userList = StringUtil.split(ini.getString(RemotingDaemon.aclSection, databaseKey), ",");
                                aclPairs.put(databaseKey, userList);
                            }
                        }
                        if (ini.hasSection(RemotingDaemon.mysqlVarsSection)) {
                            final Vector vMysqlVars = ini.getValues(RemotingDaemon.mysqlVarsSection);
                            if (vMysqlVars != null) {
                                for (Object varKey : vMysqlVars) {
                                    String sVarKey = varKey.toString();
                                    String sVarValue = ini.getString(RemotingDaemon.mysqlVarsSection, sVarKey);
                                    // Every mysql_vars entry becomes a server variable, with key
                                    // and value trimmed.
                                    server.setVariable(sVarKey.trim(), sVarValue.trim());
                                }
                            }
                        }
                        // Entries in the config section are applied only for TDS.
                        if (protocol.equalsIgnoreCase(RemotingDaemon.protocolTds) && ini.hasSection(RemotingDaemon.configSection)) {
                            final Vector vConfig = ini.getValues(RemotingDaemon.configSection);
                            if (vConfig != null) {
                                for (Object varKey : vConfig) {
                                    String sVarKey = varKey.toString();
                                    String sVarValue = ini.getString(RemotingDaemon.configSection, sVarKey);
                                    server.setVariable(sVarKey.trim(), sVarValue.trim());
                                }
                            }
                        }
                    }
                }
                // Command-line values override the INI values read above.
                if (cmd.hasOption(RemotingDaemon.connectionShortKey)) {
                    connectionString = cmd.getOptionValue(RemotingDaemon.connectionShortKey);
                }
                if (cmd.hasOption(RemotingDaemon.databaseShortKey)) {
                    databaseName = cmd.getOptionValue(RemotingDaemon.databaseShortKey);
                }
                if (cmd.hasOption(RemotingDaemon.userShortKey)) {
                    userName = cmd.getOptionValue(RemotingDaemon.userShortKey);
                }
                if (cmd.hasOption(RemotingDaemon.passwordShortKey)) {
                    password = cmd.getOptionValue(RemotingDaemon.passwordShortKey);
                }
                if (cmd.hasOption(RemotingDaemon.portShortKey)) {
                    portNumber = Integer.parseInt(cmd.getOptionValue(RemotingDaemon.portShortKey));
                }
                if (cmd.hasOption(RemotingDaemon.maxConnectionsShortKey)) {
                    maxConnections = Integer.parseInt(cmd.getOptionValue(RemotingDaemon.maxConnectionsShortKey));
                }
                if (cmd.hasOption(RemotingDaemon.sessionTimeoutKey)) {
                    sessionTimeout = Integer.parseInt(cmd.getOptionValue(RemotingDaemon.sessionTimeoutKey));
                }
                if (cmd.hasOption(RemotingDaemon.clientTimeoutKey)) {
                    clientTimeout = Integer.parseInt(cmd.getOptionValue(RemotingDaemon.clientTimeoutKey));
                }
                if (cmd.hasOption(RemotingDaemon.verbosityShortKey)) {
                    verbosity = Integer.parseInt(cmd.getOptionValue(RemotingDaemon.verbosityShortKey));
                }
                if (cmd.hasOption(RemotingDaemon.logFileShortKey)) {
                    logFilePath = cmd.getOptionValue(RemotingDaemon.logFileShortKey);
                }
                if (cmd.hasOption(RemotingDaemon.logFormatShortKey)) {
                    logFormat = normalizeLogFormat(Integer.parseInt(cmd.getOptionValue(RemotingDaemon.logFormatShortKey)));
                }
                // Logging settings are committed before SSL, users and databases are configured.
                server.setVariable(RemotingServer.verbosityVariable, verbosity);
                server.setVariable(RemotingServer.logFileVariable, logFilePath);
                server.setVariable(RemotingServer.logFormatVariable, logFormat);
                server.commit();
                if (!StringUtil.isBlank(sslCertificatePath) && StringUtil.fileExists(sslCertificatePath)) {
                    // Every certificate file gets type 6 except a .pfx extension (compared
                    // ignoring case), which gets type 2.
                    int type = 6;
                    if (StringUtil.equalsIgnoreCase(".pfx", StringUtil.extension(sslCertificatePath))) {
                        type = 2;
                    }
                    server.enableSsl(type, sslCertificatePath, sslCertificatePassword, sslCertificateSubject);
                } else if (!StringUtil.isBlank(sslCertificatePath)) {
                    throw ErrorFactory.createError(0, "The SSL certificate file '{0}' doesn't exist.", sslCertificatePath);
                }
                // Without -u, every INI user is registered. With -u and -p, only that pair is
                // registered and the users section is ignored. With -u alone, only the INI user
                // matching it ignoring case is registered, with the INI password; if none matches,
                // nobody is added.
                if (StringUtil.isBlank(userName)) {
                    if (ini != null && vUsernames != null) {
                        for (Object value : vUsernames) {
                            final String user = value.toString();
                            // This overwrites password, which afterwards holds the last INI user's
                            // password.
                            password = ini.getString(RemotingDaemon.usersSection, user);
                            server.addUser(user.trim(), password);
                            server.allowUser(user.trim());
                        }
                    }
                } else if (!StringUtil.isBlank(password)) {
                    server.addUser(userName.trim(), password);
                    server.allowUser(userName.trim());
                } else if (ini != null && vUsernames != null) {
                    for (Object value : vUsernames) {
                        final String user = value.toString();
                        if (StringUtil.equalsIgnoreCase(user.trim(), userName.trim())) {
                            password = ini.getString(RemotingDaemon.usersSection, user);
                            server.addUser(user.trim(), password);
                            server.allowUser(user.trim());
                        }
                    }
                }
                // Without -d, every INI database is registered. A -c string replaces each
                // database's own string. Keys are trimmed upper-case names, so later lookups
                // ignore case.
                if (StringUtil.isBlank(databaseName)) {
                    if (ini != null && vDatabases != null) {
                        final boolean hasConnectionString = !StringUtil.isBlank(connectionString);
                        for (final Object value : vDatabases) {
                            final String database = value.toString();
                            String connStr;
                            if (hasConnectionString) {
                                connStr = connectionString;
                            }
                            else {
                                connStr = ini.getString(RemotingDaemon.databasesSection, database);
                            }
                            final String normalizedConnStr = ConnectionStringCodec.encode(connStr);
                            server.addDatabase(database.trim(), normalizedConnStr.trim());
                            // The stored string is the encoded form, and the decode step below
                            // expects that form.
                            connectionStrings.put(database.trim().toUpperCase(), normalizedConnStr.trim());
                        }
                        // Without -c, the first listed database's string becomes the default that
                        // is tested.
                        if (!hasConnectionString && vDatabases != null && vDatabases.size() > 0) {
                            connectionString = (String) connectionStrings.get(vDatabases.get(0).toString().trim().toUpperCase());
                        }
                    }
                } else {
                    // With -d, a -c string is registered under the -d name. Otherwise only the INI
                    // database matching -d ignoring case is registered, under its INI spelling.
                    if (!StringUtil.isBlank(connectionString)) {
                        connectionString = ConnectionStringCodec.encode(connectionString);
                        server.addDatabase(databaseName.trim(), connectionString.trim());
                    }
                    else if (ini != null && vDatabases != null) {
                        for (final Object value : vDatabases) {
                            final String database= value.toString();
                            if (StringUtil.equalsIgnoreCase(database.trim(), databaseName.trim())) {
                                connectionString = ini.getString(RemotingDaemon.databasesSection, database);
                                connectionString = ConnectionStringCodec.encode(connectionString);
                                server.addDatabase(database.trim(), connectionString.trim());
                            }
                        }
                    }
                    // If -d matches no INI entry and -c is absent, nothing is stored and the
                    // empty-string check below aborts startup.
                    if (!StringUtil.isBlank(connectionString)) {
                        connectionStrings.put(databaseName.trim().toUpperCase(), connectionString.trim());
                    }
                }
                if (connectionStrings.size() > 0) {
                    // take the property from the first connection string that defines it
                    for (final Object value : connectionStrings.values()) {
                        // Each stored string is decoded into a key/value table and searched
                        // ignoring case. Hashtable order is unspecified, so when several strings
                        // define the property, any one of them may supply it.
                        final String propertyValue = lookupValueIgnoringCase(ValueDecoder.decode(value.toString()), RemotingServer.connectionStringVariable);
                        if (null == propertyValue) {
                            continue;
                        }
                        server.setVariable(RemotingServer.connectionStringVariable, propertyValue);
                        break;
                    }
                }
                // When an acl section exists, it alone decides, and unlisted databases get no
                // grants. Otherwise every INI database is granted to every INI user, even if -d or
                // -u limited registration. Failing both, the -d database is granted to the -u
                // user, and either name may be blank.
                if (null != vAclDatabases) {
                    for (final Object o : vAclDatabases) {
                        final String database = o.toString();
                        final String[] userList = (String[]) aclPairs.get(database);
                        if (userList != null) {
                            for (final String user : userList) {
                                server.grantAccess(database.trim(), user.trim());
                            }
                        }
                    }
                }
                else if (vDatabases != null && vUsernames != null) {
                    for (final String database : vDatabases) {
                        for (final String user : vUsernames) {
                            server.grantAccess(database.trim(), user.trim());
                        }
                    }
                }
                else {
                    server.grantAccess(databaseName.trim(), userName.trim());
                }
                // Failing to write the start message doesn't stop startup; it is reported with the
                // resolved log path.
                String absoluteLogFilePath="";
                try {
                    StringUtil.writeLog(Messages.format("{0} remoting server is starting.", new Object[] { remotingDaemonName }), LogPaths.resolve(logFilePath, logFormat));
                }
                catch (ConfigException e) {
                	absoluteLogFilePath=LogPaths.resolve(logFilePath, logFormat);
                    server.logError(Messages.format("The remoting server can't write to the log file at '{0}'. Error: {1}.", new Object[] { absoluteLogFilePath, e.getMessage() }));
                }
                // This check runs only after users, databases and grants are registered; the outer
                // catch then stops the server.
                if (StringUtil.isBlank(connectionString)) {
                    throw ErrorFactory.createException(Messages.builder("The connection string cannot be empty.").build());
                }
                if (!StringUtil.isBlank(databaseName)) {
                    // Connection strings are logged only in masked form.
                    server.logInfo(Messages.format("The database [{0}] connection string is {1}.", new Object[] { databaseName, StringUtil.maskConnectionString(connectionString) }));
                }
                else if (vDatabases != null) {
                    for (final String database : vDatabases) {
                        final String connStr = (String) connectionStrings.get(database.trim().toUpperCase());
                        server.logInfo(Messages.format("The database [{0}] connection string is {1}.", new Object[] { database, StringUtil.maskConnectionString(connStr) }));
                    }
                }
                // --test with a known database name, compared ignoring case, tests that database's
                // string. A missing or unknown name falls back to the default string. Without
                // --test the default is still tested, so every start needs a working connection.
                if (cmd.hasOption(RemotingDaemon.testKey)) {
                    final String testDatabase = cmd.getOptionValue(RemotingDaemon.testKey);
                    if (!StringUtil.isBlank(testDatabase) && connectionStrings.containsKey(testDatabase.toUpperCase())) {
                        server.testConnection((String) connectionStrings.get(testDatabase.toUpperCase()));
                    }
                    else {
                        server.testConnection(connectionString);
                    }
                }
                else {
                    server.testConnection(connectionString);
                }
                // Success is logged only after testConnection returns.
                server.logInfo(Messages.format("Connection test successful."));
                server.setPort(portNumber);
                server.setMaxConnections(maxConnections);
                // The per-user limit is set to the same value as the total connection limit.
                server.setMaxPerUser(maxConnections);
                server.setSessionTimeout(sessionTimeout);
                // A client timeout of 0 or less leaves the server's own setting unchanged.
                if (clientTimeout > 0) {
                    server.setClientTimeout(clientTimeout);
                }
                // Port and limits are set after the connection test and before start.
                server.start();
                server.logInfo(Messages.format("{0} running on port {1}.", new Object[] { server.getName(), "" + portNumber }));
            }
        } catch (Exception e) {
                server.logError(Messages.format("Error: {0}", new Object[] { StringUtil.stackTrace(e) }));
                sc.printHelp(remotingDaemonName, options);
            if (server != null) {
                try {
                    server.stop();
                } catch (Exception ex) {
                }
            }
            throw ErrorFactory.createException(Messages.builder("The remoting daemon cannot be started.").build());
        }
    }

        /**
         * Help texts state the defaults used in startServer, so both must change together.
         */
        public static OptionSet buildOptions() throws ConfigException {
        OptionSet options = new OptionSet();
        
        addOption(options, RemotingDaemon.helpKey, RemotingDaemon.helpShortKey, Messages.format("Display this help and exit."));
        
        addOption(options,  RemotingDaemon.databaseKey,  RemotingDaemon.databaseShortKey, Messages.format("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line."), true);
        
        addOption(options,  RemotingDaemon.userKey,  RemotingDaemon.userShortKey, Messages.format("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access."), true);
        
        addOption(options,  RemotingDaemon.passwordKey,  RemotingDaemon.passwordShortKey, Messages.format("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored."), true);
          
        addOption(options, RemotingDaemon.connectionKey,  RemotingDaemon.connectionShortKey, Messages.format("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file."), true);
        
        addOption(options,  RemotingDaemon.portKey,  RemotingDaemon.portShortKey, Messages.format("The port number to use to listen for TCP/IP connections. The default is 3306."), true);
        
        addOption(options, RemotingDaemon.maxConnectionsKey,  RemotingDaemon.maxConnectionsShortKey, Messages.format("The maximum number of allowed TCP/IP connections. The default value is 25 connections."), true);
        
        addOption(options, RemotingDaemon.sessionTimeoutKey, null, Messages.format("The session timeout time in seconds. The default is 20."), true);
       
        addOption(options,  RemotingDaemon.clientTimeoutKey, null, Messages.format("The client inactivity timeout time in seconds. The default is 7200."), true);
          
        addOption(options, RemotingDaemon.configFileKey, RemotingDaemon.configFileShortKey, Messages.format("The path of the configuration file for the daemon."), true);
        
        addOption(options, RemotingDaemon.protocolKey, RemotingDaemon.protocolShortKey, Messages.format("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL."), true);
        
        addOption(options, RemotingDaemon.logFileKey, RemotingDaemon.logFileShortKey, Messages.format("The path of the logfile."), true);

        addOption(options, RemotingDaemon.logFormatKey, RemotingDaemon.logFormatShortKey, Messages.format("The log rotation scheme: 0 (none), 1 (daily), 2 (weekly) or 3 (monthly). The default is 2."), true);
        
        addOption(options,  RemotingDaemon.verbosityKey,  RemotingDaemon.verbosityShortKey, Messages.format("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1."), true);
        
        // test has no short name and an optional argument displayed as "Database".
        addOption(options,  RemotingDaemon.testKey, "", Messages.format("The database to test the connection with. If this property is not specified, the default database is used."), "Database");
        
        addOption(options, RemotingDaemon.nodeIdKey, RemotingDaemon.nodeIdShortKey, Messages.format("Displays the NodeId of this machine."));
        
        addOption(options, RemotingDaemon.buildKey, RemotingDaemon.buildShortKey, Messages.format("Displays the build number of this JDBC driver."));
          
        addOption(options, RemotingDaemon.licenseKey, RemotingDaemon.licenseShortKey, Messages.format("Installs the license on this machine. This option will prompt you for the type of license and other details."));
          
        addOption(options, RemotingDaemon.nameKey, null, Messages.format("The name associated with the license."), true);
          
        addOption(options, RemotingDaemon.emailKey, null, Messages.format("The email address associated with the license."), true);
        
        addOption(options, RemotingDaemon.licenseKeyKey, null, Messages.format("The license key."), true);
        
        addOption(options, RemotingDaemon.trialKey, null, Messages.format("Install a trial license."));
        
        addOption(options, RemotingDaemon.versionKey, null, Messages.format("Displays the version of the driver."));
        
        return options;
    }

    public static CommandLine parseArgs(String[] args) throws Exception {
        return new CommandLineParser().parse(buildOptions(), args);
    }

    /**
     * Rotation schemes 0..3 pass through unchanged; any other value becomes 1, so 7 gives 1.
     */
    private static int normalizeLogFormat(int logFormat) {
        switch (logFormat) {
            case 0:
            case 1:
            case 2:
            case 3:
                return logFormat;
            default:
                return 1;
        }
    }

    /**
     * Returns the value of the first key equal to key ignoring case. Returns null for a null or
     * empty table or when nothing matches.
     */
    private static String lookupValueIgnoringCase(Hashtable<String, String> table, String key) {
        if (table != null && table.size() > 0) {
            for (String candidate : table.keySet()) {
                if (StringUtil.equalsIgnoreCase(candidate, key)) {
                    return table.get(candidate);
                }
            }
        }
        return null;
    }

    /**
     * Short keys are case-sensitive: P is port, p is password, F is log format. Session and client
     * timeout have only long names.
     */
    public static String connectionShortKey = "c";
    public static String connectionKey = "connection";
    public static String databaseShortKey = "d";
    public static String databaseKey = "database";
    public static String configFileShortKey = "f";
    public static String configFileKey = "config-file";
    public static String logFileShortKey = "g";
    public static String logFileKey = "logfile";
    public static String logFormatKey = "logformat";
    public static String logFormatShortKey = "F";
    public static String logRotationKey = "logrotationscheme";
    public static String helpShortKey = "h";
    public static String helpKey = "help";
    public static String licenseShortKey = "l";
    public static String licenseKey = "license";
    public static String emailKey = "email";
    public static String nameKey = "name";
    public static String licenseKeyKey = "key";
    public static String trialKey = "trial";
    public static String maxConnectionsShortKey = "m";
    public static String maxConnectionsKey = "max-connections";
    public static String nodeIdShortKey = "n";
    public static String nodeIdKey = "nodeid";
    public static String buildShortKey = "b";
    public static String buildKey = "build";
    public static String portShortKey = "P";
    public static String portKey = "port";
    public static String passwordShortKey = "p";
    public static String passwordKey = "password";
    public static String sessionTimeoutKey = "session-timeout";
    public static String clientTimeoutKey = "client-timeout";
    public static String protocolShortKey = "t";
    public static String protocolKey = "protocol";
    public static String testKey = "test";
    public static String userShortKey = "u";
    public static String userKey = "user";
    public static String verbosityShortKey = "v";
    public static String verbosityKey = "verbosity";
    public static String versionKey = "version";
    public static String protocolTds = "TDS";
    public static String protocolMysql = "MYSQL";
    public static String sslCertKey = "ssl-cert";
    public static String sslSubjectKey = "ssl-subject";
    public static String sslPasswordKey = "ssl-password";
    public static String installServiceKey = "install-service";
    public static String uninstallServiceKey = "uninstall-service";
    public static String runAsServiceKey = "runAsAService";
    public static String mysqldSection = "mysqld";
    public static String tdsdSection = "tdsd";
    public static String usersSection = "users";
    public static String commonSection = "common";
    public static String databasesSection = "databases";
    public static String aclSection = "acl";
    public static String mysqlVarsSection = "mysql_vars";
    public static String configSection = "config";
    /**
     * Used as the config path when -f is not given.
     */
    public static String defaultConfigFileName = "CData.JDBC.Twilio.Remoting.ini";
}
