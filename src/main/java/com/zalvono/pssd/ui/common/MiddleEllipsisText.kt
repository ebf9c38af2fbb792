package com.zalvono.pssd.ui.common

import android.icu.text.BreakIterator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import kotlin.math.abs

/**
 * A composable that displays text with a middle ellipsis when the text is too long to fit on one line.
 *
 * The middle part of the text is replaced with ellipsis, so both the beginning and the end stay visible,
 * which is useful for displaying file paths or other text where both the beginning and end need to be visible.
 *
 * This is implemented using basic [Text] composable, it basically looks same comparing to [Text].
 */
@Composable
fun MiddleEllipsisText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    softWrap: Boolean = true,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
    ellipsisChar: Char = '.',
    ellipsisCharCount: Int = 3,
    leftActionButtonsWidth: Int = 0,
    rightActionButtonsWidth: Int = 0
) {
    // early return for empty text (don't need calculation)
    if (text.isEmpty()) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            fontStyle = fontStyle,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
            softWrap = softWrap,
            onTextLayout = onTextLayout,
            style = style
        )
        return
    }

    val multiParagraphState = remember {
        mutableStateOf<MultiParagraph?>(null)
    }
    val ellipsisText = ellipsisChar.toString().repeat(ellipsisCharCount)
    // Not remembered, so this runs on every recomposition, even when the text is unchanged.
    val charSplitIndexList = getCharSplitIndexList(text)

    // Delta of X for drawing text.
    // This comes from the width difference between the left and right action buttons.
    val xDeltaState = remember { mutableIntStateOf(0) }

    SubcomposeLayout(modifier) { constraints ->

        // Measure the whole text without constraints
        val calculateMeasurables = subcompose("MiddleEllipsisText_calculate") {

            // The text is measured with one ellipsis char appended.
            val textWillBeDraw = "$text$ellipsisChar"

            Text(
                text = textWillBeDraw,
                color = color,
                fontSize = fontSize,
                fontStyle = fontStyle,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
                textDecoration = textDecoration,
                textAlign = textAlign,
                lineHeight = lineHeight,
                softWrap = softWrap,
                onTextLayout = { textLayoutResult ->
                    multiParagraphState.value = textLayoutResult.multiParagraph
                },
                style = style,
            )
        }
        // Constraints() has no width limit, so this width is the full one-line text plus one
        // ellipsis char.
        calculateMeasurables[0].measure(Constraints())

        // multiParagraph might not be ready here, skip drawing.
        if (multiParagraphState.value == null) {
            // onTextLayout fills this state during the measure above. Reading the state here makes
            // the layout measure again once it is set; until then it takes no space.
            return@SubcomposeLayout layout(width = 0, height = 0) { }
        }

        // Apply text and draw
        val applyMeasurables = subcompose("MiddleEllipsisText_apply") {
            // Keyed on text, ellipsisText, max width and button widths, so the cached string and
            // the delta set inside are recomputed when any of them change.
            val textWillBeDraw = remember(
                text,
                ellipsisText,
                constraints.maxWidth,
                leftActionButtonsWidth,
                rightActionButtonsWidth
            ) {
                val multiParagraph = multiParagraphState.value!!
                val maxTextWidth = constraints.maxWidth
                // The measured width includes the ellipsis character appended to the text.
                val ellipsizeTextWidth = multiParagraph.width
                // Space left for text. With maxWidth 300, left 40 and right 60, this is 200.
                val textWidth = maxTextWidth - leftActionButtonsWidth - rightActionButtonsWidth
                // The measured width includes one extra ellipsis char, so text that fits only
                // without that char still gets ellipsized.
                val shouldApplyEllipsis = ellipsizeTextWidth > textWidth

                // Compute delta X
                computeXDelta(
                    xDeltaState = xDeltaState,
                    measuredTextWidth = ellipsizeTextWidth.toInt(),
                    maxTextWidth = textWidth,
                    leftActionButtonsWidth = leftActionButtonsWidth,
                    rightActionButtonsWidth = rightActionButtonsWidth
                )

                if (shouldApplyEllipsis) {
                    // The width difference passed here is signed: positive when the right buttons
                    // are wider.
                    val ellipsisDrawPlan = MiddleEllipsisHelper(
                        text = text,
                        multiParagraph = multiParagraph,
                        maxWidth = textWidth,
                        actionButtonsWidthDelta = rightActionButtonsWidth - leftActionButtonsWidth,
                        ellipsisText = ellipsisText,
                        ellipsisCharCount = ellipsisCharCount,
                        charSplitIndexList = charSplitIndexList
                    )
                    ellipsisDrawPlan.getMiddleEllipsisText()
                } else {
                    // Text doesn't need to ellipsis, just draw it.
                    text
                }
            }

            // maxLines is 1 so the shortened result never wraps to a second line.
            Text(
                text = textWillBeDraw,
                color = color,
                fontSize = fontSize,
                fontStyle = fontStyle,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
                textDecoration = textDecoration,
                textAlign = textAlign,
                lineHeight = lineHeight,
                softWrap = softWrap,
                maxLines = 1,
                onTextLayout = onTextLayout,
                style = style
            )
        }
        val applyPlaceable = applyMeasurables[0].measure(constraints)

        layout(
            width = applyPlaceable.width,
            height = applyPlaceable.height
        ) {
            // Shifted by the delta from computeXDelta, which may be negative.
            applyPlaceable.place(xDeltaState.intValue, 0)
        }
    }
}

/**
 * Split by character.
 *
 * @return Indexes of character end.
 */
private fun getCharSplitIndexList(text: String): List<Int> {

    // Character boundaries are grapheme clusters, so a cut never splits a surrogate pair or a
    // combining sequence.
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(text)

    val resultList = mutableListOf<Int>()
    while (true) {
        val nextIndex = boundary.next()
        if (nextIndex == BreakIterator.DONE) {
            break
        }
        // Holds the end offset of each cluster, never 0, and the last entry is text.length. "ab"
        // gives [1, 2]; "e" plus a combining accent, then "x", gives [2, 3].
        resultList.add(boundary.current())
    }

    return resultList
}

/**
 * Compute delta of X to draw in align center.
 */
private fun computeXDelta(
    xDeltaState: MutableIntState,
    measuredTextWidth: Int,
    maxTextWidth: Int,
    leftActionButtonsWidth: Int,
    rightActionButtonsWidth: Int
) {
    // Example: left 40, right 60, maxTextWidth 200. That gives diff 20, physical 180 and left
    // smaller.
    val actionButtonsDiffWidth = abs(leftActionButtonsWidth - rightActionButtonsWidth)
    val physicalTextWidth = maxTextWidth - actionButtonsDiffWidth
    val isLeftActionButtonsSmaller = leftActionButtonsWidth < rightActionButtonsWidth

    xDeltaState.intValue = when {
        // Measured 150 gives 0. A width equal to physicalTextWidth lands here, not in the
        // inclusive range below.
        measuredTextWidth <= physicalTextWidth ->
            // it is where it should be. skip.
            0
        // Measured 190 gives (180 - 190) / 2 = -5. Integer division truncates toward zero, so -15
        // / 2 is -7.
        measuredTextWidth in physicalTextWidth..maxTextWidth ->
            // displaying pos is maybe not be center, do additional calculation to find the center.
            (physicalTextWidth - measuredTextWidth) / 2 * if (isLeftActionButtonsSmaller) 1 else -1
        else ->
            // should display to some weird position. find the most centered position.
            (physicalTextWidth - maxTextWidth) / 2 * if (isLeftActionButtonsSmaller) 1 else -1
    }
}
