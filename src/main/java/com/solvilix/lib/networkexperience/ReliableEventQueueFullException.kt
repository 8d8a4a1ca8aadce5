package com.solvilix.lib.networkexperience

/** Thrown when an append would pass the queue's byte, count or shared disk limits. */
class ReliableEventQueueFullException : IllegalStateException("reliable event queue is full")
