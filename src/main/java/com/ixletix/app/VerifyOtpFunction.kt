package com.ixletix.app

internal class VerifyOtpFunction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(token: String) {
        // The token goes to verifyOtp as received, with nothing trimmed here.
        viewModel.verifyOtp(token)
    }
}
