/*
 * Pairs each payment method or card brand with a drawable icon. card_brand holds a display name
 * for card entries.
 */
package com.ss.common.backend.api

import com.ss.R

/**
 * card_brand defaults to an empty string, which CREDITS, DEFAULT, PAY_PAL and GOOGLE keep.
 */
enum class PaymentBrandType(val iconRes: Int, val card_brand: String=""){
    CREDITS(R.drawable.ic_gold_snap),
    DEFAULT(R.drawable.ic_credit_card),
    PAY_PAL(R.drawable.ic_paypal),
    GOOGLE(R.drawable.ic_google_play_icon),
    DEFAULT_CARD(R.drawable.ic_card_generic, "Unknown"),
    VISA(R.drawable.ic_card_visa, "Visa"),
    MASTER_CARD(R.drawable.ic_card_mastercard, "MasterCard"),
    DISCOVER(R.drawable.ic_card_discover, "Discover"),
    AMERICAN_EXPRESS(R.drawable.ic_card_amex, "American Express"),
    JCB(R.drawable.ic_card_jcb, "JCB"),
    DINERS_CLUB(R.drawable.ic_card_diners, "Diners Club"),
    UNIONPAY(R.drawable.ic_card_unionpay, "UnionPay"),
}
