package com.solvilix.lib.networkexperience

/**
 * What a config fetch means once its status, cohort header and body have been checked.
 */
sealed class NetworkConfigResponseInterpretation {
    /** A valid new config; message is its ETag and rawBody the validated response body. */
    class Modified private constructor(
        val config: NetworkExperienceConfig,
        rawBody: ByteArray,
        val message: String?,
        val cohort: NetworkCohort,
    ) : NetworkConfigResponseInterpretation() {
        private val body: ByteArray = rawBody.copyOf()
        val rawBody: ByteArray get() = body.copyOf()

        companion object {
            fun of(
                configuration: NetworkExperienceConfig,
                validatedResponseBody: ByteArray,
                etag: String?,
                cohort: NetworkCohort,
            ): Modified = Modified(configuration, validatedResponseBody, etag, cohort)
        }
    }

    class NotModified(val cohort: NetworkCohort) : NetworkConfigResponseInterpretation()
    class HttpFailure(val statusCode: Int) : NetworkConfigResponseInterpretation()

    /** A 200 whose body the parser rejected: fallbacks stay in use. */
    object Empty : NetworkConfigResponseInterpretation()

    /** Missing or unknown cohort, an oversized body or a 304 with a body. */
    object Unexpected : NetworkConfigResponseInterpretation()

    /** The request failed before an answer arrived. */
    object Timeout : NetworkConfigResponseInterpretation()
}
