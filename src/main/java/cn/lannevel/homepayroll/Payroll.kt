/*
 * Holds one pay calculation's day counts and amounts, and derives the total due from them.
 */
package cn.lannevel.homepayroll

import java.math.BigDecimal

/** 应付工资及相关指标。 */
data class Payroll(
    val baseDays: Int,
    val extraDays: Int,
    val workedDays: Int,
    val restDays: Int,
    val paidRestDays: Int,
    val premiumDays: Int,
    val dailyPay: BigDecimal,
    val basePay: BigDecimal,
    val extraPay: BigDecimal,
    val premiumPay: BigDecimal
) {
    /**
     * Sum of the three pays, not rounded here.
     */
    val total: BigDecimal
        get() = basePay + extraPay + premiumPay
}
