/*
 * Pairs a sorting type with a direction; the private constructor forces creation through generate,
 * and default lazily builds the rule from SortingType.Default and SortingDirection.default.
 */
package com.zalvono.pssd.model

/**
 * @param type: like name, mtime, etc...
 * @param dir: sort direction
 */
data class SortingRule private constructor(val type: SortingType,
                                           val dir: SortingDirection) {

    companion object {
        @JvmStatic
        fun generate(type: SortingType, dir: SortingDirection): SortingRule {
            return SortingRule(type, dir)
        }

        /**
         * Computed once, on first access.
         */
        val default: SortingRule by lazy {
            SortingRule.generate(SortingType.Default, SortingDirection.default)
        }
    }

    override fun toString(): String {
        return "${type}, $dir"
    }
}
