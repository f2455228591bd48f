/*
 * Enum of B2B payment modes, with PAY_PAGE its only constant.
 */
package com.phonepe.intent.sdk.api.models.transaction.paymentMode

enum class B2bPgPaymentModeType {
    PAY_PAGE
}
