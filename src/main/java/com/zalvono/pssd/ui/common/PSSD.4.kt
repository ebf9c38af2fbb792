package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine

// Draws a clickable row with a selection icon and a title, and a divider and
// extra customer-folder block with the subtitle when the row is checked.
@Composable
fun RadioTitleSubTitleCustomerBlock(
    title: String = "",
    subTitle: String,
    titleColor: Color = LightMode.C1,
    subTitleColor: Color = LightMode.C2,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The whole column is the click target, so tapping the expanded customer-folder block also
    // calls onClick, not just the top row.
    Column(
        modifier = Modifier.clickable {
            onClick()
        }
    ) {
        // Top customized Item
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
        ) {
            // Title
            Column(
                modifier = Modifier
                    .weight(1f)
                    .align(alignment = Alignment.CenterVertically)
                    .padding(start = 16.dp)
            ) {
                Text(
                    text = stringResource(id = R.string.destination_type_customize),
                    color = titleColor,
                    style = BeeFont.LF6
                )
                // No SubTitle
            }
            // Icon
            val defaultIcon: Int
            // Icon tracks checked on each recomposition; the caller owns the state and flips it in
            // onClick.
            if (checked)
                defaultIcon = R.drawable.bt_choose
            else
                defaultIcon = R.drawable.bt_check_all_off
            Image(
                modifier = Modifier
                    .size(24.dp)
                    .align(alignment = Alignment.CenterVertically),
                painter = painterResource(id = defaultIcon),
                contentDescription = stringResource(R.string.str_null),
            )
            // Right margin after the icon; the sub block repeats 24dp plus 28dp so both rows line
            // up.
            Spacer(
                modifier = Modifier.width(28.dp)
            )
        }

        // Sub Customized Item
        if(checked){
            // Only drawn while checked; the 16dp start inset lines it up with the text, not the
            // row edge.
            DividerLine(
                modifier = Modifier.padding(start = 16.dp)
            )
            Box(
                modifier = Modifier.wrapContentHeight()
            ) {
                Row(
                ) {
                    // Title and SubTitle
                    Column(
                        modifier = Modifier
                            .padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
                            .weight(1f)
                    ) {
                        Text(
                            text = stringResource(id = R.string.destination_customize_folder),
                            color = titleColor,
                            style = BeeFont.LF6
                        )
                        // Capped at two lines with an ellipsis so a long folder path cannot grow
                        // the block without limit.
                        Text(
                            text = subTitle,
                            color = subTitleColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = BeeFont.LF8
                        )
                    }
                    // Placeholder keeping the same width as the icon above
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .align(alignment = Alignment.CenterVertically)
                    )
                    // Must match the 28dp spacer in the top row; together with the 24dp box it
                    // keeps this text column ending at the same x as the title above.
                    Spacer(
                        modifier = Modifier.width(28.dp)
                    )
                }
            }
        }
    }
}
