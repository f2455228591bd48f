/*
 * Lets callers name EventImpl as Event, including factory lookups.
 */
package model

typealias Event = EventImpl
