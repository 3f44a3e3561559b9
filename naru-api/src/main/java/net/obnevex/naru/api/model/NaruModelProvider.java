package net.obnevex.naru.api.model;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;

/**
 * A model backend (llamacpp, ollama...), found by name in the session registry.
 */
public interface NaruModelProvider {

    /** Provider id, the first part of "provider:model". */
    String name();

    /** The protocol that calls model.model() for this session. */
    NaruModelProtocol createProtocol(NaruModelConfig model, NaruSession session);

    /** Whether the model runs on this host; the default follows NaruModelFilter's naming rule. */
    default boolean isLocal(NaruSession session) {
        return NaruModelFilter.isConventionallyLocal(name());
    }

    /** Whether the backend answers now. */
    default boolean isAvailable(NaruSession session) {
        return true;
    }

    /** Model ids this provider can serve. */
    default List<String> findModelIds(NaruSession session) {
        return List.of();
    }

    default NaruModelInfo getModelInfo(String model, NaruModelCapabilities capabilities, NaruSession session) {
        return new NaruModelInfo(name(), model, capabilities);
    }

    default boolean isSupportedInstallModel() {
        return false;
    }

    /** Downloads the model; only when isSupportedInstallModel(). */
    default void installModel(NaruModelKey model, NaruSession session) {
        throw new UnsupportedOperationException("install not supported by " + name());
    }

    default boolean isSupportedUninstallModel() {
        return false;
    }

    /** Deletes the model; only when isSupportedUninstallModel(). */
    default void uninstallModel(NaruModelKey model, NaruSession session) {
        throw new UnsupportedOperationException("uninstall not supported by " + name());
    }

    default boolean isSupportedPsModel() {
        return false;
    }

    /** Models currently loaded; only when isSupportedPsModel(). */
    default List<NaruModelPsResult> psModel(NaruSession session) {
        throw new UnsupportedOperationException("ps not supported by " + name());
    }
}
