package com.syrilor.app

import androidx.navigation.NavHostController

internal class AuthToOtp(private val navController: NavHostController) : (Int, String, Boolean, String, String) -> Unit {
    // All OTP arguments travel as path segments of the route
    override fun invoke(userId: Int, code: String, isNewUser: Boolean, phone: String, name: String) {
        // Values go in unencoded, so a '/' in phone or name adds extra segments.
        navController.navigate("otp/${userId}/${code}/${isNewUser}/${phone}/${name}");
    }
}
