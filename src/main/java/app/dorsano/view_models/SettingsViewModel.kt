/*
 * A ViewModel with no state or behaviour of its own.
 */
package app.dorsano.view_models

import androidx.lifecycle.ViewModel

class SettingsViewModel: ViewModel()
