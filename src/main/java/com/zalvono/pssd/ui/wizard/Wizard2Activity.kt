/*
 * Shows the second onboarding screen, which asks the user to scan a QR code and offers a
 * three-page help dialog. Wizard2Activity builds the Compose tree and hands it a Wizard2Contract
 * whose two methods both end in the camera permission request. When PermissionUtil accepts the
 * result, the QR scanner activity starts; otherwise the shared PermissionNoticeDialogHelper is
 * told to show its notice, which Wizard2UI renders through PermissionNoticeDialog. Wizard2UI also
 * owns a remembered openDialog flag: the "learn more" text sets it and Wizard2Dialog clears it.
 * Wizard2Dialog pages through ContentInPager for pages 0 to 2.
 */
package com.zalvono.pssd.ui.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.rememberPagerState
import com.zalvono.pssd.R
import com.zalvono.pssd.old.pair.QRCodeScannerActivity
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.PermissionNoticeDialog
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.theme.BeeTheme
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.StringUtil
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.launch

class Wizard2Activity : BaseBeeDriveActivity() {
    companion object {
        /**
         * Starts the activity with a plain explicit intent and no extras, using the caller's
         * context as given; by the Android rule, a caller that is not an activity would need
         * FLAG_ACTIVITY_NEW_TASK, and this method does not add it.
         */
        fun openActivity(context: Context) {
            val intent = Intent(context, Wizard2Activity::class.java)
            context.startActivity(intent)
        }
    }

    // Permission Dialog
    private val permissionDialogHelper by lazy {
        // Created on first use, which is either the setContent call in onCreate or the permission
        // callback. The lambda captures this activity and calls Utils.openAppPermissionSetting
        // with it; when that lambda runs is decided by the helper.
        PermissionNoticeDialogHelper(
            PermissionUtil.cameraPermissions,
            R.string.permission_request,
            R.string.permission_need_camera
        ) {
            Utils.openAppPermissionSetting(this)
        }
    }
    /**
     * Registered in a property initializer, so it exists before the activity reaches STARTED, as
     * the Activity Result API requires. The callback receives a map from permission name to
     * granted flag.
     */
    internal val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Handle permission results
        if (PermissionUtil.areAllGranted(permissions)) {
            // Runs when PermissionUtil.areAllGranted accepts the result map. If the permissions
            // were already granted earlier, the launcher reports them as granted without a prompt,
            // so a tap goes straight to the scanner.
            QRCodeScannerActivity.startActivity(this)
        } else {
            // We should show system dialog or the app setting alert!!
            val showSystemPermissionDialog = PermissionUtil.shouldShowSystemDialog(
                this,
                permissionDialogHelper.permissions
            )
            // The helper receives the inverse of shouldShowSystemDialog. It gets true exactly when
            // PermissionUtil says the system prompt should not be relied on; how the notice uses
            // that flag is up to the helper.
            with(permissionDialogHelper) {
                showPermissionNoticeDialog(!showSystemPermissionDialog)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decor, so the Compose
        // content can draw under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContent {
            Wizard2UI(
                object : Wizard2Contract {
                    override fun goToNext() {
                        checkCameraPermission()
                    }

                    override fun checkCameraPermission() {
                        // Requests the same PermissionUtil.cameraPermissions list the helper was
                        // built with, so the callback's rationale check looks at exactly the
                        // permissions just requested.
                        cameraPermissionLauncher.launch(PermissionUtil.cameraPermissions)
                    }
                },
                permissionDialogHelper
            )
        }
    }
}

@Preview
@Composable
fun Wizard2UIPreview() {
    // Renders the screen with a contract whose methods do nothing and a helper with an empty
    // settings callback, so taps in the preview start no navigation or permission request.
    Wizard2UI(object : Wizard2Contract {
        override fun checkCameraPermission() {

        }

        override fun goToNext() {

        }
    }, PermissionNoticeDialogHelper(PermissionUtil.cameraPermissions, R.string.permission_request, R.string.permission_need_camera) {})
}

@Composable
fun Wizard2UI(wizard2Contract: Wizard2Contract, permissionDialogHelper: PermissionNoticeDialogHelper) {
    BeeTheme(false) {
        // Drives the help dialog: the learn-more text sets it to true, and Wizard2Dialog sets it
        // back to false on dismiss or OK. remember keeps it across recompositions but not across
        // activity recreation.
        val openDialog = remember { mutableStateOf(false) }

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Spans the width, and its height is bounded by the full-size Surface, which is what
            // lets the weighted Spacer below take the leftover height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 60.dp, end = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.wizard_02),
                    contentDescription = stringResource(R.string.str_null),
                    modifier = Modifier.size(272.dp)
                )

                Text(
                    text = stringResource(R.string.welcome_pair_with_link_drive),
                    color = LightMode.C1,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center,
                    style = BeeFont.LF3
                )

                Text(
                    text = stringResource(R.string.welcome_start_sharing_description),
                    modifier = Modifier.padding(top = 12.dp),
                    color = LightMode.C1,
                    textAlign = TextAlign.Center,
                    style = BeeFont.LF6
                )

                Text(
                    text = stringResource(R.string.recommend_pairing_with_wifi),
                    modifier = Modifier.padding(top = 16.dp),
                    color = LightMode.C1,
                    textAlign = TextAlign.Center,
                    style = BeeFont.LF6
                )

                // Takes all vertical space left after the image and texts, pushing the scan button
                // and the learn-more box to the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))

                val shape = RoundedCornerShape(10.dp)
                // Calls goToNext, which starts the camera permission request. The permission
                // result then decides whether the scanner opens or the notice is shown.
                Button(
                    onClick = {
                        wizard2Contract.goToNext()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    shape = shape
                ) {
                    Text(
                        text = stringResource(id = R.string.welcome_scan_qrcode),
                        color = LightMode.C4,
                        style = BeeFont.LF7
                    )
                }

                // The fixed 112 dp height reserves space under the button; the link text is pinned
                // to the top of this box.
                Box(
                    modifier = Modifier
                        .height(112.dp)
                        .wrapContentWidth(),
                ) {
                    // padding comes before clickable in the chain, so the 24 dp gap above the
                    // words lies outside the tap target and only the text area sets openDialog.
                    Text(
                        text = stringResource(R.string.welcome_learn_more_about_connecting),
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .heightIn(min = 16.dp)
                            .padding(top = 24.dp)
                            .clickable {
                                openDialog.value = true
                            },
                        color = LightMode.C2,
                        style = BeeFont.LF9
                    )
                }

            }
        }

        // Composed after the Surface so it draws on top. Whether it shows depends on the helper
        // passed in, which is the same instance the activity's permission callback updates.
        PermissionNoticeDialog(permissionDialogHelper)

        // Renders nothing while openDialog is false.
        Wizard2Dialog(openDialog)
    }
}

@Preview()
@Composable
fun Wizard2DialogPreview() {
    // Supplies a hand-written MutableState whose value starts true, so the dialog branch renders
    // in the preview.
    Wizard2Dialog(object : MutableState<Boolean> {
        override var value: Boolean = true

        override fun component1(): Boolean = false

        override fun component2(): (Boolean) -> Unit = {}
    })
}

@OptIn(ExperimentalPagerApi::class)
@Composable
fun Wizard2Dialog(openDialog: MutableState<Boolean>) {
    // The dialog and its pager state exist only while openDialog is true. When it turns false the
    // branch leaves composition, so the remembered pager state is dropped and the next opening
    // starts again on page 0.
    when {
        openDialog.value -> {
            // The half-transparent white Surface only wraps the Dialog call; the Dialog itself is
            // shown in its own window.
            Surface(
                modifier = Modifier.wrapContentHeight(),
                color = Color.White.copy(alpha = 0.5f)
            ) {
                // By Dialog's default properties, a back press or a tap outside the dialog clears
                // openDialog, the same as the OK button on the last page.
                Dialog(onDismissRequest = { openDialog.value = false }) {
                    // A height of 544 dp with 32 dp of top and bottom padding leaves 480 dp for
                    // content. RoundedCornerShape(8) takes an integer percentage, so the corners
                    // are 8 percent of the clipped area's shorter side.
                    Box(
                        modifier = Modifier
                            .height(544.dp)
                            .padding(
                                top = 32.dp,
                                bottom = 32.dp
                            )
                            .clip(
                                RoundedCornerShape(8)
                            )
                            .background(LightMode.C4)
                    ) {

                        // The scope is tied to this composition, so a running page animation is
                        // cancelled if the dialog closes.
                        val scope = rememberCoroutineScope()
                        val state = rememberPagerState()

                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {

                            // Three pages, matching the three cases ContentInPager draws. The
                            // pager and the indicator share state, so the dots follow swipes and
                            // button taps alike.
                            HorizontalPager(
                                count = 3,
                                modifier = Modifier.wrapContentHeight(),
                                state = state,
                            ) { page ->
                                ContentInPager(page)
                            }

                            Row(
                                modifier = Modifier
                                    .height(144.dp)
                                    .padding(
                                        start = 24.dp,
                                        end = 24.dp,
                                        bottom = 24.dp
                                    ),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {

                                // Reads the same PagerState as the pager, so its dots track the
                                // current page without extra wiring.
                                HorizontalPagerIndicator(
                                    pagerState = state,
                                    modifier = Modifier.padding(16.dp),
                                    activeColor = LightMode.C20,
                                    inactiveColor = LightMode.C11
                                )

                                Spacer(
                                    modifier = Modifier.weight(1f)
                                )

                                // Pages 0 and 1 show the round next button, and page 2 shows OK
                                // instead. Openers can therefore close the dialog only from the
                                // last page or by dismissing it.
                                when (state.currentPage) {
                                    0, 1 -> {
                                        IconButton(
                                            onClick = {
                                                // Move on to the next page
                                                scope.launch {
                                                    if (state.currentPage < state.pageCount) {
                                                        // Moves one page right with animation. For example,
                                                        // going from page 1 to page 2 makes the when above
                                                        // switch to the OK button.
                                                        state.animateScrollToPage(state.currentPage + 1)
                                                    }
                                                }
                                            },
                                            modifier = Modifier
                                                .size(44.dp)
                                                .clip(CircleShape)
                                                .background(LightMode.C20)
                                                .align(Alignment.CenterVertically),
                                        ) {
                                            Icon(
                                                painter = painterResource(id = R.drawable.bt_next),
                                                contentDescription = stringResource(id = R.string.str_null),
                                                tint = LightMode.C4
                                            )
                                        }
                                    }

                                    else -> {
                                        val shape = RoundedCornerShape(10.dp)
                                        // Clears openDialog, which removes the whole dialog branch
                                        // on the next recomposition.
                                        Button(
                                            onClick = {
                                                openDialog.value = false
                                            },
                                            modifier = Modifier.align(Alignment.CenterVertically),
                                            shape = shape
                                        ) {
                                            Text(text = stringResource(id = R.string.common_ok))
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one help page in a 400 dp high box: an image and a centred text, both chosen by page.
 * Pages 0, 1 and 2 map to wizard_03, wizard_04 and wizard_05, paired with the plug, install and
 * open-mobile-page strings; any other page draws an empty column.
 */
@Composable
fun ContentInPager(page: Int) {
    Box(
        modifier = Modifier.height(400.dp)
    ) {
        Column(
            modifier = Modifier.align(
                Alignment.TopCenter
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            when (page) {
                0, 1, 2 -> {
                    // The padding sits inside the 272 dp size, so the image itself gets 232 dp of
                    // width (272 − 20 − 20) and 256 dp of height (272 − 16). Page 0 falls to the
                    // else branch and gets wizard_03.
                    Image(
                        painter = painterResource(
                            id = when (page) {
                                1 -> R.drawable.wizard_04
                                2 -> R.drawable.wizard_05
                                else -> R.drawable.wizard_03
                            }
                        ),
                        contentDescription = stringResource(R.string.str_null),
                        modifier = Modifier
                            .height(272.dp)
                            .width(272.dp)
                            .padding(
                                start = 20.dp,
                                top = 16.dp,
                                end = 20.dp
                            )
                    )

                    // The chosen string is passed through StringUtil.parseSimpleBoldHtmlTag, and
                    // its result is what the Text shows.
                    Text(
                        text = StringUtil.parseSimpleBoldHtmlTag((when (page) {
                            0 -> stringResource(R.string.wizard_find_qr_code__plug_link_drive)
                            1 -> stringResource(R.string.wizard_find_qr_code__install_link_drive)
                            2 -> stringResource(R.string.wizard_find_qr_code__open_mobile_page)
                            else -> ""
                        })),
                        modifier = Modifier.width(264.dp),
                        color = LightMode.C1,
                        textAlign = TextAlign.Center,
                        style = BeeFont.LF6
                    )
                }

                else -> {

                }
            }
        }
    }
}
