package net.obnevex.naru.api.context;

/** Input of a context compaction ({@link NaruContextCompactor#compact}). */
public class NaruCompactionRequest {
}
