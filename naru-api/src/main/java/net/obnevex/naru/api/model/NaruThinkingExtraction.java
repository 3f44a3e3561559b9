/*
 * Names the two ways thinking content may be extracted from model output.
 */
package net.obnevex.naru.api.model;

public enum NaruThinkingExtraction {

    NATIVE_FIELD,

    TAG_DELIMITED

}
