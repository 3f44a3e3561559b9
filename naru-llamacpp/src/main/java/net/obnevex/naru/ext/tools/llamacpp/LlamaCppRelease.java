/*
 * Holds the tag and download coordinates of one llama.cpp release asset, plus an optional CUDA
 * runtime asset; every field is final and set once in the constructor.
 */
package net.obnevex.naru.ext.tools.llamacpp;

/**
 * A llama.cpp release asset, with an optional CUDA runtime asset.
 * Immutable value object.
 */
public class LlamaCppRelease {
    private final String tag;
    private final String assetName;
    private final String assetUrl;
    /**
     * The cudart name and URL may be null when no CUDA runtime asset accompanies the release;
     * toString checks only the name.
     */
    private final String cudartAssetName;
    private final String cudartAssetUrl;

    public LlamaCppRelease(String tag, String assetName, String assetUrl, String cudartAssetName, String cudartAssetUrl) {
        this.tag = tag;
        this.assetName = assetName;
        this.assetUrl = assetUrl;
        this.cudartAssetName = cudartAssetName;
        this.cudartAssetUrl = cudartAssetUrl;
    }

    public String getTag() { return tag; }
    public String getAssetName() { return assetName; }
    public String getAssetUrl() { return assetUrl; }
    public String getCudartAssetName() { return cudartAssetName; }
    public String getCudartAssetUrl() { return cudartAssetUrl; }

    @Override
    public String toString() {
        // For tag "b1", asset "x.zip" and no cudart name this yields "LlamaCppRelease{b1 ->
        // x.zip}"; with cudart "c.zip" it appends " + c.zip" before the brace.
        return "LlamaCppRelease{" + tag + " -> " + assetName
                + (cudartAssetName != null ? " + " + cudartAssetName : "") + "}";
    }
}
