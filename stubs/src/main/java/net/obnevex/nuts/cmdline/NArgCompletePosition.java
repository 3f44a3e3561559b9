// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.cmdline;

/** Where completion is asked: index of the word being completed, its typed length and the caret offset. */
public record NArgCompletePosition(int wordIndex, int tokenLength, int caretPos) {
    public static NArgCompletePosition of(int wordIndex, int tokenLength, int caretPos) {
        return new NArgCompletePosition(wordIndex, tokenLength, caretPos);
    }
}
