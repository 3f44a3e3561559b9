package net.obnevex.naru.api.model;

/**
 * The model selected for a task: provider id plus model id.
 */
public record NaruModelConfig(String provider, String model) {

    /**
     * "provider:model", or the model alone when there is no provider.
     */
    public String toText() {
        return new NaruModelKey(provider, model).toString();
    }
}
