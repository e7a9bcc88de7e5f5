package com.ixletix.app

/**
 * Forwards the profile form's six values to [AppViewModel.saveProfile]; the last one may be null.
 */
internal class SaveProfileFunction(private val viewModel: AppViewModel) :
    (String, String, String, String, Int, ByteArray?) -> Unit {
    override fun invoke(
        displayName: String,
        faculty: String,
        year: String,
        bio: String,
        imageMaxSide: Int,
        initialPhotoBytes: ByteArray?,
    ) {
        // The order must match saveProfile's parameters. The four strings share one type, so a
        // swap would still compile.
        viewModel.saveProfile(displayName, faculty, year, bio, imageMaxSide, initialPhotoBytes)
    }
}
