/*
 * Names the kinds of value a JSON response body can take, plus invalid.
 */
package com.evterio.comm.data.remote

enum class SupabaseJsonShape {
    OBJECT,
    ARRAY,
    SCALAR,
    NULL,
    INVALID,
}
