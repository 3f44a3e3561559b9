// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The host environment: OS, architecture, distribution and dedicated GPUs. */
public final class NEnv {
    private static final NEnv INSTANCE = new NEnv();
    private volatile List<NGpuDevice> gpus;

    private NEnv() {
    }

    public static NEnv of() {
        return INSTANCE;
    }

    public NOsFamily osFamily() {
        return NOsFamily.current();
    }

    public NArchFamily archFamily() {
        return NArchFamily.current();
    }

    /** e.g. "ubuntu 22.04" from /etc/os-release; null when unknown. */
    public String osDist() {
        if (osFamily() != NOsFamily.LINUX) {
            return osFamily() == NOsFamily.UNKNOWN ? null : System.getProperty("os.name") + " " + System.getProperty("os.version");
        }
        try {
            String id = null;
            String version = "";
            for (String l : Files.readAllLines(Path.of("/etc/os-release"))) {
                if (l.startsWith("ID=")) {
                    id = l.substring(3).replace("\"", "");
                } else if (l.startsWith("VERSION_ID=")) {
                    version = l.substring(11).replace("\"", "");
                }
            }
            return id == null ? null : (id + " " + version).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** Dedicated GPUs: NVIDIA ones from nvidia-smi, else NVIDIA/AMD display controllers from lspci (probed once). */
    public List<NGpuDevice> gpus() {
        if (gpus == null) {
            List<NGpuDevice> out = new ArrayList<>();
            for (String l : run("nvidia-smi", "-L")) {
                if (l.startsWith("GPU ")) {
                    out.add(new NGpuDevice());
                }
            }
            if (out.isEmpty() && osFamily() == NOsFamily.LINUX) {
                for (String l : run("lspci")) {
                    String lc = l.toLowerCase(Locale.ROOT);
                    if ((lc.contains("vga compatible controller") || lc.contains("3d controller") || lc.contains("display controller"))
                            && (lc.contains("nvidia") || lc.contains("amd") || lc.contains("ati "))) {
                        out.add(new NGpuDevice());
                    }
                }
            }
            gpus = List.copyOf(out);
        }
        return gpus;
    }

    private static List<String> run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            List<String> lines = new String(p.getInputStream().readAllBytes()).lines().toList();
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0 ? lines : List.of();
        } catch (Exception e) {
            return List.of();
        }
    }
}
