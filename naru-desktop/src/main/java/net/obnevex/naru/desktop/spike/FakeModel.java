package net.obnevex.naru.desktop.spike;

import java.util.concurrent.atomic.AtomicInteger;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruChunkKind;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruStreamChunk;
import net.obnevex.naru.api.model.NaruStreamHandler;
import net.obnevex.naru.api.model.NaruThinkingExtraction;

/**
 * A model provider "fake" serving "fake-model" that streams generated text as its {@link Profile}
 * says, without any network. Used by the spikes and the stream load of EndToEndSmoke.
 */
public class FakeModel {

    private static final String PROVIDER = "fake";

    /**
     * {@code chunks} pieces of {@code chunkChars} chars, {@code gapMillis} apart; with
     * {@code thinkingThenAnswer} each piece goes out twice, as thinking then as answer; then
     * {@code tailDelayMs} before the call returns.
     */
    public record Profile(int chunks, int chunkChars, long gapMillis, boolean thinkingThenAnswer, long tailDelayMs) {

        /** {@code chunks} answer pieces back to back. */
        public static Profile burst(int chunks) {
            return new Profile(chunks, 32, 0, false, 0);
        }

        /** A large volume (about 3 MB) with no pause. */
        public static Profile flood() {
            return new Profile(20000, 80, 0, true, 0);
        }

        /** A paced turn like a local model's: thinking then answer, about 4 s. */
        public static Profile slowTurn() {
            return new Profile(120, 24, 15, true, 250);
        }
    }

    private record Chunk(NaruChunkKind kind, String text, int index, String provider,
                         NaruThinkingExtraction extraction, boolean complete) implements NaruStreamChunk {
    }

    private final Profile profile;
    private final AtomicInteger streamCalls = new AtomicInteger();

    public FakeModel(Profile profile) {
        this.profile = profile;
    }

    public Profile profile() {
        return profile;
    }

    /** How many times the engine called the protocol. */
    public int streamCalls() {
        return streamCalls.get();
    }

    public NaruModelProvider provider() {
        return new NaruModelProvider() {
            @Override
            public String name() {
                return PROVIDER;
            }

            @Override
            public NaruModelProtocol createProtocol(NaruModelConfig model, NaruSession session) {
                return (request, handler) -> stream(handler);
            }

            @Override
            public boolean isLocal(NaruSession session) {
                return true;
            }
        };
    }

    private NaruModelResponse stream(NaruStreamHandler handler) {
        streamCalls.incrementAndGet();
        StringBuilder thinking = new StringBuilder();
        StringBuilder answer = new StringBuilder();
        int index = 0;
        for (int i = 0; i < profile.chunks() && !stopped(handler); i++) {
            String text = piece(i);
            if (profile.thinkingThenAnswer()) {
                thinking.append(text);
                emit(handler, NaruChunkKind.THINKING, text, index++);
                if (!pause(profile.gapMillis()) || stopped(handler)) {
                    break;
                }
            }
            answer.append(text);
            emit(handler, NaruChunkKind.ANSWER, text, index++);
            if (!pause(profile.gapMillis())) {
                break;
            }
        }
        pause(profile.tailDelayMs());
        return new NaruModelResponse(answer.toString(), thinking.isEmpty() ? null : thinking.toString(),
                null, 1, index, 0, 0);
    }

    private void emit(NaruStreamHandler handler, NaruChunkKind kind, String text, int index) {
        if (handler != null) {
            handler.onChunk(new Chunk(kind, text, index, PROVIDER,
                    kind == NaruChunkKind.THINKING ? NaruThinkingExtraction.NATIVE_FIELD : null, false));
        }
    }

    /** Chunk i: its number, then letters up to chunkChars, ending in a space or a newline. */
    private String piece(int i) {
        StringBuilder sb = new StringBuilder(profile.chunkChars());
        sb.append(i);
        while (sb.length() < profile.chunkChars() - 1) {
            sb.append((char) ('a' + sb.length() % 26));
        }
        sb.append(i % 8 == 7 ? '\n' : ' ');
        return sb.toString();
    }

    private static boolean stopped(NaruStreamHandler handler) {
        return Thread.currentThread().isInterrupted() || handler != null && handler.isCancelled();
    }

    /** Sleeps; false when interrupted (the flag is kept set). */
    private static boolean pause(long ms) {
        if (ms <= 0) {
            return !Thread.currentThread().isInterrupted();
        }
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
