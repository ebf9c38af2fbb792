package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.BeeFont.Companion.AF1
import com.zalvono.pssd.ui.BeeFont.Companion.BF1
import com.zalvono.pssd.ui.BeeFont.Companion.BF2
import com.zalvono.pssd.ui.BeeFont.Companion.LF6
import com.zalvono.pssd.ui.BeeFont.Companion.LF9
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.LightMode.Companion.C1
import com.zalvono.pssd.ui.LightMode.Companion.C11
import com.zalvono.pssd.ui.LightMode.Companion.C2
import com.zalvono.pssd.ui.LightMode.Companion.C20
import com.zalvono.pssd.ui.LightMode.Companion.C3
import com.zalvono.pssd.ui.LightMode.Companion.C7
import com.zalvono.pssd.ui.LightMode.Companion.C9
import com.zalvono.pssd.ui.common.CustomProgressBar

// Storage capability card of the home screen: the remaining, used and total space, the usage bar,
// and the health status with its warning link.
@Composable
fun StorageCapabilityCard(homeMainViewModel: HomeMainViewModel) {

    val configuration = LocalConfiguration.current

    // `collectAsState` recomposes the card each time `deviceInfo` emits. Every read of
    // `state.value` below uses the latest device info.
    val state = homeMainViewModel.deviceInfo.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
    ){
        Column {
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.pssd_remaining),
                    color = C1,
                    style = AF1,
                )
                // The weighted spacer takes all leftover width. This pins the label to the left
                // edge and the value to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = state.value.capability,
                    color = C1,
                    style = AF1,
                )
            }
            Column (
                modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
            ) {
                // The progress is passed as a whole percentage. The fraction from the view model
                // is scaled by 100 and then `toInt()` truncates it toward zero, so 0.257 draws as
                // 25 and 0.999 as 99.
                CustomProgressBar(
                    modifier = Modifier
                        .clip(RoundedCornerShape(100))
                        .height(6.dp),
                    width = configuration.screenWidthDp.dp - 12.dp,
                    color = C11.copy(alpha = 0.5f),
                    gradient = Brush.horizontalGradient(
                        colors = listOf(
                            C20,
                            C20,
                        )
                    ),
                    progress = (state.value.capabilityProgress * 100).toInt()
                )
            }
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            )
            {
                Text(
                    text = stringResource(R.string.storage_used_space, state.value.usedCapability),
                    color = C1,
                    style = LF9,
                    textAlign = TextAlign.Center,
                )
                // The spacer pushes the total to the right edge, opposite the used space.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.storage_total_space, state.value.totalCapability),
                    color = C1,
                    style = LF9,
                    textAlign = TextAlign.Center,
                )
            }
            // Each status draws the same label-and-divider row. Only the icon and wording differ.
            // `WARNING` also adds a tappable description line below the row. `NORMAL` and `GOOD`
            // share the same icon and differ only in text. `UNKNOWN` shows a loading text and no
            // icon.
            when (state.value.healthStatus) {
                DeviceHealthData.HealthStatus.UNKNOWN -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        // This is a thin vertical divider, 0.5dp wide and 12dp tall, between the
                        // label and the status. The row aligns children to Top, so the divider and
                        // the status items center themselves individually.
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = stringResource(R.string.loading),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }

                DeviceHealthData.HealthStatus.NORMAL -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_good),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_normal),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }

                DeviceHealthData.HealthStatus.WARNING -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_warning),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_warning),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                    // The tag here must match the tag in the `onClick` lookup below. If either
                    // string changes alone, taps on the link stop doing anything.
                    val annotatedString = buildAnnotatedString {
                        // The trailing space keeps the description from running into the
                        // underlined link text.
                        append(stringResource(R.string.pssd_health_warning_description) + " ")
                        pushStringAnnotation(
                            tag = "Learn more",
                            annotation = "https://link.example/healthwarning"
                        )
                        withStyle(
                            style = SpanStyle(
                                color = C1,
                                textDecoration = TextDecoration.Underline,
                                )
                        ) {
                            append(stringResource(R.string.learn_more))
                        }
                        // `pop()` closes the annotation opened by `pushStringAnnotation`, so only
                        // the underlined text is tappable.
                        pop()
                    }
                    // The offset is the tapped character index. Querying start = end = offset
                    // returns only the annotations that cover that character. A tap on the
                    // description text finds no annotation and does nothing, while a tap on the
                    // underlined part calls the view model. The annotation's value is not read.
                    ClickableText (
                        text = annotatedString,
                        modifier = Modifier.padding(top = 8.dp),
                        style = LF9,
                        onClick = { offset ->
                            annotatedString.getStringAnnotations(
                                tag = "Learn more",
                                start = offset,
                                end = offset
                            ).firstOrNull()?.let { annotation ->
                                homeMainViewModel.clickHealthWarring()
                            }
                        }
                    )
                }

                DeviceHealthData.HealthStatus.GOOD -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_good),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_good),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AccountCard(
    logOutDialogVisibility: MutableState<Boolean>,
) {
    val configuration = LocalConfiguration.current

    // The card has a fixed height of 85dp. The gradient runs from `C5` to `C3` across the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(85.dp)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        LightMode.C5,
                        LightMode.C3,
                    )
                )
            ),
    ) {
        // `matchParentSize` makes the row exactly the box's 85dp, so `CenterVertically` centers
        // the avatar, name and button within it.
        Row(
            modifier = Modifier
                .matchParentSize(),
            verticalAlignment = CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.ic_user),
                stringResource(R.string.str_loading),
                modifier = Modifier
                    .padding(start = 24.dp)
            )
            Spacer(modifier = Modifier.size(12.dp))
            Text(
                text = "Jordan",
                color = LightMode.C9,
                style = BF2
            )
            Spacer(modifier = Modifier.weight(1f))
            // The button only sets the shared flag to true. Whoever owns `logOutDialogVisibility`
            // shows the dialog and resets the flag.
            Button(
                onClick = {
                    logOutDialogVisibility.value = true
                },
                modifier = Modifier.padding(end = 15.dp),
                colors = ButtonColors(
                    contentColor = C2,
                    containerColor = C1,
                    disabledContentColor = C9,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(100.dp),
                border = BorderStroke(1.dp, C3)
            )
            {
                Text(stringResource(R.string.log_out))
            }
        }
    }
}

@Composable
fun ReversionCounterAlert(){
    // The column's padding is uneven: 6dp on the start, top and bottom, and 12dp on the end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LightMode.C22.copy(alpha = 0.4f))
            .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    )
    {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ){
            // The 24dp square icon is drawn over a `C1` fill that covers its full bounds.
            Image(
                painterResource(id = R.drawable.ic_status_warning),
                "",
                modifier = Modifier
                    .width(24.dp)
                    .height(24.dp)
                    .background(C1)
            )
            // Padding on an empty spacer adds the value on both sides. Here 2dp each way leaves a
            // 4dp gap between icon and text.
            Spacer(modifier = Modifier.padding(2.dp))
            Text(
                text = stringResource(R.string.reversion_counter_error),
                modifier = Modifier.padding(end = 24.dp),
                color = LightMode.C1,
                style = BeeFont.LF9,
            )
        }
        // 4dp of padding on each side gives an 8dp vertical gap between the message row and the
        // button row.
        Spacer(modifier = Modifier.padding(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ){
            Button(
                onClick = {},
                colors = ButtonColors(
                    contentColor = LightMode.C1,
                    containerColor = LightMode.C1.copy(alpha = 0f),
                    disabledContentColor = LightMode.C1,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, color = LightMode.C1),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.pssd_doc_contactus),
                    color = LightMode.C1,
                    style = BeeFont.LF9,
                )
            }
        }
    }
}

@Composable
fun MaintenanceAlert(){
    // This has the same layout as `ReversionCounterAlert`. Only the message string differs.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LightMode.C22.copy(alpha = 0.4f))
            .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    )
    {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ){
            Image(
                painterResource(id = R.drawable.ic_status_warning),
                "",
                modifier = Modifier
                    .width(24.dp)
                    .height(24.dp)
                    .background(C1)
            )
            Spacer(modifier = Modifier.padding(2.dp))
            Text(
                text = stringResource(R.string.maintenance),
                modifier = Modifier.padding(end = 24.dp),
                color = LightMode.C1,
                style = BeeFont.LF9,
            )
        }
        Spacer(modifier = Modifier.padding(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ){
            Button(
                onClick = {},
                colors = ButtonColors(
                    contentColor = LightMode.C1,
                    containerColor = LightMode.C1.copy(alpha = 0f),
                    disabledContentColor = LightMode.C1,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, color = LightMode.C1),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.pssd_doc_contactus),
                    color = LightMode.C1,
                    style = BeeFont.LF9,
                )
            }
        }
    }
}

@Composable
fun TrialVersionCard(
    trialVersionAlertVisible: MutableState<Boolean>,
    trialVersionAlertText: MutableState<String>,
) {
    // The height is fixed at 56dp. The inner `Box` and `Row` fill it, so the row's vertical
    // centering works against those 56dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LightMode.C11.copy(alpha = 0.1f))
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.drawable.ic_status_warning_color),
                    stringResource(R.string.str_loading),
                    modifier = Modifier.padding(start = 8.dp)
                )
                Spacer(modifier = Modifier.size(8.dp))
                // The version label and the expired label stack in a column beside the icon.
                Column {
                    Text(
                        stringResource(R.string.str_version),
                        color = C11,
                        style = LF6
                    )
                    Text(
                        stringResource(R.string.expired),
                        color = C11,
                        style = LF6
                    )
                }
                // The weighted spacer pushes the button to the end edge, after the icon and
                // labels.
                Spacer(modifier = Modifier.weight(1f))
                // Each tap opens the alert and clears its text, so no leftover text from an
                // earlier use carries over. The caller owns both states.
                Button(
                    onClick = {
                        trialVersionAlertVisible.value = true
                        trialVersionAlertText.value = ""
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    colors = ButtonColors(
                        contentColor = C1,
                        containerColor = Color.Transparent,
                        disabledContentColor = C1,
                        disabledContainerColor = Color.Transparent,
                    ),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, C11),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.more),
                        color = C11,
                        style = BF1
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0x00000000)
@Composable
fun TrialVersionCardPreview() {
}
