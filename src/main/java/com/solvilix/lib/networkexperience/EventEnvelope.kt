/*
 * Carries an event's shared identity and context; its init block throws IllegalArgumentException
 * when the event id, app info or a token field is malformed.
 */
package com.solvilix.lib.networkexperience

class EventEnvelope(
  val eventId: String,
  val app: AppInfo,
  val device: DeviceInfo2,
  val configVersion: String,
  val requestId: String,
  val logicalRequestId: String,
  val sampling: SampleDecision,
) {
  private companion object {
    /**
     * Matches a hyphenated 8-4-4-4-12 hex id in either letter case.
     */
    private val EVENT_ID_PATTERN = Regex(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )
    /**
     * Accepts 1 to 128 letters, digits, dots, underscores, colons or hyphens, so an empty value or
     * one of 129 characters fails.
     */
    private val TOKEN_PATTERN = Regex("^[A-Za-z0-9._:-]{1,128}$")
  }

  init {
    require(EVENT_ID_PATTERN.matches(eventId)) { "eventId does not satisfy Contract v1" }
    require(app.isValid()) { "app context does not satisfy Contract v1" }
    require(TOKEN_PATTERN.matches(configVersion)) { "configVersion does not satisfy Contract v1" }
    require(TOKEN_PATTERN.matches(requestId)) { "requestId does not satisfy Contract v1" }
    require(TOKEN_PATTERN.matches(logicalRequestId)) { "logicalRequestId does not satisfy Contract v1" }
  }
}
