package model

import checkout.JsonObjectFactory

/** The body of an event ingestion request. */
class EventWrapper : JsonObjectFactory()
