package z1

import y1.h_2

/**
 * Implementation of [h_2.c_2] that takes a [h_2.b_2] and creates a [d_2] from its values.
 */
class f_2 : h_2.c_2 {
    /**
     * The five configuration fields are passed by position, a through e, so their order must match
     * the d_2 constructor.
     */
    override fun a(configuration: h_2.b_2):
            h_2 =
        d_2(configuration.a, configuration.b,
            configuration.c, configuration.d, configuration.e)
}
