package net.obnevex.naru.api.context;

/** Output of a context compaction ({@link NaruContextCompactor#compact}). */
public class NaruCompactionResult {
}
