/*
 * Shortens a string to a pixel width by keeping whole character groups from both ends and joining
 * them with an ellipsis. getMiddleEllipsisText subtracts the ellipsis width from maxWidth. It then
 * keeps picking the side that is behind, measures the next char there with the MultiParagraph and,
 * if that fits, takes the next group from charSplitIndexList. The cursors and width totals are
 * never reset, so a second call resumes where the first stopped.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.text.MultiParagraph

/**
 * Helper class to calculate and get the middle ellipsis text (See below example).
 * Text: "This is a long text"
 * MiddleEllipsisText: "This is…text"
 * "…" is the ellipsis symbol
 */
internal class MiddleEllipsisHelper(
    private val text: String,
    private val multiParagraph: MultiParagraph,
    private val maxWidth: Int,
    private val actionButtonsWidthDelta: Int,
    private val ellipsisText: String,
    private val ellipsisCharCount: Int,
    private val charSplitIndexList: List<Int>
) {
    /**
     * Next text index to read from the front and from the back; each moves by one per char read.
     */
    private var leftPointIndex = 0
    private var rightPointIndex = text.lastIndex
    /**
     * Cursors into charSplitIndexList, which holds the cumulative end offset of each group; they
     * move only when a group is accepted.
     */
    private var leftCharSplitIndex = 0
    private var rightCharSplitIndex = charSplitIndexList.lastIndex
    /**
     * Sums of the char widths read from each side, including chars of a group that checkToAddText
     * later drops.
     */
    private var leftTextWidth = 0f
    private var rightTextWidth = 0f
    /**
     * Chars of accepted groups only; these are what composeMiddleEllipsisText joins.
     */
    private val leftTextChars = ArrayList<Char>()
    private val rightTextChars = ArrayList<Char>()

    fun getMiddleEllipsisText(): String {
        val remainingWidth = getRemainingWidth()

        // At most, it will handle for charSplitIndexList.size times.
        // The loop stops as soon as all points are handled, nothing more fits,
        // or collecting the next group of chars fails.
        run loop@{
            repeat(charSplitIndexList.size) {
                if (isAllPointsHandled()) return@loop

                when (val handleType = getHandleType(remainingWidth)) {
                    HandleType.LeftSide, HandleType.RightSide -> {
                        // Any exception while reading a group ends the loop and keeps what was
                        // accepted so far.
                        val textCharsToAdd = runCatching {
                            getTextCharsToAdd(handleType)
                        }.getOrElse {
                            return@loop
                        }
                        checkToAddText(handleType, remainingWidth, textCharsToAdd)
                    }
                    HandleType.None -> return@loop
                }
            }
        }

        return composeMiddleEllipsisText()
    }

    private fun getRemainingWidth(): Float {
        // The box at the index just past the text is taken as one ellipsis char, so the
        // MultiParagraph must hold a char there; e.g. maxWidth 200, width 12 and ellipsisCharCount
        // 1 leave 188.
        val ellipsisCharWidth = multiParagraph.getBoundingBox(text.lastIndex + 1).width
        return maxWidth - (ellipsisCharWidth * ellipsisCharCount)
    }

    private fun isAllPointsHandled(): Boolean {
        // True once the two cursors meet or cross.
        return leftPointIndex >= rightPointIndex
    }

    private fun getHandleType(remainingWidth: Float): HandleType {
        // The left side is handled while leftTextWidth <= rightTextWidth + actionButtonsWidthDelta,
        // otherwise the right side is handled.
        val shouldHandleLeft = leftTextWidth <= rightTextWidth + actionButtonsWidthDelta
        // Only the next single char on the chosen side is measured, not its whole group, so a
        // wider group can still pass this check.
        val textWidthToAddToLeft = getWidthOfTextToAdd(shouldHandleLeft)
        // E.g. with delta 20, left 50 and right 40, 50 <= 60 picks the left side; if the total is
        // 90, the char is 15 and remainingWidth is 100, the result is None.
        return if (shouldHandleLeft &&
            getTextWidth() + textWidthToAddToLeft <= remainingWidth
        ) {
            HandleType.LeftSide
        } else if (!shouldHandleLeft &&
            getTextWidth() + textWidthToAddToLeft <= remainingWidth
        ) {
            HandleType.RightSide
        } else {
            HandleType.None
        }
    }

    private fun getWidthOfTextToAdd(shouldHandleLeft: Boolean): Float {
        return if (shouldHandleLeft) {
            multiParagraph.getBoundingBox(leftPointIndex).width
        } else {
            multiParagraph.getBoundingBox(rightPointIndex).width
        }
    }

    private fun getTextCharsToAdd(handleType: HandleType): List<Char> {
        val textCharsToAdd = ArrayList<Char>()
        val codePointCountOfTextToAdd = getCodePointCountOfTextToAdd(handleType)
        repeat(codePointCountOfTextToAdd) {
            // Widths and point indices advance here, before checkToAddText decides whether the
            // group is kept.
            when (handleType) {
                HandleType.LeftSide -> {
                    textCharsToAdd.add(text[leftPointIndex])
                    val width = multiParagraph.getBoundingBox(leftPointIndex).width
                    leftTextWidth += width
                    leftPointIndex++
                }

                HandleType.RightSide -> {
                    // Inserting at 0 while walking backwards keeps the group in text order:
                    // reading text[3] and then text[2] yields text[2], text[3].
                    textCharsToAdd.add(0, text[rightPointIndex])
                    val width = multiParagraph.getBoundingBox(rightPointIndex).width
                    rightTextWidth += width
                    rightPointIndex--
                }

                else -> {}
            }
        }
        return textCharsToAdd
    }

    private fun getTextWidth(): Float {
        return leftTextWidth + rightTextWidth
    }

    private fun getCodePointCountOfTextToAdd(handleType: HandleType): Int {
        val codePointCountOfTextToAdd = when (handleType) {
            HandleType.LeftSide -> {
                // The first group starts at index 0, so its end offset is its length.
                if (leftCharSplitIndex == 0) charSplitIndexList[leftCharSplitIndex]
                else charSplitIndexList[leftCharSplitIndex] - charSplitIndexList[leftCharSplitIndex - 1]
            }

            HandleType.RightSide -> {
                // With list [1,2,4], the right cursor starts at 2 and takes 4 - 2 = 2 chars. At
                // cursor 0 this reads index -1 and throws, which stops the caller's loop.
                charSplitIndexList[rightCharSplitIndex] - charSplitIndexList[rightCharSplitIndex - 1]
            }

            else -> 0
        }
        return codePointCountOfTextToAdd
    }

    private fun checkToAddText(handleType: HandleType, remainingWidth: Float, textChars: List<Char>) {
        // The total already includes the new group. Over the limit, its chars are dropped and the
        // split cursor stays, but the widths and point indices keep their advance.
        if (getTextWidth() > remainingWidth) return

        when (handleType) {
            HandleType.LeftSide -> {
                leftTextChars.addAll(textChars)
                ++leftCharSplitIndex
            }
            HandleType.RightSide -> {
                // Prepended so the chars from the right side stay in text order across groups.
                rightTextChars.addAll(0, textChars)
                --rightCharSplitIndex
            }
            else -> {}
        }
    }

    private fun composeMiddleEllipsisText(): String {
        val leftText = leftTextChars.joinToString(separator = "")
        val rightText = rightTextChars.joinToString(separator = "")
        // If no group was accepted, the result is just ellipsisText.
        return leftText + ellipsisText + rightText
    }

    /**
     * None ends the loop; the other two values name the side to grow.
     */
    private enum class HandleType {
        LeftSide,
        RightSide,
        None
    }
}
