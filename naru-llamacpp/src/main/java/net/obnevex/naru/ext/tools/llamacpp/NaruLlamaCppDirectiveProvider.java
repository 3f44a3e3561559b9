/*
 * Provider named "llamacpp" that registers a single NaruLlamaCppDirective instance when it is
 * constructed.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.registry.NaruDirectiveProviderBase;

public class NaruLlamaCppDirectiveProvider extends NaruDirectiveProviderBase {
    public NaruLlamaCppDirectiveProvider() {
        super("llamacpp");
        registerDirective(new NaruLlamaCppDirective());
    }
}
