package com.ixletix.app

/**
 * Forwards the profile form's six values to [AppViewModel.saveProfile]; the last one may be null.
 */
internal class SaveProfileFunction(private val viewModel: AppViewModel) :
    (String, String, String, String, Int, ByteArray?) -> Unit {
    override fun invoke(
        name: String,
        bio: String,
        gender: String,
        pref: String,
        age: Int,
        photo: ByteArray?,
    ) {
        // The order must match saveProfile's parameters. The four strings share one type, so a
        // swap would still compile.
        viewModel.saveProfile(name, bio, gender, pref, age, photo)
    }
}
