/*
 * Lets network and util code call ObjectFactory SdkContext.
 */
package core

typealias SdkContext = app.events.ObjectFactory
