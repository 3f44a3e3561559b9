/*
 * Carries one detected llama.cpp installation state in ten final fields, set once by the
 * constructor, and turns them into an element object through toElement. The constructor stores
 * every argument as given with no checks, so any string field may be null if the caller passes
 * null.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;

/**
 * Installation state of llama.cpp on this host. Immutable value object.
 */
public class LlamaCppInstallationInfo {
    private final boolean installed;
    private final String executablePath;
    private final String version;
    private final String osFamily;
    private final String archFamily;
    private final String osDist;
    private final String home;
    private final String binDir;
    private final String modelsDir;
    private final String backend;

    public LlamaCppInstallationInfo(boolean installed, String executablePath, String version, String osFamily,
                                    String archFamily, String osDist, String home, String binDir, String modelsDir,
                                    String backend) {
        this.installed = installed;
        this.executablePath = executablePath;
        this.version = version;
        this.osFamily = osFamily;
        this.archFamily = archFamily;
        this.osDist = osDist;
        this.home = home;
        this.binDir = binDir;
        this.modelsDir = modelsDir;
        this.backend = backend;
    }

    public boolean isInstalled() { return installed; }
    public String getExecutablePath() { return executablePath; }
    public String getVersion() { return version; }
    public String getOsFamily() { return osFamily; }
    public String getArchFamily() { return archFamily; }
    public String getOsDist() { return osDist; }
    public String getHome() { return home; }
    public String getBackend() { return backend; }

    /**
     * Writes osFamily and archFamily under the shorter keys "os" and "arch". binDir and modelsDir
     * have no getters, so in this class this element is the only place they are read. Each of the
     * ten fields becomes one key, in constructor order.
     */
    public NElement toElement() {
        return NObjectElementBuilder.of()
                .set("installed", installed)
                .set("executablePath", executablePath)
                .set("version", version)
                .set("os", osFamily)
                .set("arch", archFamily)
                .set("osDist", osDist)
                .set("home", home)
                .set("binDir", binDir)
                .set("modelsDir", modelsDir)
                .set("backend", backend)
                .build();
    }
}
