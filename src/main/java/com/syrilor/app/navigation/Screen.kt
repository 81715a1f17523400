/*
 * Defines each navigation destination as a singleton holding its route string; Main and Relations
 * carry a {role} argument placeholder and build concrete paths through route(role).
 */
package com.syrilor.app.navigation

sealed class Screen(val route: String) {
    data object Splash : Screen("splash")

    // Auth
    data object Auth : Screen("auth")
    data object Role : Screen("role")             // <-- экран выбора роли
    data object Otp : Screen("otp")

    // Main + nested screens
    data object Main : Screen("main/{role}") {
        /**
         * For example route("admin") returns "main/admin", which matches the "main/{role}"
         * pattern.
         */
        fun route(role: String) = "main/$role"
    }
    data object Relations : Screen("relations/{role}") {
        fun route(role: String) = "relations/$role"
    }
    data object Profile : Screen("profile")
    data object Notifications : Screen("notifications")
    data object Subscription : Screen("subscription")
    data object Settings : Screen("settings")

    // Alarm
    data object Alarm : Screen("alarm")

    // Panic
    data object Panic : Screen("panic")
}
