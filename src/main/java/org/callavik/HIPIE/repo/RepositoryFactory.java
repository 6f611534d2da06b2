package org.callavik.HIPIE.repo;

import java.util.HashMap;

public class RepositoryFactory {
        private static RepositoryFactory rfactor=new RepositoryFactory();
        
        public static RepositoryFactory getInstance() {
                return rfactor;
        }

        public IRepository GetRepo(HashMap<String, Object> properties) throws Exception {
        if (!properties.containsKey("type"))
                throw new Exception("required property 'type' not found");
        String type = (String) properties.get("type");
        if (RepositoryType.GIT.equals(type)) {
                GitRepository gr=new GitRepository(properties);
                return gr;
        }
            
        if (RepositoryType.FILE.equals(type)) {
                FileRepository gr=new FileRepository(properties);
                return (FileRepository)gr;
        }
        
        if (RepositoryType.LEGACY_HPCC.equals(type)) {
                HPCCRepository gr=new HPCCRepository(properties);
                return (HPCCRepository)gr;
        }
        throw new Exception("Unimplemented repo type " + type.toString());
        }
}
