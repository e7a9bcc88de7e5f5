/*
 * Passes the phone string to AppViewModel.sendOtp as received, checking nothing here.
 */
package com.ixletix.app

internal class SendOtpFunction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.sendOtp(phone)
    }
}
