package com.evterio.comm.feature.updates

/** Row click handler: removes the contact from the selected set if it is checked, otherwise
 *  adds it. */
internal class ToggleContactOnClick(
  private val checked: Boolean,
  private val contact: com.evterio.comm.domain.model.InRangeContact,
  private val selected: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
  override fun invoke() {
    // `checked` is fixed when the handler is built, so the toggle acts on that snapshot, not on
    // current membership.
    selected.value = if (checked) selected.value - contact.id else selected.value + contact.id
  }
}
