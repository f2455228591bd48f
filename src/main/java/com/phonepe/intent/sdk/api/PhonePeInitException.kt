package com.phonepe.intent.sdk.api

/** Thrown when the SDK is used before its ObjectFactory is set. */
class PhonePeInitException : Exception("SDK is not initialised")
