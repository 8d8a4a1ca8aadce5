/*
 * Marker interface with no members, implemented by NetworkIngestCall.
 */
package com.solvilix.lib.networkexperience

interface NetworkIngestHandle
