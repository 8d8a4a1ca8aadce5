/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.solvilix.lib.networkexperience

class CacheLock
