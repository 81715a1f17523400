package com.syrilor.app

import android.net.Uri
import androidx.navigation.NavHostController

internal class AuthToOtp(private val navController: NavHostController) : (Int, String, Boolean, String, String) -> Unit {
    // All OTP arguments travel in the route
    override fun invoke(userId: Int, code: String, isNewUser: Boolean, phone: String, name: String) {
        // The name is encoded, so a '/' in it adds no segment.
        navController.navigate("otp/${userId}/${code}/${isNewUser}/${phone}?name=${Uri.encode(name)}");
    }
}
