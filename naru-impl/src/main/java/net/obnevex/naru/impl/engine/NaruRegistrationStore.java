package net.obnevex.naru.impl.engine;

import net.obnevex.nuts.io.NPath;

/**
 * Project registrations (the shared file and its local override). Nothing reads them yet: the
 * toolset providers ignore their config, so the files are not read.
 */
public class NaruRegistrationStore {

    public NaruRegistrationStore(NPath sharedFile, NPath localFile) {
    }
}
