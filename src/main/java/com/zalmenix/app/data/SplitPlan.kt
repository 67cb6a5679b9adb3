package com.zalmenix.app.data

/** Splits a total among members by weight, with optional fixed amounts. */
object SplitPlan {
    data class Share(val included: Boolean = true, val weight: Int = 1, val fixedFen: Long? = null)

    /**
     * null for excluded shares; fixed shares get fixedFen; the rest of the total is split by weight among
     * the included non-fixed shares in whole fen, summing exactly (largest remainder). A negative rest
     * counts as 0; when every weight is 0 the rest is split evenly. Never throws.
     */
    fun amounts(totalFen: Long, shares: List<Share>): List<Long?> {
        val result = MutableList<Long?>(shares.size) { i ->
            val s = shares[i]
            if (!s.included) null else s.fixedFen?.coerceAtLeast(0L)
        }
        val flexible = shares.indices.filter { shares[it].included && shares[it].fixedFen == null }
        if (flexible.isEmpty()) return result
        val rest = (totalFen - result.sumOf { it ?: 0L }).coerceAtLeast(0L)
        val allZero = flexible.all { shares[it].weight <= 0 }
        val weights = flexible.associateWith { if (allZero) 1L else shares[it].weight.coerceAtLeast(0).toLong() }
        val sumW = weights.values.sum()
        var given = 0L
        val remainders = ArrayList<Pair<Int, Long>>()
        for (i in flexible) {
            val w = weights.getValue(i)
            val base = rest / sumW * w + (rest % sumW) * w / sumW
            result[i] = base
            given += base
            remainders.add(i to ((rest % sumW) * w % sumW))
        }
        var left = rest - given
        for ((i, _) in remainders.sortedWith(compareByDescending<Pair<Int, Long>> { it.second }.thenBy { it.first })) {
            if (left <= 0) break
            if (weights.getValue(i) == 0L) continue
            result[i] = result[i]!! + 1
            left--
        }
        return result
    }
}
