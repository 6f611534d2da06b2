/*
 * Contract shared by repository kinds: each keeps files under a local directory, syncs them from a
 * source with getLatest, saves or deletes files there, and exports its settings as a property map
 * for listing or saving.
 */
package org.callavik.HIPIE.repo;

import java.util.HashMap;

import org.callavik.HIPIE.utils.ErrorBlock;

public interface IRepository {
        public ErrorBlock getLatest(String filename) throws Exception;
        public ErrorBlock getLatest() throws Exception;
        public RepositoryType getType();
        public HashMap<String, Object> getListProperties();
        public String getLocaldir();
        RepositoryManager getManager();
        
        public String getName();
        public void setName(String name);
        
        
        public void setLocaldir(String dir);
        public HashMap<String, Object> getSaveProperties();

        public void close() throws Exception;
        public void open() throws Exception;

        public String getTemplateDir();

        /**
         * The flag selects whether the change is also sent to the repository's remote side.
         */
        public void saveFile(String path, String text, boolean remote) throws Exception;

        public void setManager(RepositoryManager rm);

        public void deleteFile(String filename) throws Exception;
}
