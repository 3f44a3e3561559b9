package net.obnevex.naru.api.agent;

import java.util.function.Function;
import java.util.function.Supplier;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.ext.NExtensions;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.spi.NComponent;

public interface NaruWorkspaceBuilder extends NComponent {


    static NaruWorkspaceBuilder of(){
        // Resolved through the extension system, not constructed here.
        return NExtensions.of(NaruWorkspaceBuilder.class);
    }

    /**
     * Full id when {@code nameOrId} contains ':', otherwise the id of the
     * named profile.
     */
    static NId profileId(String nameOrId){
        // "dev" gives group net.obnevex.naru.profiles and artifact naru-profile-dev; "g:a" is
        // parsed as given. A null value throws.
        return nameOrId.contains(":")?
                NId.of(nameOrId)
                :NId.of("net.obnevex.naru.profiles", "naru-profile-"+nameOrId);
    }

    NaruWorkspaceBuilder importExtension(NId id);

    default NaruWorkspaceBuilder importExtension(String id){
        // The string is parsed with NId.of before importing.
        return importExtension(NId.of(id));
    }

    <T> NaruWorkspaceBuilder configure(Class<T> type, Supplier<T> supplier) ;

    <T> NaruWorkspaceBuilder configureSession(Class<T> type, Function<NaruSession,T> supplier);

    NaruWorkspaceBuilder projectDirectory(NPath directory);

    NaruWorkspace build();
}
