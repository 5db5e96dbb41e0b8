package app.pricing

/**
 * The fee the online shop adds to a product's price. No fee schedule is part of the app, so no
 * fee is added.
 */
object FeeCalculator {
    fun feeCentsForProduct(priceCents: Long): Long = 0L
}
