/*
 * Holds a commit's outcome: request and storage id lists, a limit and a feedback context id, built
 * through Factory.create.
 */
package com.solvilix.lib.networkexperience

import java.util.ArrayList
import java.util.Collections

class CommitResult private constructor(
  promotedRequestIds: List<String>,
  promotionStorageIds: List<String>,
  bindingStorageIds: List<String>,
  val limit: Int,
  val feedbackContextId: String,
) {
  /**
   * Each list is copied and then wrapped read-only, so later changes to the caller's list do not
   * show here and holders cannot modify these.
   */
  private val promotedRequestIds: List<String> =
    Collections.unmodifiableList(ArrayList(promotedRequestIds))
  val promotionStorageIds: List<String> =
    Collections.unmodifiableList(ArrayList(promotionStorageIds))
  val bindingStorageIds: List<String> =
    Collections.unmodifiableList(ArrayList(bindingStorageIds))
  companion object Factory {
    fun create(promotedRequestIds: List<String>, promotionStorageIds: List<String>, bindingStorageIds: List<String>, limit: Int, feedbackContextId: String): CommitResult = CommitResult(promotedRequestIds, promotionStorageIds, bindingStorageIds, limit, feedbackContextId)
  }
}
