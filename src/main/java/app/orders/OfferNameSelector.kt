/*
 * Maps an OfferEntity to its name as a function value whose CharSequence result fits a
 * joinToString transform.
 */
package app.orders

class OfferNameSelector :
    (com.quabevel.bingwanext.data.local.entity.OfferEntity) -> CharSequence {
    override fun invoke(it: com.quabevel.bingwanext.data.local.entity.OfferEntity): CharSequence =
        it.name
}
