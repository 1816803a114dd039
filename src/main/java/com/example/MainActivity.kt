/*
 * Starts the StartApp ad SDK, then hosts the whole Compose UI around one activity-scoped
 * AppViewModel that every screen receives. The UI picks exactly one of three states below a
 * network banner: a forced update screen, a sign-in screen, or a modal drawer wrapping a NavHost.
 * The drawer's entries are built from a list of routes that must match the NavHost's composable
 * routes. An entry whose route is in the restricted set is sent to verification instead whenever
 * the view model reports verification is required. Drawer opening and closing are suspend calls,
 * so they run in a composition-scoped coroutine.
 */
package com.example

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.ui.screens.AdminPanelGuideScreen
import com.example.ui.screens.AdminPanelScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.BonusScreen
import com.example.ui.screens.FeedbackScreen
import com.example.ui.screens.ForceUpdateScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MicroTasksScreen
import com.example.ui.screens.MyReferralsScreen
import com.example.ui.screens.NoticeScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.StartTaskScreen
import com.example.ui.screens.SupportScreen
import com.example.ui.screens.TopUserScreen
import com.example.ui.screens.VerificationScreen
import com.example.ui.screens.WithdrawScreen
import com.example.ui.screens.WorkVideoScreen
import com.example.util.PersistentNetworkBanner
import com.example.viewmodel.AppViewModel
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import kotlinx.coroutines.launch

/**
 * Single activity: SDK setup runs in onCreate before any content is set, and all navigation
 * happens inside the Compose tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)
        StartAppAd.disableSplash()
        // Test ads follow BuildConfig.DEBUG, so debug builds request test ads and release builds
        // do not.
        StartAppSDK.setTestAdsEnabled(BuildConfig.DEBUG)

        // Lets content draw behind the system bars; it is called before setContent so the first
        // frame already uses edge-to-edge layout.
        enableEdgeToEdge()
        setContent {
            // viewModel() called here resolves against the activity as ViewModelStoreOwner, so one
            // instance outlives recomposition and configuration changes and is shared by all
            // screens.
            MultiLinkVisitApp(viewModel())
        }
    }
}

@Composable
fun MultiLinkVisitApp(viewModel: AppViewModel) {
    // Kept for the Toast shown from the drawer's click handler, which runs outside composition.
    val context = androidx.compose.ui.platform.LocalContext.current
    val navController = rememberNavController()
    // Starts closed; open/close are suspend functions, so click handlers launch them through the
    // scope on the next line.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    
    // Used for the drawer header background and as the tint of every drawer icon.
    val platformPrimaryColor = viewModel.primaryColor
    
    // Nullable: with no user the header shows "User", an empty refer code, 0 coins and 0 tasks.
    val currentUser = viewModel.currentUser
    // Collection is tied to the lifecycle, so updates stop while the activity is below STARTED and
    // resume afterwards.
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    
    // Either source is enough; the role check is an exact, case-sensitive match on "ADMIN".
    val isAdmin = currentUser?.role == "ADMIN" || viewModel.isAdminAuthenticated
    
    // Rebuilt on every recomposition; list order is display order. It holds 14 fixed entries plus
    // Switch Account, i.e. 15, or 16 when isAdmin adds the admin entry.
    val drawerItems = buildList {
        add(DrawerItem("Home", Icons.Default.Home, "home"))
        add(DrawerItem("Micro Tasks (মাইক্রো টাস্ক)", Icons.Default.AssignmentTurnedIn, "micro_tasks"))
        add(DrawerItem("Top Earners (লিডারবোর্ড)", Icons.Default.EmojiEvents, "top_user"))
        add(DrawerItem("Recent Activity & History", Icons.Default.Timeline, "history"))
        add(DrawerItem("Start Task", Icons.Default.Star, "start_task"))
        add(DrawerItem("My Referrals", Icons.Default.Group, "my_referrals"))
        add(DrawerItem("Daily Bonus", Icons.Default.CardGiftcard, "bonus"))
        add(DrawerItem("Withdraw (টাকা উত্তোলন)", Icons.Default.AccountBalanceWallet, "withdraw"))
        add(DrawerItem("Feedback (মতামত ও অভিযোগ)", Icons.Default.RateReview, "feedback"))
        add(DrawerItem("Verify Number (নম্বর ভেরিফাই)", Icons.Default.VerifiedUser, "verification"))
        add(DrawerItem("Profile", Icons.Default.Person, "profile"))
        add(DrawerItem("Work Video", Icons.Default.PlayCircle, "work_video"))
        add(DrawerItem("Notice Board", Icons.Default.Notifications, "notice"))
        add(DrawerItem("Support", Icons.Default.SupportAgent, "support"))
        
        // Inserted just before Switch Account so that entry always stays last.
        if (isAdmin) {
            add(DrawerItem("Admin Control Panel", Icons.Default.AdminPanelSettings, "admin_panel"))
        }
        
        // Opens the in-drawer AuthScreen route; its success handler just pops back to the previous
        // screen.
        add(DrawerItem("Switch Account", Icons.Default.LockOpen, "auth"))
    }

    // The banner sits above everything and stays visible in all three states; the Box below takes
    // the remaining height via weight(1f).
    Column(modifier = Modifier.fillMaxSize()) {
        // Universal Network Connectivity Status Banner
        PersistentNetworkBanner(isOnline = isOnline)
        
        // Exactly one branch is composed; switching branches removes the others from composition.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Checked before login, so it blocks signed-in and signed-out users alike. Configured
            // version 2 shows the update screen with currentVersion 1 and newVersion 2; 1 or lower
            // falls through.
            if (viewModel.adminConfig.appVersion > 1) {
                ForceUpdateScreen(updateLink = viewModel.adminConfig.appUpdateLink, currentVersion = 1, newVersion = viewModel.adminConfig.appVersion)
            } else if (!viewModel.isLoggedIn) {
                AuthScreen(viewModel, onAuthSuccess = {
                    // Before the first sign-in the NavHost below has never been composed, so there is
                    // no graph yet and it starts at home anyway; after a logout its stack is reset here.
                    if (navController.currentBackStackEntry != null) navController.navigate("home") {
                        popUpTo(0)
                    }
                })
            } else {
                // The drawer wraps the NavHost, so it can be opened by swipe or via drawerState
                // from any destination.
                ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(300.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Header in Drawer
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(platformPrimaryColor)
                        .padding(24.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Column {
                        // 56dp white circle holding a 36dp person icon tinted with the primary
                        // colour.
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .background(Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = "Avatar",
                                modifier = Modifier.size(36.dp),
                                tint = platformPrimaryColor
                            )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = currentUser?.name ?: "User",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // With no user this renders "Refer Code: " followed by nothing.
                        Text(
                            text = "Refer Code: ${currentUser?.referCode ?: ""}",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 12.sp
                        )
                        // A null balance prints as 0.
                        Text(
                            text = "Balance: 🪙 ${currentUser?.balance ?: 0} Coins",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Tasks Completed: ${currentUser?.tasksCompleted ?: 0}",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 11.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // selected is always false, so no entry is ever highlighted as the current
                // destination.
                drawerItems.forEach { item ->
                    NavigationDrawerItem(
                        icon = {
                            Icon(
                                imageVector = item.icon,
                                contentDescription = item.title,
                                tint = platformPrimaryColor
                            )
                        },
                        label = { 
                            Text(
                                text = item.title,
                                fontWeight = FontWeight.Medium
                            ) 
                        },
                        selected = false,
                        onClick = {
                            scope.launch {
                                // Closing is launched rather than awaited, so navigation below
                                // proceeds immediately while the drawer animates.
                                drawerState.close()
                            }
                            
                            // Restricted pages require a verified mobile number
                            val restrictedPages = setOf("micro_tasks", "start_task", "bonus", "withdraw", "my_referrals")
                            if (item.route in restrictedPages && viewModel.isVerificationRequired()) {
                                // A long toast explains why the chosen page was not opened.
                                android.widget.Toast.makeText(
                                    context,
                                    "⚠️ এই ফিচারের জন্য প্রথমে মোবাইল নম্বর ভেরিফাই করুন!",
                                    android.widget.Toast.LENGTH_LONG
                                ).show()
                                // Navigates to verification, not to the tapped route; without
                                // restoreState the verification screen starts fresh.
                                navController.navigate("verification") {
                                    popUpTo("home") { saveState = true }
                                    launchSingleTop = true
                                }
                            } else {
                                // Normal path: the stack is cut back to home, so it holds at most
                                // home plus one drawer destination. Example: home, withdraw, then
                                // History from the drawer gives home, history, with withdraw's
                                // state saved.
                                navController.navigate(item.route) {
                                    popUpTo("home") {
                                        // Saving state of popped entries lets restoreState below
                                        // bring back a screen's saved state when it is reopened
                                        // from the drawer.
                                        saveState = true
                                    }
                                    // Avoids stacking a second copy when the tapped route is
                                    // already on top, e.g. Home tapped while on home.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
                    )
                }
            }
        }
    ) {
        // Every destination receives the same view model; most back callbacks just pop one entry.
        NavHost(navController = navController, startDestination = "home") {
            composable("home") {
                HomeScreen(
                    viewModel = viewModel,
                    onNavigateDrawer = { scope.launch { drawerState.open() } },
                    onNavigateToRoute = { route ->
                        navController.navigate(route)
                    }
                )
            }

            composable("micro_tasks") {
                MicroTasksScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            // Reached via Switch Account; success pops back to the screen underneath.
            composable("auth") {
                AuthScreen(
                    viewModel = viewModel,
                    onAuthSuccess = {
                        navController.popBackStack()
                    }
                )
            }

            composable("start_task") {
                StartTaskScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("my_referrals") {
                MyReferralsScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() }
                )
            }

            // Profile is the hub for logout, referrals, verification and feedback links.
            composable("profile") {
                ProfileScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                    onLogoutTriggered = {
                        viewModel.logoutUser()
                        navController.navigate("auth") { popUpTo(0) }
                    },
                    onNavigateReferrals = { navController.navigate("my_referrals") },
                    onNavigateVerification = { navController.navigate("verification") },
                    onNavigateFeedback = { navController.navigate("feedback") }
                )
            }

            composable("bonus") {
                BonusScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("top_user") {
                TopUserScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("withdraw") {
                WithdrawScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("history") {
                HistoryScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("work_video") {
                WorkVideoScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("notice") {
                NoticeScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("support") {
                SupportScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                    onNavigateFeedback = { navController.navigate("feedback") }
                )
            }

            // Reachable from the drawer, the restricted-route redirect and profile.
            composable("verification") {
                VerificationScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                    onVerificationSuccess = {
                        navController.navigate("home") {
                            // Inclusive pop removes the old home and everything above it before
                            // pushing a new home, so home, verification becomes just home.
                            popUpTo("home") { inclusive = true }
                        }
                    }
                )
            }

            composable("feedback") {
                // Fully qualified name refers to the same imported FeedbackScreen.
                com.example.ui.screens.FeedbackScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            composable("admin_panel") {
                AdminPanelScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }
            
            // Not listed in the drawer; it opens only through a navigate("admin_setup") call.
            composable("admin_setup") {
                AdminPanelGuideScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }
        }
    }
            }
        }
    }
}
