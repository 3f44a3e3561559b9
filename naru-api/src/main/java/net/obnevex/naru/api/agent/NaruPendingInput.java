/*
 * One outstanding input request: owning task id, request id and prompt.
 */
package net.obnevex.naru.api.agent;

public record NaruPendingInput(long taskId, String requestId, String prompt) {
}
