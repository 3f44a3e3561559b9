/*
 * Tool that can finish a call with extra input, plus a marker constant signalling that it is
 * waiting for input.
 */
package net.obnevex.naru.api.registry;

import net.obnevex.naru.api.model.NaruToolCall;

public interface NaruInteractiveTool extends NaruTool {

    String WAITING_FOR_INPUT = "__NARU_WAITING_FOR_INPUT__";

    String complete(NaruToolCall call, String input);
}
