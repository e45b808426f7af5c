/*
 * Builds an in-memory catalogue of Twilio API resources once, when the class loads, and gives out
 * read handles on it per service. The static initializer fills two static maps that share one key,
 * the upper-cased service name: one map holds a property table and the other a list of resource
 * rows. Each row is a TABLE or VIEW marker followed by name/value pairs: title, description, the
 * select, insert, update and delete paths, and capability flags. Callers get an instance from
 * forService or forTwilio, which attach that service's shared table and row list, and then read
 * them through getProperty, hasProperty, getPropertyNames and getRows.
 */
package PelviRix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the table and view definitions of the supported services, keyed by
 * the upper-cased service name.
 */
public class ApiSchema {

    /**
     * Maps an upper-cased service name to that service's property table. The table object stored
     * here is the one handed to each instance for that service, so instances share it rather than
     * getting their own. Only loadDefinitions writes to this map, and it registers one entry,
     * TWILIO.
     */
    private static Hashtable<String, Hashtable<String, String>> schemas = new Hashtable<>();
    /**
     * Maps an upper-cased service name to its resource rows, kept in the order addDefinitions
     * appends them. For TWILIO that is 33 rows, with Accounts first and VerificationServices last.
     * As with the property tables, the list object itself is given to instances, not a copy of it.
     */
    private static Hashtable<String, List<String[]>> definitions = new Hashtable<>();

    static {
        // Static initializers run in textual order, so the two map initializers above have already
        // run when this executes. If this block were moved above them, loadDefinitions would put
        // into null fields and class initialization would fail with a NullPointerException.
        // Running at class load means the maps are filled before any static method can be called.
        loadDefinitions();
    }

    // the private parameters of this instance
    private Hashtable<String, String> properties = new Hashtable<>();
    /**
     * Both instance fields start as empty collections so that an instance for an unknown service
     * can still answer queries. In that case getProperty returns null and getRows returns an empty
     * list rather than null. When the service is known, forService replaces both fields with the
     * shared objects from the static maps.
     */
    private List<String[]> rows = new ArrayList<>();

    // private constructor
    private ApiSchema() {
    }

    /**
     * Upper-cases the requested name before the lookup, so "title", "Title" and "TITLE" all reach
     * the same key. An entry stored under a key containing lower-case letters can therefore never
     * be found. Returns null for a null name, an empty name, or a name with no entry.
     */
    public String getProperty(String propName) {
        String result = null;
        // The null check avoids the NullPointerException that toUpperCase would throw on a null
        // name, and the length check skips a pointless lookup of the empty string.
        if (propName != null && propName.length() > 0) {
            String ucPropName = propName.toUpperCase();
            // Hashtable cannot hold null values, so a key that is present always yields a non-null
            // string. result stays null only when the key is absent.
            if (properties.containsKey(ucPropName)) {
                result = properties.get(ucPropName);
            }
        }
        return result;
    }

    /**
     * Returns the live list, not a copy. For a known service it is the same list object held in
     * the static definitions map, so any array added, removed or changed through it is seen by
     * every other instance for that service and by later forService calls. Each array begins with
     * the TABLE or VIEW marker, followed by alternating names and values. For example, the
     * Accounts row has 19 entries: the marker plus nine pairs.
     */
    public List<String[]> getRows() {
        return rows;
    }

    /**
     * A property counts as present only when getProperty returns non-null, so a null or empty name
     * gives false. On a Twilio schema, hasProperty("title") is false because the table registered
     * for TWILIO starts empty. Titles are stored inside the rows instead.
     */
    public boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    /**
     * Copies the current keys into a new array sized from size(). The order follows Hashtable's
     * enumeration, which is unspecified, so callers must not depend on it. An empty property
     * table, like the one registered for TWILIO, yields a zero-length array rather than null.
     */
    public String[] getPropertyNames() {
        Enumeration<String> en = properties.keys();
        String[] names = new String[properties.size()];
        int i = 0;
        // Each key fills the next slot and advances i once, so the array ends up holding the keys
        // that size() counted.
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            names[i++] = key;
        }
        return names;
    }

    /**
     * Calls forService with "Twilio", which upper-cases to TWILIO, the one key loadDefinitions
     * registers. The result therefore carries the Twilio rows and property table.
     */
    public static ApiSchema forTwilio() throws ConfigException {
        return forService("Twilio");
    }

    /**
     * Tests membership without regard to case: "twilio", "Twilio" and "TWILIO" all return true,
     * and any other name returns false. A null name throws NullPointerException from toUpperCase
     * instead of returning false. forService does not fail on an unknown name, so this is how a
     * caller can tell a known service from an unknown one.
     */
    public static boolean hasSchema(String serviceName) {
        String ucSvcName = serviceName.toUpperCase();
        return schemas.containsKey(ucSvcName);
    }

    /**
     * Creates a new instance on each call. For a known service it points that instance's fields at
     * the shared table and row list from the static maps, so two calls for TWILIO return distinct
     * ApiSchema objects that read the same data. For an unknown name the instance keeps its empty
     * defaults. A null name throws NullPointerException at toUpperCase.
     */
    public static ApiSchema forService(String serviceName) throws ConfigException {
        String ucSvcName = serviceName.toUpperCase();
        ApiSchema cfg = new ApiSchema();

        // Only schemas is checked, and definitions is read with no check of its own.
        // loadDefinitions always puts the same key into both maps together, so a name present in
        // one is present in the other.
        if (schemas.containsKey(ucSvcName)) {
            cfg.properties = schemas.get(ucSvcName);
            cfg.rows = definitions.get(ucSvcName);
        }
        // The instance is returned whether or not the name matched. A caller that needs to know
        // the difference can use hasSchema, or check for an empty getRows result.
        return cfg;
    }

    /**
     * Registers the Twilio service in both static maps under the same upper-cased key and then
     * fills its row list. It is private and called only from the static initializer, so it runs
     * once per class load.
     */
    private static void loadDefinitions() {
        List<String[]> defns = new ArrayList<>();
        // The list goes into the map before it is filled. This works because the map holds the
        // same list object that addDefinitions appends to, so the rows show up in definitions
        // without a second put.
        definitions.put("Twilio".toUpperCase(), defns);
        // The property table registered here starts empty. Per-resource settings such as title,
        // description and paths are carried in the rows, not in this table.
        schemas.put("Twilio".toUpperCase(), new Hashtable<>());

        // Adds one array per resource. An other:select value can list several paths separated by
        // semicolons. For example, "Accounts.json;Accounts/{sid}.json" gives a collection path and
        // a single-item path with a {sid} placeholder, and IncomingPhoneNumbers lists three paths.
        // Rows for the .json endpoints carry other:appendBasicUrl, while rows with v1 or v2 paths,
        // and AvailableNumbers, name an other:subdomain such as monitor, insights, pricing,
        // conversations, sync, preview or verify. The capability flags are stored as the strings
        // "true" and "false". Among the rows added here, only VerificationServices sets
        // other:supportedPageSize, to 100.
        addDefinitions(defns);

    }

    /**
     * Load all definitions in plain tabular format in the specified list. The
     * format is as follows:
     * <ul>
     * <li>infoType - string matching TABLE or VIEW</li>
     * <li>property - property name</li>
     * <li>value - property value</li>
     * <li>...</li>
     * </ul>
     */
    private static void addDefinitions(List<String[]> defns) {

        // Accounts
        defns.add(new String[]{
            "TABLE",
            "title",
            "Accounts",
            "description",
            "Create, update, and query Twilio Accounts belonging to the authenticated Account.",
            "other:select",
            "Accounts.json;Accounts/{sid}.json",
            "other:insert",
            "Accounts.json",
            "other:update",
            "Accounts/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "false"
        });

        // Addresses
        defns.add(new String[]{
            "TABLE",
            "title",
            "Addresses",
            "description",
            "An Address resource represents a physical address that can be used with Twilio phone numbers.",
            "other:select",
            "Addresses.json;Addresses/{sid}.json",
            "other:insert",
            "Addresses.json",
            "other:update",
            "Addresses/{sid}.json",
            "other:delete",
            "Addresses/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // Alerts
        defns.add(new String[]{
            "VIEW",
            "title",
            "Alerts",
            "description",
            "An Alert resource instance represents a single log entry for an error or warning encountered when Twilio makes a webhook request.",
            "other:select",
            "v1/Alerts;v1/Alerts/{sid}",
            "other:subdomain",
            "monitor",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Applications
        defns.add(new String[]{
            "TABLE",
            "title",
            "Applications",
            "description",
            "Create, update, delete, and query the available Applications in Twilio.",
            "other:select",
            "Applications.json;Applications/{sid}.json",
            "other:insert",
            "Applications.json",
            "other:update",
            "Applications/{sid}.json",
            "other:delete",
            "Applications/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // AvailableNumbers
        defns.add(new String[]{
            "VIEW",
            "title",
            "AvailableNumbers",
            "description",
            "Represents a phone number currently available for purchase via the Twilio Global Catalog API.",
            "other:select",
            "Numbers/AvailableNumbers",
            "other:subdomain",
            "preview",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // AvailablePhoneNumbers
        defns.add(new String[]{
            "VIEW",
            "title",
            "AvailablePhoneNumbers",
            "description",
            "Query the local, mobile, and toll-free phone numbers available in Twilio.",
            "other:select",
            "AvailablePhoneNumbers/{isocountry}/{category}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // CallAnnotation
        defns.add(new String[]{
            "TABLE",
            "title",
            "CallAnnotation",
            "desc",
            "Fetch and update the Annotation for a specific call.",
            "other:select",
            "v1/Voice/{CallSid}/Annotation",
            "other:update",
            "v1/Voice/{CallSid}/Annotation",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "false"
        });

        // CallEvents
        defns.add(new String[]{
            "VIEW",
            "title",
            "CallEvents",
            "desc",
            "The call events resource provides programmatic access to call progress and SDK events for a provided call SID.",
            "other:select",
            "v1/Voice/{CallSid}/Events",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // CallMetrics
        defns.add(new String[]{
            "VIEW",
            "title",
            "CallMetrics",
            "desc",
            "The call metrics resource provides an overview of metadata and quality metrics for a provided call.",
            "other:select",
            "v1/Voice/{CallSid}/Metrics",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Calls
        defns.add(new String[]{
            "TABLE",
            "title",
            "Calls",
            "description",
            "Delete and query connections between phones and Twilio.",
            "other:select",
            "Calls.json;Calls/{sid}.json",
            "other:delete",
            "Calls/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "true"
        });

        // CallSummary
        defns.add(new String[]{
            "VIEW",
            "title",
            "CallSummary",
            "desc",
            " This resource provides an overview of metadata and quality metrics for a single call.",
            "other:select",
            "v1/Voice/{CallSid}/Summary",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // ConferenceParticipants
        defns.add(new String[]{
            "TABLE",
            "title",
            "ConferenceParticipants",
            "description",
            "List of all the participants in an active conference",
            "other:select",
            "Conferences/{conferencesid}/Participants.json;Conferences/{conferencesid}/Participants/{callsid}.json",
            "other:delete",
            "Conferences/{ConferenceSid}/Participants/{CallSid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "true"
        });

        // ConferenceParticipantsSummary
        defns.add(new String[]{
            "VIEW",
            "title",
            "ConferenceParticipantsSummary",
            "description",
            "A Conference Summary provides an overview for a conference Call.",
            "other:select",
            "v1/Conferences/{ConferenceSid}/Participants;v1/Conferences/{ConferenceSid}/Participants/{ParticipantSid}",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Conferences
        defns.add(new String[]{
            "TABLE",
            "title",
            "Conferences",
            "description",
            "The Conferences resource allows you to query and manage the state of conferences on your Twilio account.",
            "other:select",
            "Conferences.json;Conferences/{sid}.json",
            "other:update",
            "Conferences/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "false"
        });

        // ConferenceSummary
        defns.add(new String[]{
            "VIEW",
            "title",
            "ConferenceSummary",
            "description",
            "A Conference Summary provides an overview for a conference Call.",
            "other:select",
            "v1/Conferences;v1/Conferences/{sid}",
            "other:subdomain",
            "insights",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // ConversationMessages
        defns.add(new String[]{
            "VIEW",
            "title",
            "ConversationMessages",
            "desc",
            "ConversationMessage includes metadata of the Messages sent over a conversation.",
            "other:select",
            "v1/Conversations/{ConversationSid}/Messages;v1/Conversations/{ConversationSid}/Messages/{Sid}",
            "other:subdomain",
            "conversations",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // ConversationParticipants
        defns.add(new String[]{
            "VIEW",
            "title",
            "ConversationParticipants",
            "desc",
            "Each participant in a Conversation represents one real (probably human) participant in a Conversation. it joins Participants with the conversation, and the connected person will receive all subsequent messages.",
            "other:select",
            "v1/Conversations/{ConversationSid}/Participants;v1/Conversations/{ConversationSid}/Participants/{Sid}",
            "other:subdomain",
            "conversations",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Conversations
        defns.add(new String[]{
            "VIEW",
            "title",
            "Conversations",
            "desc",
            "Conversation includes a list of current Participants and the Messages that they have sent amongst each other.",
            "other:select",
            "v1/Conversations;v1/Conversations/{Sid}",
            "other:subdomain",
            "conversations",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Events
        defns.add(new String[]{
            "VIEW",
            "title",
            "Events",
            "description",
            "An Event resource represents an operational or error event generated by Twilio.",
            "other:select",
            "v1/Events;v1/Events/{sid}",
            "other:subdomain",
            "monitor",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // IncomingPhoneNumbers
        defns.add(new String[]{
            "TABLE",
            "title",
            "IncomingPhoneNumbers",
            "description",
            "Create, update, delete, and query phone numbers purchased from Twilio.",
            "other:select",
            "IncomingPhoneNumbers.json;IncomingPhoneNumbers/{category}.json;IncomingPhoneNumbers/{sid}.json",
            "other:insert",
            "IncomingPhoneNumbers.json",
            "other:update",
            "IncomingPhoneNumbers/{sid}.json",
            "other:delete",
            "IncomingPhoneNumbers/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // Media
        defns.add(new String[]{
            "TABLE",
            "title",
            "Media",
            "description",
            "Delete and query Media in Twilio.",
            "other:select",
            "Messages/{messagesid}/Media.json;Messages/{messagesid}/Media/{sid}.json",
            "other:delete",
            "Messages/{messagesid}/Media/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "true"
        });

        // Messages
        defns.add(new String[]{
            "TABLE",
            "title",
            "Messages",
            "description",
            "Create, update, delete, and query SMS and MMS Messages in Twilio.",
            "other:select",
            "Messages.json;Messages/{sid}.json",
            "other:insert",
            "Messages.json",
            "other:update", "Messages/{sid}.json",
            "other:delete",
            "Messages/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // OutgoingCallerIds
        defns.add(new String[]{
            "TABLE",
            "title",
            "OutgoingCallerIds",
            "description",
            "Insert, update, and query the verified numbers that may be used as a caller Id when making outgoing calls in Twilio.",
            "other:select",
            "OutgoingCallerIds.json;OutgoingCallerIds/{sid}.json",
            "other:update",
            "OutgoingCallerIds/{sid}.json",
            "other:delete",
            "OutgoingCallerIds/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // PricingPhoneNumbers
        defns.add(new String[]{
            "VIEW",
            "title",
            "PricingPhoneNumbers",
            "description",
            "This resource represents the Twilio phone number prices for a given country, separated by phone number type.",
            "other:select",
            "v1/PhoneNumbers/Countries;v1/PhoneNumbers/Countries/{isocountry}",
            "other:subdomain",
            "pricing",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // QueueMembers
        defns.add(new String[]{
            "TABLE",
            "title",
            "QueueMembers",
            "description",
            "Members is a subresource of Queues and represents a single call in a call queue.",
            "other:select",
            "Queues/{QueueSid}/Members.json;Queues/{QueueSid}/Members/{callsid}.json",
            "other:update",
            "Queues/{QueueSid}/Members/{callsid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "false"
        });

        // Queues
        defns.add(new String[]{
            "TABLE",
            "title",
            "Queues",
            "description",
            "A Queue resource describes a call queue that contains individual calls.",
            "other:select",
            "Queues.json;Queues/{sid}.json",
            "other:insert",
            "Queues.json",
            "other:update",
            "Queues/{sid}.json",
            "other:delete",
            "Queues/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // Recordings
        defns.add(new String[]{
            "TABLE",
            "title",
            "Recordings",
            "description",
            "Delete and query the available Recordings in Twilio.",
            "other:select",
            "Recordings.json;Recordings/{sid}.json",
            "other:delete",
            "Recordings/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "true"
        });

        // ServiceLists
        defns.add(new String[]{
            "TABLE",
            "title",
            "ServiceLists",
            "description",
            "Create, update, delete, and query the available Lists for a specific Service in Twilio Sync.",
            "other:select",
            "v1/Services/{ServiceSid}/Lists;v1/Services/{ServiceSid}/Lists/{Sid}",
            "other:insert",
            "v1/Services/{ServiceSid}/Lists",
            "other:update",
            "v1/Services/{ServiceSid}/Lists/{Sid}",
            "other:delete",
            "v1/Services/{ServiceSid}/Lists/{Sid}",
            "other:subdomain",
            "sync",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // Services
        defns.add(new String[]{
            "VIEW",
            "title",
            "Services",
            "description",
            "A Service (or Verification Service) is the set of common configurations used to create and check verifications. Services contain Lists.",
            "other:select",
            "v1/Services;v1/Services/{sid}",
            "other:subdomain",
            "sync",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // Transcriptions
        defns.add(new String[]{
            "TABLE",
            "title", "Transcriptions",
            "description",
            "Query the available Transcriptions in Twilio.",
            "other:select",
            "Transcriptions.json;Transcriptions/{sid}.json",
            "other:delete",
            "Transcriptions/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "true"
        });

        // Triggers
        defns.add(new String[]{
            "TABLE",
            "title",
            "Triggers",
            "description",
            "Create, update, delete, and query usage Triggers in Twilio.",
            "other:select",
            "Usage/Triggers.json;Usage/Triggers/{sid}.json",
            "other:insert",
            "Usage/Triggers.json",
            "other:update",
            "Usage/Triggers/{sid}.json",
            "other:delete",
            "Usage/Triggers/{sid}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

        // UsageRecords
        defns.add(new String[]{
            "VIEW",
            "title",
            "UsageRecords",
            "description",
            "Query Usage Records in Twilio.",
            "other:select",
            "Usage/Records.json;Usage/Records/{interval}.json",
            "other:appendBasicUrl",
            "true",
            "other:isInsertable",
            "false",
            "other:isUpdateable",
            "false",
            "other:isDeletable",
            "false"
        });

        // VerificationServices
        defns.add(new String[]{
            "TABLE",
            "title",
            "VerificationServices",
            "description",
            "A Verification Service is the set of common configurations used to create and check verifications.",
            "other:select",
            "v2/Services;v2/Services/{Sid}",
            "other:insert",
            "v2/Services",
            "other:update",
            "v2/Services/{Sid}",
            "other:delete",
            "v2/Services/{Sid}",
            "other:subdomain",
            "verify",
            "other:supportedPageSize",
            "100",
            "other:isInsertable",
            "true",
            "other:isUpdateable",
            "true",
            "other:isDeletable",
            "true"
        });

    }

}
