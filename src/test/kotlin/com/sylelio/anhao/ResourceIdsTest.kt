/*
 * Compares each field of every nested class of the committed R with the same-named field of the
 * aapt-built R, naming type and field on a mismatch.
 */
package com.sylelio.anhao

import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceIdsTest {
    @Test
    fun committedIdsEqualTheIdsAaptGave() {
        for (type in R::class.java.declaredClasses) {
            val built = Class.forName("com.sylelio.anhao.aapt.R\$${type.simpleName}")
            for (f in type.declaredFields) {
                assertEquals("${type.simpleName}.${f.name}", built.getField(f.name).getInt(null), f.getInt(null))
            }
        }
    }
}
