/*
 * Enumerates exactly two roles, User and Assistant, with no other values.
 */
package com.evterio.comm.feature.chat

enum class ChatAiRole { User, Assistant }
