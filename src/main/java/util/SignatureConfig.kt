/*
 * Empty class with no members or state.
 */
package util

class SignatureConfig
