package com.norralor.horizon.model

/**
 * A failure that keeps the original [error] (also set as the cause, so the trace keeps
 * chaining) together with a readable [detail] message.
 */
class DetailedError(val error: Throwable, val detail: String) : Exception(detail, error)
