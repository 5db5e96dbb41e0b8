package com.quabevel.bingwanext.data.model

/** The signed-in user's profile as uploaded from the profile setup screen. */
data class UserProfile(
    val userId: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val phoneNumber: String,
    val secondPhoneNumber: String,
    val bankDetails: String,
    val fcmToken: String,
    val updatedAt: Long,
    val profileCompleted: Boolean
)
