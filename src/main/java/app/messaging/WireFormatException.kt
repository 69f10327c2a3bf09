package app.messaging

/** A frame sequence that cannot be read as a message. */
class WireFormatException(
    message: String,
) : RuntimeException(message)
