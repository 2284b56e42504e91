package com.evterio.comm.feature.updates

/** Checkbox change handler: adds the contact to the selected set when checked, removes it
 *  otherwise. */
internal class ContactCheckedChange(
  private val contact: com.evterio.comm.domain.model.InRangeContact,
  private val selected: androidx.compose.runtime.MutableState<Set<String>>,
) : (Boolean) -> Unit {
  /**
   * Goes by the reported value, not current membership. Repeating the same value leaves the set
   * unchanged.
   */
  override fun invoke(checked: Boolean) {
    selected.value = if (checked) selected.value + contact.id else selected.value - contact.id
  }
}
