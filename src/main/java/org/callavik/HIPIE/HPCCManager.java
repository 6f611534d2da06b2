/*
 * Keeps a named set of HPCC connections plus local settings (compiler install directory, temp
 * directory, temp-file deletion flag), loading them from and saving them to the shared
 * PropertyManager properties. load calls init, which reads the settings and rebuilds the
 * connection map from the JSON held in the HPCC_CONNECTIONS property. Connections are written back
 * to that property as JSON by toPropertyString when a connection is removed or properties are
 * saved. Workunits fetched from every connection are cached by owner name in allWorkunits, and
 * getMostRecentStatus searches that cache by job name.
 */
package org.callavik.HIPIE;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.ws.client.platform.WorkunitInfo;

public class HPCCManager {

    public static final String ECL_INSTALL_DIR = "ECL_INSTALL_DIR";
    public static final String TEMP_DIR = "TEMP_DIR";
    public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";

    private String eclCCDir;
    private String tempDir;
    /**
     * Defaults to true in init and becomes false only when the property reads "false" in any
     * letter case.
     */
    private Boolean deleteTempFiles;
    /**
     * Cache of workunits keyed by owner; it survives between getWorkunits calls unless a refresh
     * is asked for.
     */
    private HashMap<String, ArrayList<WorkunitInfo>> allWorkunits;
    /**
     * Connections keyed by name; init replaces this map, so a second load discards connections
     * added earlier.
     */
    private HashMap<String,HPCCConnection> conns = new HashMap<String,HPCCConnection>();

    private static Logger logger = Logger.getLogger(HPCCManager.class);

    /*
	 * Load the configuration information from the specified properties file.
     */
    public ErrorBlock load(String configFilename) throws Exception {
        ErrorBlock er = new ErrorBlock();
        // With a null filename, whatever PropertyManager already holds is used as is.
        if (configFilename != null) {
            PropertyManager.LoadFromFile(configFilename);
        }
        er.addAll(init());
        return er;
    }

    /*
	 * Construct an empty manager; call load to initialize it.
     */
    public HPCCManager() throws Exception {
    }

    /*
	 * 
	 * Load from the specified property file
     */
    public HPCCManager(String cfgfile) throws Exception {
        // Exceptions from init propagate, so a bad property file makes construction fail.
        this.load(cfgfile);
    }

    /*
	 * Remove the named connection and update the stored connection property.
	 */
    public void removeConnection(String name) throws Exception {
        HPCCConnection conn = conns.get(name);
        if (conn == null) {
            logger.error("Cannot delete Connection: Connection " + name + " does not exist ");
            throw new Exception("Cannot delete Connection: Connection " + name + " does not exist ");
        }
        conns.remove(name);
        // Only the in-memory property is rewritten; nothing reaches disk until saveProperties is
        // called.
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", toPropertyString());
    }

    protected ErrorBlock init()
            throws Exception {
        ErrorBlock er = new ErrorBlock();
        // A fresh map makes loading replace the connection set rather than merge into it.
        conns = new HashMap<String,HPCCConnection>();
        try {
            this.eclCCDir = PropertyManager.GetProperty(ECL_INSTALL_DIR);
            this.tempDir = PropertyManager.GetProperty(TEMP_DIR);
            String strdeleteTempFiles = PropertyManager.GetProperty(DELETE_TEMP_FILES);
            // Quotes are stripped only from the field; getTempDir reads the raw property instead.
            if (tempDir != null) {
                tempDir = Utility.StripQuotes(tempDir);
            }
            deleteTempFiles = true;
            // For example "FALSE" gives false, while "no", "0" or "null" all leave it true.
            if (strdeleteTempFiles != null && strdeleteTempFiles.equalsIgnoreCase("false")) {
                deleteTempFiles = false;
            }
            // 
            // Now populate conns with connections from save property file
            //
            String connectionsJson = PropertyManager.GetProperty("HPCC_CONNECTIONS");
            // The block returned here replaces er, so it is the one handed back on success.
            er = loadConnections(connectionsJson);
        } catch (Exception e) {
            er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
            // The failure is rethrown with the property file name, so the caller gets an exception
            // rather than the error block.
            throw new Exception("Unable to Initialize HPCCConnections from properties file " + PropertyManager.GetPropertyFilename() + ":" + e.getMessage());
        }
        return er;
    }

    /*
	 * Add the given HPCCConnection to the map of connections. If a connection with the same name is already there, throw an
	 * exception.
     */
    public void addConnection(String name, HPCCConnection conn) throws Exception {
        if (conns.containsKey(name)) {
            throw new Exception("A HPCC Connection named " + name + " already exists");
        }
        // A connection without a label takes its map key as the label.
        if (conn.getLabel() == null) {
            conn.setLabel(name);
        }
        // Adding does not touch HPCC_CONNECTIONS; the property is refreshed only by
        // removeConnection or saveProperties.
        conns.put(name, conn);
    }

    /*
	 * save the current properties, including HPCC connections
     */
    public void saveProperties(String filename)
            throws Exception {
        // The connection JSON must be put into the properties before saving, or the file keeps the
        // old connection list.
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", toPropertyString());
        PropertyManager.SaveToFile(filename);
    }

    public void saveProperties()
            throws Exception {
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", toPropertyString());
        PropertyManager.Save();
    }

    /*
	 * Restore to configurations from property string
     */
    public ErrorBlock loadConnections(String connectionsJson) throws Exception {
        ErrorBlock er = new ErrorBlock();
        ObjectMapper mapper = new ObjectMapper();
        // Fields in the stored JSON that HPCCConnection does not map are ignored instead of
        // failing the load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HPCCConnection conn = new HPCCConnection();
        JsonNode root = null;

        // A missing property means no connections, reported as an empty error block.
        if (connectionsJson == null) {
            return er;
        }
        try {
            root = mapper.readTree(connectionsJson);
        } catch (Exception e) {
            throw new Exception("unable to convert JSON data to Map object: " + e.getMessage());
        }

        // Each top-level field of the JSON object is one connection: its name is the map key and
        // its value is the connection's fields.
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> item = it.next();
            try {
                conn = mapper.readValue(item.getValue().toString(), HPCCConnection.class);
            } catch (Exception e) {
                // The first entry that cannot be read aborts the loop; entries read before it stay
                // in conns.
                throw new Exception("Error getting server configuration:  " + e);
            }
            // A name already in the map is overwritten by the stored connection.
            conns.put(item.getKey(), conn);
        }
        return er;
    }

    public HashMap<String,HPCCConnection> getConnections() {
        return conns;
    }

    protected void setConnections(HashMap<String,HPCCConnection> connections) {
        conns = connections;
    }

    public String toPropertyString() {
        HashMap<String, Object> connectionMap = new HashMap<String, Object>();
        for (Map.Entry<String,HPCCConnection> r : conns.entrySet()) {
            connectionMap.put(r.getKey(), r.getValue());
        }
        // Produces one JSON object keyed by connection name, the shape loadConnections walks field
        // by field.
        return JSONObject.toJSONString(connectionMap);
    }

    public String getEclCCDir() {
        return eclCCDir;
    }

    public void setEclCCDir(String eclCCDir) {
        this.eclCCDir = eclCCDir;
        // Setters write through to the in-memory properties so a later saveProperties persists
        // them.
        PropertyManager.GetProperties().put(ECL_INSTALL_DIR, eclCCDir);
    }

    public String getTempDir() {
        return PropertyManager.GetProperty(TEMP_DIR);
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
        PropertyManager.GetProperties().put(TEMP_DIR, tempDir);
    }

    public Boolean getDeleteTempFiles() {
        return deleteTempFiles;
    }

    public void setDeleteTempFiles(Boolean deleteTempFiles) {
        this.deleteTempFiles = deleteTempFiles;
        // String.valueOf turns null into "null", which init later reads back as true.
        PropertyManager.GetProperties().put(DELETE_TEMP_FILES, String.valueOf(deleteTempFiles));
    }

    //get the status of most resently run workunit with the specified canonical name
    public String getMostRecentStatus(String canonicalname, String username, Boolean refresh)  {
        try {
            if (canonicalname == null) {
                throw new Exception("Canonical composition name required");
            }
            // Matching is case-insensitive: the name is lowered here and each job name is lowered
            // before the contains test.
            canonicalname = canonicalname.toLowerCase();
            HashMap<String, ArrayList<WorkunitInfo>> wks = getWorkunits(refresh);
            // An empty string means no workunits at all, while null below means none matched or an
            // error occurred.
            if (wks == null || wks.size() == 0) {
                return "";
            }
            // For a known user, the first matching workunit in that user's list wins, in the order
            // getWorkunits built it.
            if (username != null && wks.containsKey(username)) {
                ArrayList<WorkunitInfo> uwks = wks.get(username);
                if (uwks.size() > 0) {
                    for (WorkunitInfo ew : uwks) {
                        if (ew.getJobname().toLowerCase().contains(canonicalname)) {
                            return ew.getState();
                        }
                    }
                }
                return null;

            } else {
                // Without a known user, every owner's workunits are searched and the match with
                // the greatest wuid by String.compareTo is kept.
                WorkunitInfo mostrecent = null;
                for (ArrayList<WorkunitInfo> uwks : wks.values()) {
                    if (uwks.size() > 0) {
                        for (WorkunitInfo ew : uwks) {
                            if (ew.getJobname().toLowerCase().contains(canonicalname)) {
                                //what if more than one?
                                if (mostrecent == null || ew.getWuid().compareTo(mostrecent.getWuid()) > 0) {
                                    mostrecent = ew;
                                }
                            }
                        }
                    }
                }
                if (mostrecent != null) {
                    return mostrecent.getState();
                }
                return null;
            }
        } catch (Exception e) {
            // Any failure, including a null canonical name, is reported as a null status.
            return null;
        }
    }

    // get list of workunits. (key is username)
    public HashMap<String, ArrayList<WorkunitInfo>> getWorkunits(Boolean refresh)  {

        // Refresh drops the cache; otherwise new results are merged into the workunits already
        // held.
        if (refresh != null && refresh) {
            allWorkunits = null;
        }
        if (allWorkunits == null) {
            allWorkunits = new HashMap<String, ArrayList<WorkunitInfo>>();
        }

        // Every call queries each connection, even when the cache is kept.
        for (HPCCConnection conn : getConnections().values()) {
            // Only workunits whose job names carry the prefix from Utility.getJobNamePrefix are
            // requested.
            ArrayList<WorkunitInfo> wks = conn.getWorkunits(Utility.getJobNamePrefix());
            for (WorkunitInfo ew : wks) {
                String uname = ew.getOwner();
                if (allWorkunits.get(uname) == null) {
                    allWorkunits.put(uname, new ArrayList<WorkunitInfo>());
                }
                // the latest snapshot of a workunit replaces the one held
                allWorkunits.get(uname).remove(ew);
                allWorkunits.get(uname).add(ew);
            }
        }
        return allWorkunits;
    }

    public HPCCConnection getConnection(String name) {
        // Returns null for an unknown name rather than throwing.
        if (conns != null && conns.containsKey(name)) {
            return conns.get(name);
        }
        return null;
    }
}
