package app.dorsano.view.custom_views.action_for_view

private const val ROTATION_DURATION = 200L

/**
 * Values for ActionForView.viewState. Any other value leaves the buttons unchanged.
 */
const val DISABLE_ALL = 0
const val ENABLE_ALL = 1
const val DELETE_ONLY = 2
