package request.dsl

import Cf.c_2
import Df.b_2
import Df.d_2
import Df.g_2

/**
 * block runs with b_2 as receiver; j is called before k(null).
 */
fun c_2.configure(block: b_2.() -> Unit) {

    j(g_2(d_2.a(block)))
    k(null)
}
