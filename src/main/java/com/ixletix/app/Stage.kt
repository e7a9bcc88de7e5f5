package com.ixletix.app

/** The login funnel, one screen at a time. */
enum class Stage { Boot, Phone, Otp, Permission, ProfileSetup, Home }
