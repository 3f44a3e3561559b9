/*
 * Sends one chat request to an OpenAI-compatible server and turns its reply into a
 * NaruModelResponse. chat builds the JSON body with body and POSTs it. It then feeds each JSON
 * event to a Reply: every SSE data line, or the whole body when the response is not an event
 * stream. Reply accumulates answer text, reasoning text, tool-call fragments and usage, and
 * forwards each non-empty text delta to the handler as a chunk. Once reading ends, chat assembles
 * the tool calls from the collected fragments. Each call builds its own HttpClient.
 */
package net.obnevex.naru.ext.models.openai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obnevex.naru.api.model.NaruChunkKind;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelCapabilities;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruStreamChunk;
import net.obnevex.naru.api.model.NaruStreamHandler;
import net.obnevex.naru.api.model.NaruThinkingExtraction;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalStateException;

/**
 * OpenAI chat-completions protocol: POST {@code <baseUrl>/<chatPath>} with the messages and tools,
 * read the streamed (SSE) deltas of content, reasoning_content and tool calls, and the usage.
 * A plain JSON reply (server without streaming) is read as well.
 */
public class NaruModelProtocolOpenAICompat implements NaruModelProtocol {

    private final NaruModelConfig model;
    private final String providerName;
    private final String chatPath;
    private final NaruModelCapabilities capabilities;
    private final String baseUrl;
    private final boolean local;
    private final NDuration readTimeout;

    public NaruModelProtocolOpenAICompat(NaruModelProvider provider, NaruModelConfig model, String providerName,
                                         String chatPath, NaruModelCapabilities capabilities, String baseUrl,
                                         boolean local, NDuration readTimeout) {
        this.model = model;
        this.providerName = providerName;
        this.chatPath = chatPath;
        this.capabilities = capabilities;
        this.baseUrl = baseUrl;
        this.local = local;
        this.readTimeout = readTimeout;
    }

    @Override
    public NaruModelResponse chat(NaruModelRequest request, NaruStreamHandler handler) {
        String url = baseUrl + "/" + chatPath.replaceAll("^/+", "");
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(NElementWriter.ofJson().formatPlain(body(request))));
        // Without a read timeout the request waits for the response with no limit.
        if (readTimeout != null) {
            rb.timeout(Duration.ofMillis(readTimeout.toMillis()));
        }
        HttpResponse<InputStream> resp;
        try {
            // The connect timeout is 10 seconds for a local server and 30 seconds otherwise.
            resp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(local ? 10 : 30)).build()
                    .send(rb.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new NIllegalStateException(NMsg.ofC("%s: cannot reach %s: %s", providerName, url, e.toString()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared before turning the interruption into
            // an exception.
            Thread.currentThread().interrupt();
            throw new NIllegalStateException(NMsg.ofC("%s: call interrupted", providerName));
        }
        Reply r = new Reply(handler);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
            // On a non-2xx status the whole error body goes into the exception message;
            // try-with-resources still closes the stream.
            if (resp.statusCode() / 100 != 2) {
                throw new NIllegalStateException(NMsg.ofC("%s: HTTP %s from %s: %s", providerName, resp.statusCode(), url,
                        String.join("\n", in.lines().toList())));
            }
            // A response that is not an event stream is parsed as a single JSON object whose
            // choices carry a full message instead of deltas.
            if (!resp.headers().firstValue("Content-Type").orElse("").contains("event-stream")) {
                r.accept(String.join("\n", in.lines().toList()));
            } else {
                // Stops early when the thread is interrupted or the handler cancels; the partial
                // reply collected so far is still returned.
                for (String line; !r.cancelled() && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // Blank lines, comments and event or id fields carry no payload.
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    String data = line.substring(5).trim();
                    // [DONE] ends the stream; anything after it is not read.
                    if (data.equals("[DONE]")) {
                        break;
                    }
                    r.accept(data);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(providerName + ": " + url + ": " + e, e);
        }
        List<NaruToolCall> calls = new ArrayList<>();
        // The TreeMap yields calls in ascending stream index.
        for (String[] c : r.calls.values()) {
            NElement args;
            try {
                // Argument fragments are joined before parsing; blank or unparsable arguments
                // become an empty object.
                args = NBlankable.isBlank(c[2]) ? NObjectElementBuilder.of().build() : NElementReader.ofJson().read(c[2]);
            } catch (RuntimeException e) {
                args = NObjectElementBuilder.of().build();
            }
            // A call without an id is named by its position, so the third such call becomes
            // call_2.
            calls.add(NaruToolCall.of(NObjectElementBuilder.of().set("id", c[0] != null ? c[0] : "call_" + calls.size()).set("name", c[1])
                    .set("arguments", args).build()));
        }
        // Content is null only when it is empty and tool calls exist. The uncached count is filled
        // only when some tokens were cached: 100 prompt and 60 cached give 40, while 0 cached
        // gives 0, not 100.
        return new NaruModelResponse(r.content.length() == 0 && !calls.isEmpty() ? null : r.content.toString(),
                r.thinking.length() == 0 ? null : r.thinking.toString(), calls,
                r.promptTokens, r.completionTokens, r.cachedTokens,
                r.cachedTokens > 0 ? r.promptTokens - r.cachedTokens : 0);
    }

    private NElement body(NaruModelRequest request) {
        NObjectElementBuilder b = NObjectElementBuilder.of().set("model", model.model());
        NArrayElementBuilder msgs = NArrayElementBuilder.of();
        for (NaruMessage m : request.messages()) {
            NObjectElementBuilder o = NObjectElementBuilder.of()
                    .set("role", m.getRole() == null ? NaruMessage.USER : m.getRole())
                    .set("content", m.getContent());
            if (!m.getToolCalls().isEmpty()) {
                NArrayElementBuilder calls = NArrayElementBuilder.of();
                for (NaruToolCall c : m.getToolCalls()) {
                    // The OpenAI format expects function.arguments as a JSON string, so the
                    // argument object is serialised to text.
                    NElement args = c.toElement().asObject().get().get("arguments").get();
                    calls.add(NObjectElementBuilder.of().set("id", c.getId()).set("type", "function")
                            .set("function", NObjectElementBuilder.of().set("name", c.getName())
                                    .set("arguments", NElementWriter.ofJson().formatPlain(args)).build())
                            .build());
                }
                o.set("tool_calls", calls.build());
            }
            // Links a tool-result message to the call it answers.
            if (m.getToolCallId() != null) {
                o.set("tool_call_id", m.getToolCallId());
            }
            msgs.add(o.build());
        }
        b.set("messages", msgs.build());
        // Tools are left out entirely when the model does not support them or the request has
        // none.
        if (capabilities.supportsTools() && !request.tools().isEmpty()) {
            NArrayElementBuilder tools = NArrayElementBuilder.of();
            for (NaruToolDefinition t : request.tools()) {
                tools.add(t.toElement());
            }
            b.set("tools", tools.build());
        }
        // include_usage asks the server for a usage event at the end of the stream.
        return b.set("stream", true)
                .set("stream_options", NObjectElementBuilder.of().set("include_usage", true).build())
                .build();
    }

    /** Accumulates one reply from its JSON events (deltas, or a whole message). */
    private class Reply {
        final NaruStreamHandler handler;
        final StringBuilder content = new StringBuilder();
        final StringBuilder thinking = new StringBuilder();
        /**
         * Keyed by tool-call index; each value holds the id, the name and the argument text
         * appended so far.
         */
        final Map<Long, String[]> calls = new TreeMap<>();
        long promptTokens;
        long completionTokens;
        long cachedTokens;
        /**
         * One running chunk index shared by thinking and answer chunks.
         */
        int index;

        Reply(NaruStreamHandler handler) {
            this.handler = handler;
        }

        boolean cancelled() {
            return Thread.currentThread().isInterrupted() || (handler != null && handler.isCancelled());
        }

        void accept(String json) {
            // A JSON value that is not an object is ignored.
            NObjectElement o = NElementReader.ofJson().read(json).asObject().orNull();
            if (o == null) {
                return;
            }
            // An error event becomes an exception carrying error.message, or the whole element
            // when there is no message.
            o.get("error").ifPresent(err -> {
                throw new NIllegalStateException(NMsg.ofC("%s: %s", providerName,
                        err.isAnyObject() ? err.asObject().get().getStringValue("message").orElse(err.toString()) : err.toString()));
            });
            // Each usage event replaces the counts, so the last one wins; missing fields count as
            // 0.
            o.get("usage").flatMap(NElement::asObject).ifPresent(u -> {
                promptTokens = u.getLongValue("prompt_tokens").orElse(0L);
                completionTokens = u.getLongValue("completion_tokens").orElse(0L);
                cachedTokens = u.get("prompt_tokens_details").flatMap(NElement::asObject)
                        .flatMap(d -> d.getLongValue("cached_tokens")).orElse(0L);
            });
            NArrayElement choices = o.getArray("choices").orNull();
            if (choices == null) {
                return;
            }
            for (NElement ch : choices) {
                NObjectElement c = ch.asObject().orNull();
                // Streamed events carry delta, the plain JSON reply carries message.
                NElement de = c == null ? null : c.get("delta").orElse(c.get("message").orNull());
                NObjectElement d = de == null ? null : de.asObject().orNull();
                if (d == null) {
                    continue;
                }
                d.getStringValue("reasoning_content").ifPresent(t -> emit(NaruChunkKind.THINKING, thinking, t));
                d.getStringValue("content").ifPresent(t -> emit(NaruChunkKind.ANSWER, content, t));
                NArrayElement tcs = d.getArray("tool_calls").orNull();
                if (tcs != null) {
                    for (NElement te : tcs) {
                        NObjectElement t = te.asObject().orNull();
                        if (t == null) {
                            continue;
                        }
                        // A fragment without an index takes the current number of calls as its
                        // key, so with two calls collected it opens a slot at 2.
                        String[] call = calls.computeIfAbsent(t.getLongValue("index").orElse((long) calls.size()),
                                k -> new String[]{null, null, ""});
                        // The id and name are overwritten by later fragments, while arguments are
                        // appended.
                        t.getStringValue("id").ifPresent(v -> call[0] = v);
                        t.get("function").flatMap(NElement::asObject).ifPresent(f -> {
                            f.getStringValue("name").ifPresent(v -> call[1] = v);
                            f.getStringValue("arguments").ifPresent(v -> call[2] += v);
                        });
                    }
                }
            }
        }

        void emit(NaruChunkKind kind, StringBuilder sb, String text) {
            // Empty deltas are dropped, so no empty chunk is emitted and the index has no gaps.
            if (text.isEmpty()) {
                return;
            }
            sb.append(text);
            if (handler != null) {
                // Reasoning text is tagged as extracted from the native field; the complete flag
                // is never set here.
                handler.onChunk(new Chunk(kind, text, index++, providerName, kind == NaruChunkKind.THINKING ? NaruThinkingExtraction.NATIVE_FIELD : null, false));
            }
        }
    }

    private record Chunk(NaruChunkKind kind, String text, int index, String provider,
                         NaruThinkingExtraction extraction, boolean complete) implements NaruStreamChunk {
    }
}
