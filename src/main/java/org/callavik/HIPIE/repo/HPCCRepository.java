/*
 * Mirrors the attributes of a legacy HPCC environment's attribute service into a local directory
 * and pushes local edits back to it. Each constructor fills the properties map and then calls
 * init. init builds the HPCCConnection from that map, makes the local directory absolute, tests
 * the connection, rejects servers without the attribute service and downloads the "dud" and "cmp"
 * attributes. Downloads place each attribute at localdir/module/name.type, and saveFile,
 * deleteFile and refreshFile map a local path back to module, name and type through getAttribute.
 * getSaveProperties swaps the plain password for an encrypted copy under "coded", which init
 * decrypts when a saved map is loaded again.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;

import javax.naming.ConfigurationException;

import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.gen.extended.wsattributes.v1_21.ECLAttribute;

public class HPCCRepository implements IRepository {
        /**
         * Keys of the properties map; the map-based constructor expects these names, and
         * getListProperties and getSaveProperties return maps keyed by them.
         */
        public static final String SERVERHOST="serverhost";
        public static final String ESPPORT="espport";
        public static final String ATTRIBUTESPORT="attrport";
        public static final String USERNAME="username";
        public static final String PASSWORD="password";
        /**
         * Holds the encrypted password written by getSaveProperties; init reads it only when the
         * plain password key is absent.
         */
        public static final String ENCRYPTEDPASSWORD="coded";
        public static final String ISHTTPS="ishttps";
        public static final String LOCALDIR="localdir";
        public static final String TYPE="type";

        private String name;
        /**
         * Created by init in every constructor; the host, port and user setters below change only
         * this connection, not the properties map, so getSaveProperties does not reflect them.
         */
        private HPCCConnection conn=null;
        private RepositoryManager rm=null;
        
        /**
         * Source of truth for init. The map-based constructor replaces it with the caller's map,
         * so the TYPE entry and the absolute LOCALDIR that init puts are written into that
         * caller's map too.
         */
        HashMap<String,Object>properties=new HashMap<String,Object>();
        /**
         * Set to LEGACY_HPCC by init, whatever the map held under "type".
         */
        private RepositoryType type=null;

        /**
         * Constructor
         * 
         * @param serverhost
         * @param espport
         * @param attrport
         * @param username
         * @param password
         * @param isHttps
         * @param localdir
         * @throws Exception
         */
        public HPCCRepository(String serverhost, Integer espport, Integer attrport, String username, String password, Boolean isHttps,
                                                  String localdir) throws Exception {
                
                // Boxed ports and the flag are stored as given; init turns the ports back into
                // integers through their string form.
                properties.put(HPCCRepository.LOCALDIR,localdir);
                properties.put(SERVERHOST, serverhost);
                properties.put(ESPPORT,espport);
                properties.put(ATTRIBUTESPORT,attrport);
                properties.put(USERNAME,username);
                properties.put(PASSWORD,password);
                properties.put(ISHTTPS,isHttps);
                
                init();
        }
        
        
        /**
         * Consructor
         * @param props
         * @throws Exception 
         */
        public HPCCRepository(HashMap<String, Object> props) throws Exception {
                
                // The caller's map is used directly, not copied; it must hold the server host,
                // both ports and localdir, plus either a plain password or the encrypted one under
                // "coded".
                properties=props;
                init();
        }
        
        /**
         * constructor
         * @param inconn
         * @param localdir
         * @throws Exception 
         */
        public HPCCRepository(HPCCConnection inconn, String localdir) throws Exception{
                
                properties.put(SERVERHOST,inconn.getServerHost());
                properties.put(ESPPORT,inconn.getServerPort());
                properties.put(ATTRIBUTESPORT,inconn.getAttributesPort());
                properties.put(USERNAME,inconn.getUserName());
                // The connection's stored password is decrypted here because init hands the plain
                // value straight to the new connection.
                properties.put(PASSWORD,Utility.decrypt(inconn.getPwd()));
                properties.put(ISHTTPS,inconn.isHttps);
                properties.put(HPCCRepository.LOCALDIR,localdir);
                init();
        }

        
        /**
         * Setter for local dir property
         * @param dir 
         */
        @Override
        public void setLocaldir(String dir) {
                // Only the map entry changes; the connection and any files already downloaded are
                // untouched.
                properties.put(LOCALDIR,dir);
        }
        
        /**
         * Initialises object based on the values in the properties map. Throws exception if connection is invalid
         * @throws Exception 
         */
    	private void init() throws Exception {
                // Order matters: the connection is built first, the local directory is prepared
                // next, and only then is the server contacted and the first download run, which
                // writes into that directory.
                conn=new HPCCConnection();
                conn.setServerHost(String.valueOf(properties.get(SERVERHOST)));
                // String.valueOf followed by Integer.valueOf accepts either an Integer or a
                // numeric String, as a map loaded from a saved project may hold; a missing port
                // becomes the text "null" and throws NumberFormatException.
                conn.setServerPort(Integer.valueOf(String.valueOf(properties.get(ESPPORT))));
                conn.setAttributesPort(Integer.valueOf(String.valueOf(properties.get(ATTRIBUTESPORT))));
                conn.setUserName(String.valueOf(properties.get(USERNAME)));
                // Set from the plain value first; the block below replaces it when only the
                // encrypted value is present.
                conn.setPassword(String.valueOf(properties.get(PASSWORD)));
                
                // Reached for maps without a plain password, such as those produced by
                // getSaveProperties; a decryption failure is only logged, and construction goes on
                // with the earlier password.
                if (properties.get(PASSWORD)==null&&properties.get(ENCRYPTEDPASSWORD)!=null) {
                        try {
                                String pwd=Utility.decrypt((String)properties.get(ENCRYPTEDPASSWORD));
                                conn.setPassword(pwd);
                        } catch (Exception e) {
                                Trace.Error("Error decripting encrypted password in HPCC Repository properties for " + getName() + ":" + e.getMessage());
                                e.printStackTrace();
                        }
                }
                conn.setIsHttps(String.valueOf(properties.get(ISHTTPS)));
                this.type=RepositoryType.LEGACY_HPCC;
                // Stores the enum itself under "type", so the maps returned for listing and saving
                // carry it.
                properties.put(TYPE, type);
                
                // The key must exist even though the directory itself is created on demand just
                // below.
                if (!properties.containsKey(LOCALDIR))
                        throw new ConfigurationException("Missing required property 'localdir'");
                                            
                File localdirfile=new File(getLocaldir());
                if (!localdirfile.exists())
                        localdirfile.mkdirs();
                // Replaces the map entry with the absolute path, which saveFile and deleteFile
                // compare incoming file names against.
                this.setLocaldir(localdirfile.getAbsolutePath());
                            

                try {
                        // Any connection failure propagates unchanged and aborts construction.
                        conn.testConnection();
                } catch (Exception e) {
                        throw e;
                }
                // Construction also fails without the legacy flag, since the download, save,
                // delete and refresh methods all go through the attribute service.
                if (!conn.isLegacyFlag())
                        throw new Exception(conn.getUrl()+ " is not a legacy HPCC environment; no wsAttributes service on port " + conn.getAttributesPort());
                // Initial download of dud and cmp attributes; the returned error block is not
                // inspected, so per-attribute failures do not stop construction.
                getLatest();
                        
                
        }

        public String getServerHost() {
                if (conn!=null)
                        return conn.getServerHost();
                return null;
        }


        public void setServerHost(String host) {
                if (conn!=null)
                        conn.setServerHost(host);
        }


        /**
         * Reads and writes the attributes port of the connection, not the ESP port, despite the
         * name.
         */
        public Integer getServerPort() {
                if (conn!=null)
                        return conn.getAttributesPort();
                return null;
        }


        public void setServerPort(Integer port) {
                if (conn!=null)
                        conn.setAttributesPort(port);
                
        }


        public String getUsername() {
                if (conn!=null)
                        return conn.getUserName();
                return null;
        }


        public void setUsername(String user) {
                if (conn!=null)
                        conn.setUserName(user);
                
        }
        @Override
        public String getName() {
                return name;
        }

        @Override
        public void setName(String nm) {
                name=nm;
        }

        @Override
        public String getLocaldir() {
                // Returns whatever the map holds; after init this is the absolute path.
                String ldir = (String) properties.get(LOCALDIR);
                return ldir;
        }

        @Override
        public String toString() {
                StringBuilder sb=new StringBuilder();
                sb.append("HPCC Repository\nDir=").append(getLocaldir());
                return sb.toString();
        }

        @Override
        public ErrorBlock getLatest(String subdir) throws Exception {
                try {
                        
                        return null;
                } catch (Exception e) {
                        throw e;
                }
        }

        /**
         * Downloads the attributes of one type returned by the service into
         * basedir/module/name.type and collects the problems met on the way; a failing attribute
         * is recorded and the loop moves on to the next.
         */
        private ErrorBlock getAllFiles(File basedir, String filetype) throws Exception {
                
                ErrorBlock eb = new ErrorBlock();
                // mkdir creates only the last level; init has already created the local directory
                // itself.
                if (!basedir.exists()) basedir.mkdir();

                //Get from webService
                HPCCWsAttributesClient svc = conn.getHpccAttributeService();
                // Only the type filter is passed; the check below still drops items whose type
                // differs, compared without case.
                ECLAttribute[]attrs=svc.findItems(null,null,filetype,null,null,null);
                
                if (attrs!=null&&attrs.length>0) {
                        for (int i=0; i<attrs.length;i++) {
                                ECLAttribute attr=attrs[i];
                                if (attr.getType()==null||!attr.getType().equalsIgnoreCase(filetype)) continue;
                                
                                //ensure local module directory exists
                                File moddir=new File(basedir, attr.getModuleName());
                                // Canonical paths resolve ".." and links, so a module name that
                                // would land outside basedir, such as "../x", is reported and
                                // skipped instead of creating a directory elsewhere.
                                if (!isWithin(basedir, moddir)) {
                                        eb.add(new HError(HError.ErrorType.SYSTEM,HError.ErrorCode.UNCAUGHT_EXCEPTION,"Invalid module name " + attr.getModuleName()));
                                        continue;
                                }
                                if (!moddir.exists()) moddir.mkdir();
                                
                                try {
                                String text=svc.getAttributeText(attr.getModuleName(), attr.getName(), filetype);
                                // Example: attribute Foo of type dud in module mymod ends up at
                                // basedir/mymod/Foo.dud, the layout getAttribute reads back.
                                String filename= attr.getName() +"." + filetype;
                                String attrmod=attr.getModifiedDate();
                                // The "z" pattern letter accepts a zone name such as GMT but not a
                                // bare "Z", so the suffix is rewritten before parsing.
                                if (attrmod.endsWith("Z")) attrmod=attrmod.replace("Z", " GMT");
                                File attribute=new File(moddir,filename);
                                if (!isWithin(moddir, attribute))
                                        throw new Exception("Invalid attribute name " + attr.getName());
                                 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
                                Date attrdate=null, filedate=null;
                                // lastModified gives 0 for a missing file; that value is only
                                // compared when the file exists.
                                filedate=new Date(attribute.lastModified());
                                try {
                                         // A date that does not parse leaves attrdate null and is
                                         // not reported here.
                                         attrdate=sdf.parse(attrmod);
                                } catch (Exception e) {}
                                
                                // A missing file is always written when text came back; an
                                // existing one is overwritten only when its modification time is
                                // older than the server's, so newer local edits survive a sync.
                                if (!attribute.exists()) {
                                	if(text!=null)Files.write(attribute.toPath(), text.getBytes(StandardCharsets.UTF_8));
                                } else if (filedate.before(attrdate))
                                Files.write(attribute.toPath(), text.getBytes(StandardCharsets.UTF_8));
                                } catch (Exception e) {
                                        eb.add(new HError(HError.ErrorType.SYSTEM,HError.ErrorCode.UNCAUGHT_EXCEPTION,e.getMessage()));
                                }
                                
                        }
                }
                return eb;
        }

        /**
         * Path.startsWith compares whole name elements, so /a/bc is not within /a/b.
         * Canonicalisation can throw IOException, which escapes getAllFiles from the module check
         * but is recorded as an error from the attribute check.
         */
        private static boolean isWithin(File base, File f) throws IOException {
                Path basePath=base.getCanonicalFile().toPath();
                Path filePath=f.getCanonicalFile().toPath();
                return filePath.startsWith(basePath);
        }

        @Override
        public ErrorBlock getLatest() throws Exception {
                ErrorBlock eb=new ErrorBlock();
                File ldir=new File(getLocaldir());

                // Both types go to the same local root, and the errors from the two passes are
                // merged into one block.
                eb.addAll(getAllFiles(ldir,"dud"));
                eb.addAll(getAllFiles(ldir,"cmp"));
                return eb;
        }
        
        @Override
        public RepositoryType getType() {
                return type;
        }

        public void setType(RepositoryType type) {
                this.type = type;
        }

        
        /**
         *  Return properties to be displayed in the list of available repositories.
         *  
         */
        @Override
        public HashMap<String,Object> getListProperties() {
        	// A shallow clone: the caller can add or remove keys without touching this repository,
        	// but it also sees the plain password entry.
        	HashMap<String,Object> exportProps = new HashMap<String,Object>();
            exportProps = (HashMap<String, Object>) properties.clone();

            return exportProps;
        }
        /**
         *  Get properties to save to project file, scrambling any sensitive info (like passwords)
         */
        @Override
        public HashMap<String, Object> getSaveProperties() {
                HashMap<String,Object> exportProps = new HashMap<String,Object>();
                // Shallow clone, so removing the password below does not alter the live
                // properties.
                exportProps = (HashMap<String, Object>) properties.clone();
                //pull out and scramble password
                try {
                        //without a password (loaded from saved properties) the stored encrypted one is kept
                        if (exportProps.get(PASSWORD)!=null) {
                                // Example: a map holding password p yields a copy with encrypt(p)
                                // under "coded" and no "password" key.
                                String encryptpwd=Utility.encrypt(String.valueOf(exportProps.get(PASSWORD)));
                                exportProps.put(ENCRYPTEDPASSWORD,encryptpwd);
                        }
                } catch (Exception e) {
                        Trace.Error("Error encrypting password for " + getName() + ", setting value to null");
                        e.printStackTrace();
                }
                // Removed whether encryption succeeded or not, so the plain value never reaches
                // the saved map; a failed encryption leaves any older "coded" value in place.
                exportProps.remove(PASSWORD);
                
                return exportProps;
        }

        @Override
        public void close() throws Exception {
        }

        @Override
        public void open() throws Exception {
               
        }

        /**
         * The module (the file's folder), the attribute name and the type (dud, cmp or null) under
         * which a local file is kept in the attribute store.
         */
        private static String[] getAttribute(File fl) {
                // The parent folder's name is the module, so the path must include that folder:
                // "mymod/Foo.dud" gives {"mymod", SafeECLName("Foo"), "dud"}, while
                // "mymod/Foo.ecl" keeps its extension in the name and gets a null type.
                String modulename =new File(fl.getParent()).getName();
                String type=null;
                String attributename=fl.getName();
                if (attributename.endsWith(".dud")) {
                        attributename=attributename.replace(".dud", "");
                        type="dud";
                } else if (attributename.endsWith(".cmp")) {
                        attributename=attributename.replace(".cmp", "");
                        type="cmp";
                }
                return new String[] { modulename, Utility.SafeECLName(attributename), type };
        }

        /**
         * Overwrites the local copy with the server text, discarding local edits; the write
         * resolves filename against the local directory, while the module comes from filename's
         * own parent folder.
         */
        public void refreshFile(String filename) throws Exception {
                File fl=new File(filename);
                HPCCWsAttributesClient svc = conn.getHpccAttributeService();
                String[] attribute=getAttribute(fl);
                String remoteText=svc.getAttributeText(attribute[0], attribute[1], attribute[2]);
                Files.write(new File(getLocaldir(),filename).toPath(), remoteText.getBytes(StandardCharsets.UTF_8));
                
                
                
        }
        
        @Override
        public void saveFile(String filename, String fileContent, boolean updateRemote) throws Exception {
                // Names that do not start with the local directory, compared without case, are
                // taken as relative to it.
                File fl=new File(filename);
                String existingText=null;
                if (!filename.toLowerCase().startsWith(getLocaldir().toLowerCase())) {
                        fl=new File(getLocaldir(),filename);
                }
                try {
                        HPCCWsAttributesClient svc = conn.getHpccAttributeService();
                        //create module dir
                        Path parentDir=fl.toPath().getParent();
                        if (!Files.exists(parentDir)) Files.createDirectories(parentDir);
                        // Read before anything is written, so it holds the copy last synced rather
                        // than the new content, for the conflict check below.
                        if (fl.exists()) existingText=new String(Files.readAllBytes(fl.toPath()), StandardCharsets.UTF_8);
                        
                        // A .mod file holds several attributes, each section opened by a
                        // //Import:module.attribute line; the .mod file is kept locally, and each
                        // section is also written as its own .ecl file.
                        if (fl.getAbsolutePath().toLowerCase().endsWith(".mod")) {
                        		//write the updated content locally regardless of remote
                        		Files.write(fl.toPath(),fileContent.getBytes(StandardCharsets.UTF_8));
                                //This is a .mod file, need to write a set of .ecl files to corresponding modules
                                String[]files=fileContent.split("//Import:");
                                //for each file, have to extract the module and attribute names, and save the whole thing
                                for (int i=0;i<files.length;i++) {
                                        //ignore empty files
                                        if (files[i].trim().length()==0) continue;
                                        // Example:
                                        // "//Import:mymod.A\ncode1\n//Import:mymod.B\ncode2"
                                        // splits into an empty piece, which is skipped, then
                                        // "mymod.A\ncode1\n" and "mymod.B\ncode2", giving
                                        // localdir/mymod/A.ecl with "code1" and
                                        // localdir/mymod/B.ecl with "code2".
                                        String[]lines=files[i].split("\n");
                                        String first=lines[0].trim();
                                        if (first.startsWith("//Import:"))
                                            first=first.substring("//Import:".length());
                                        String[] filedata = first.split("\\.");
                                        // Exactly one dot is required; a line like "mymod.sub.A",
                                        // or a name without a module, fails the whole save after
                                        // earlier sections were already written.
                                        if (filedata.length!=2)
                                                throw new Exception("Invalid mod file " + fl.getAbsolutePath() + ": expecting valid import statement (//Import:modulename.attributename), not " + first);    
                                        String modulename=filedata[0];
                                        
                                        //write module file section to local file
                                        String attributename=filedata[1];
                                        File dir=new File(getLocaldir(),modulename);
                                        if (!dir.exists()) dir.mkdir();
                                        // fl is reassigned, so from here on it refers to the
                                        // section file, not the .mod file.
                                        fl=new File(getLocaldir(),modulename+File.separator+attributename+".ecl");
                                         
                                        //write to file
                                        String filetext=files[i].substring(lines[0].length()).trim();
                                        Files.write(fl.toPath(), filetext.getBytes(StandardCharsets.UTF_8));
                                        
                                        // Sections are created or updated remotely with a null
                                        // type and without the conflict check used for single
                                        // files.
                                        if (updateRemote) {
                                                //send back to repository
                                                if (svc.attributeExists(modulename, attributename, null)) {
                                                        svc.updateAttribute(modulename, attributename, null, filetext, true, "Checked in by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
                                                } else {
                                                        svc.createAttribute(modulename, attributename, null, filetext, true, " Created by HIPIE Instance on " + InetAddress.getLocalHost().getHostName() );
                                                }
                                        }
                                }
                                
                                
                        } else {
                                // The local file is written before the remote comparison, so a
                                // conflict exception still leaves the new content on disk.
                                Files.write(fl.toPath(), fileContent.getBytes(StandardCharsets.UTF_8));
                                
                                if (updateRemote) {
                                        String[] attribute=getAttribute(fl);
                                        String modulename=attribute[0], attributename=attribute[1], type=attribute[2];
                                        //send back to repository
                                        if (svc.attributeExists(modulename, attributename, type)) {
                                                // Remote text and the previous local text are
                                                // compared with all whitespace removed and without
                                                // case; a difference means the server changed since
                                                // the last download, and the save is refused.
                                                String remoteText=svc.getAttributeText(modulename, attributename, type);
                                                //compress whitespace and check if equal
                                                remoteText=remoteText.replaceAll("\\s","");
                                                // A file that did not exist locally has no previous
                                                // text, so it is pushed without a check.
                                                if (existingText!=null)
                                                		existingText=existingText.replaceAll("\\s","");
                                                if (existingText!=null&&!existingText.equalsIgnoreCase(remoteText))
                                                        throw new ConcurrentModificationException("Remote attribute " 
                                                                                                  + modulename + "." + attributename 
                                                                                                  + " has changed since a copy was retrieved by HIPIE. Refresh this attribute before saving.");
                                                else {
                                                        svc.updateAttribute(modulename, attributename, type, fileContent, true, "Checked in by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
                                                }
                                        } else {
                                                svc.createAttribute(modulename, attributename, type, fileContent, true, " Created by HIPIE Instance on " + InetAddress.getLocalHost().getHostName() );
                                        }
                                }
                        }
                } catch (Exception e) {
                        // Every failure, including the conflict, is rewrapped with the file name
                        // and server URL; callers see the original exception only as the cause.
                        throw new Exception("Error saving file " + filename + " to repository " + this.getHPCCConnection().getUrl() + ":" + e.getMessage(),e);
                }       
        }


        @Override
        public String getTemplateDir() {
                //prefix local directory to user defined template dir path
                File tmpl=new File(getLocaldir(),Utility.StripQuotes(PropertyManager.GetProperty("TEMPLATE_DIR")));
                // mkdir creates one level only, so a template path whose parents are missing is
                // not created.
                if (!tmpl.exists()) tmpl.mkdir();
                return tmpl.getAbsolutePath();
        }


        @Override
        public void deleteFile(String filename) throws Exception {
                File fl=new File(filename);
                // Same rule as saveFile: a name not starting with the local directory is resolved
                // against it.
                if (!filename.toLowerCase().startsWith(getLocaldir().toLowerCase())) {
                        fl=new File(getLocaldir(),filename);
                }
                try {
                        // The remote attribute is deleted before the local file, so when the
                        // server call fails the local file stays.
                        String[] attribute=getAttribute(fl);
                        conn.getHpccAttributeService().deleteAttribute(attribute[0], attribute[1], attribute[2]);
                        Files.delete(fl.toPath());
                } catch (Exception e) {
                        throw new Exception("Error deleting file " + filename + " from repository " + this.getHPCCConnection().getUrl() + ":" + e.getMessage(),e);
                }
        }


        @Override        
        public RepositoryManager getManager() {
                return rm;
        }


        @Override
        public void setManager(RepositoryManager rm) {
                this.rm=rm;
        }

        public HPCCConnection getHPCCConnection() {
                return conn;
        }
}
