package net.obnevex.naru.api.model;

/**
 * Description of one model offered by a provider; quantization, size, parameterSize and format
 * are null/0 when unknown.
 */
public record NaruModelInfo(String provider, String model, NaruModelCapabilities capabilities,
                            String quantization, long sizeBytes, String parameterSize, String format) {

    public NaruModelInfo(String provider, String model, NaruModelCapabilities capabilities) {
        this(provider, model, capabilities, null, 0, null, null);
    }
}
