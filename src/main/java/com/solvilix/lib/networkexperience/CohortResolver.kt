/*
 * Turns the result of a network config fetch into an interpretation the caller acts on. An HTTP
 * response is split by status code: 200 and 304 both need the lastModified value to name exactly
 * one NetworkCohort, and 200 also needs a body that RemoteConfigParser accepts against the bundled
 * catalog. Any other status becomes HttpFailure carrying that code.
 */
package com.solvilix.lib.networkexperience

internal object CohortResolver {
    fun resolve(result: NetworkConfigFetchResult, bundledCatalog: HostRuleMatcher): NetworkConfigResponseInterpretation {
        return when (result) {
            is NetworkConfigFetchResult.Response -> resolveHttpResponse(result, bundledCatalog)
            NetworkConfigFetchResult.NotModified -> NetworkConfigResponseInterpretation.Timeout
            NetworkConfigFetchResult.Unavailable -> NetworkConfigResponseInterpretation.Unexpected
        }
    }

    private fun resolveHttpResponse(
        response: NetworkConfigFetchResult.Response,
        bundledCatalog: HostRuleMatcher,
    ): NetworkConfigResponseInterpretation {
        return when (response.statusCode) {
            200 -> resolveBody(response, bundledCatalog)
            304 -> resolveNotModified(response)
            else -> NetworkConfigResponseInterpretation.HttpFailure(response.statusCode)
        }
    }

    private fun resolveBody(
        response: NetworkConfigFetchResult.Response,
        bundledCatalog: HostRuleMatcher,
    ): NetworkConfigResponseInterpretation {
        val cohort = findCohort(response.lastModified)
        // The cohort is checked before parsing, so a response without exactly one matching cohort
        // is reported as Unexpected and its body is never parsed.
        val cohortValue = cohort ?: return NetworkConfigResponseInterpretation.Unexpected
        // A body the parser rejects with IllegalArgumentException yields Empty instead of
        // throwing; other exception types are not caught here.
        val configuration = try {
            RemoteConfigParser.parse(response.body, bundledCatalog)
        } catch (e: IllegalArgumentException) {
            return NetworkConfigResponseInterpretation.Empty
        }
        // The raw body is passed along with the parsed configuration, the etag and the cohort.
        return NetworkConfigResponseInterpretation.Modified.of(
            configuration = configuration,
            validatedResponseBody = response.body,
            etag = response.etag,
            cohort = cohortValue,
        )
    }

    private fun resolveNotModified(response: NetworkConfigFetchResult.Response): NetworkConfigResponseInterpretation {
        val cohort = findCohort(response.lastModified)
        val cohortValue = cohort ?: return NetworkConfigResponseInterpretation.Unexpected
        // A 304 that carries any body content is treated as Unexpected, even when its cohort is
        // valid.
        if (response.body.isNotEmpty()) return NetworkConfigResponseInterpretation.Unexpected
        return NetworkConfigResponseInterpretation.NotModified(cohortValue)
    }

    // Returns the single cohort with this wire value, or null when none or several match.
    private fun findCohort(value: String?): NetworkCohort? {
        var first: NetworkCohort? = null
        var found = false
        for (candidate in NetworkCohort.values()) {
            if (candidate.wireValue == value) {
                if (found) return null
                first = candidate
                found = true
            }
        }
        return if (found) first else null
    }
}
