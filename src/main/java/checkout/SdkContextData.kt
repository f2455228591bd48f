/*
 * Lets checkout code name SdkContextInfo as SdkContextData.
 */
package checkout

typealias SdkContextData = model.SdkContextInfo
