package com.evterio.comm.feature.updates

// Content type used for every privacy row: always null.
internal data object StoryPrivacyContentType : Function1<Any?, Any?> { override fun invoke(item: Any?) = null }
