package com.ixletix.app

internal class VerifyOtpFunction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        // The code goes to verifyOtp as received, with nothing trimmed here.
        viewModel.verifyOtp(code)
    }
}
