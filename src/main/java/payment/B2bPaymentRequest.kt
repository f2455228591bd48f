package payment

/** A B2B payment: the caller's token, its mode name and the mode's JSON object. */
class B2bPaymentRequest(val authToken: String, val paymentMode: String, val paymentModeJson: String)
