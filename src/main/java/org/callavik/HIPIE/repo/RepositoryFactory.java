/*
 * Singleton that builds a repository from a property map, choosing the class by the map's "type"
 * entry.
 */
package org.callavik.HIPIE.repo;

import java.util.HashMap;

public class RepositoryFactory {
        private static RepositoryFactory rfactor=new RepositoryFactory();
        
        public static RepositoryFactory getInstance() {
                return rfactor;
        }

        /**
         * A missing "type" key fails at once; the value is cast to String, and a value matching no
         * branch ends in the final exception.
         */
        public IRepository GetRepo(HashMap<String, Object> properties) throws Exception {
        if (!properties.containsKey("type"))
                throw new Exception("required property 'type' not found");
        String type = (String) properties.get("type");
        if (RepositoryType.GIT.equals(type)) {
                return new GitRepository(properties);
        }
            
        if (RepositoryType.FILE.equals(type)) {
                return new FileRepository(properties);
        }
        
        if (RepositoryType.LEGACY_HPCC.equals(type)) {
                return new HPCCRepository(properties);
        }
        throw new Exception("Unimplemented repo type " + type.toString());
        }
}
