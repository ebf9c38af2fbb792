/*
 * Defines a closed set of image size singletons, each pairing a size number with a name string, so
 * callers pick one object and read both.
 */
package com.zalvono.pssd.model

interface ImageSize {
    val size: Int
    val sizeName: String

    object Small : ImageSize {
        override val sizeName = "small"
        override val size = 120
    }

    object SmallMedium : ImageSize {
        override val sizeName = "small-medium"
        override val size = 240
    }

    object Medium : ImageSize {
        override val sizeName = "medium"
        override val size = 320
    }

    object Big : ImageSize {
        override val sizeName = "big"
        override val size = 480
    }

    object Large : ImageSize {
        override val sizeName = "large"
        override val size = 640
    }

    object XLarge : ImageSize {
        override val sizeName = "xlarge"
        override val size = 1280
    }

    object Original : ImageSize {
        override val sizeName = "origin"
        /**
         * Original alone has size -1, so check for Original before doing arithmetic on size.
         */
        override val size: Int = -1
    }
}
